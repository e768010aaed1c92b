/*
 * Builds GaussDB table sources and sinks on top of the JDBC connector factory, registered under
 * the connector name gaussdb. It adds four write options to the optional set so that option
 * validation accepts them. The source path reuses the JDBC read and lookup options and wraps them
 * in a GaussDB source. The sink path reads the extra write options and passes them, together with
 * the JDBC connection, execution and DML options, to a GaussDB sink. Both paths validate the
 * options before building anything.
 */
package com.huawei.flink.connector.jdbc.gaussdb.table;

import com.huawei.flink.connector.jdbc.gaussdb.WriteMode;

import java.util.HashSet;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.connector.jdbc.table.JdbcConnectorOptions;
import org.apache.flink.connector.jdbc.table.JdbcDynamicTableFactory;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.config.lookup.LookupConfig;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.utils.TableSchemaUtils;

public class GaussDBDynamicTableFactory extends JdbcDynamicTableFactory {
    /**
     * Optional write mode name, parsed with WriteMode.fromString when a sink is created; when
     * absent the sink receives null.
     */
    private static final ConfigOption<String> WRITE_MODE =
            ConfigOptions.key("write.mode").stringType().noDefaultValue().withDescription("GaussDB write mode.");

    private static final ConfigOption<Boolean> WRITE_ESCAPE_STRING_VALUE =
            ConfigOptions.key("write.escape-string-value")
                    .booleanType()
                    .defaultValue(false)
                    .withDescription("GaussDB escape string value.");

    /**
     * Comma-separated field names that the sink receives as an array.
     */
    private static final ConfigOption<String> WRITE_JSON_MAP_FIELDS =
            ConfigOptions.key("write.json-map-fields").stringType().noDefaultValue().withDescription("GaussDB json map fields.");

    /**
     * Optional key name passed unchanged to the sink; when absent the sink receives null.
     */
    private static final ConfigOption<String> WRITE_MERGE_FILTER_KEY =
            ConfigOptions.key("write.merge.filter-key")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("GaussDB write merge filter key.");

    public static final String IDENTIFIER = "gaussdb";

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        // The parent's optional options are kept and the four GaussDB write options are added;
        // without them helper.validate() would reject those keys as unsupported.
        Set<ConfigOption<?>> originJdbcOptions = super.optionalOptions();
        return new HashSet<ConfigOption<?>>() {{
            addAll(originJdbcOptions);
            add(WRITE_MODE);
            add(WRITE_ESCAPE_STRING_VALUE);
            add(WRITE_JSON_MAP_FIELDS);
            add(WRITE_MERGE_FILTER_KEY);
        }};
    }

    @Override
    public DynamicTableSource createDynamicTableSource(Context context) {
        final FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        final Configuration config = (Configuration) helper.getOptions();

        // validate() checks the keys against the required and optional sets, then
        // validateConfigOptions applies the parent JDBC factory's own option checks.
        helper.validate();
        validateConfigOptions(config, context.getClassLoader());
        TableSchemaUtils.getPhysicalSchema(context.getCatalogTable().getSchema());

        // A missing source parallelism is passed as null rather than as a default number.
        Integer parallelism = config.getOptional(JdbcConnectorOptions.SOURCE_PARALLELISM).orElse(null);

        return new GaussDBDynamicTableSource(
                getJdbcOptions(helper.getOptions(), context.getClassLoader()),
                getJdbcReadOptions(helper.getOptions()),
                LookupConfig.fromConfiguration(config),
                context.getPhysicalRowDataType(),
                parallelism);
    }

    @Override
    public DynamicTableSink createDynamicTableSink(Context context) {
        final FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        final ReadableConfig config = helper.getOptions();

        helper.validate();
        validateConfigOptions(config, context.getClassLoader());

        // Fully qualified because the table-level JdbcConnectorOptions is already imported under
        // the same simple name.
        org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions jdbcOptions = getJdbcOptions(config, context.getClassLoader());
        TableSchema physicalSchema =
                TableSchemaUtils.getPhysicalSchema(context.getCatalogTable().getSchema());
        // Absent write options become null, except the escape flag, which falls back to false.
        WriteMode writeMode = config.getOptional(WRITE_MODE).map(WriteMode::fromString).orElse(null);
        // For example id,name gives the two names id and name; split does not trim, so id, name
        // keeps a leading space on the second name.
        String[] jsonMapFields = config.getOptional(WRITE_JSON_MAP_FIELDS).map(x->x.split(",")).orElse(null);
        boolean escapeStringValue = config.getOptional(WRITE_ESCAPE_STRING_VALUE).orElse(false);
        String mergeFilterKey = config.getOptional(WRITE_MERGE_FILTER_KEY).orElse(null);
        return new GaussDBDynamicTableSink(
                jdbcOptions,
                getJdbcExecutionOptions(config),
                getJdbcDmlOptions(
                        config, jdbcOptions, context.getPhysicalRowDataType(), context.getPrimaryKeyIndexes()),
                physicalSchema,
                writeMode,
                jsonMapFields,
                escapeStringValue,
                mergeFilterKey);
    }
}
