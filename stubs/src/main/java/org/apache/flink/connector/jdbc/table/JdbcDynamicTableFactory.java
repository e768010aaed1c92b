/*
 * Stand-in for the vendor fork of Flink's JDBC connector, which no registry serves: it holds only the
 * fork's members that 002_jdbc calls and hands everything else on to Apache flink-connector-jdbc.
 */
package org.apache.flink.connector.jdbc.table;

import static org.apache.flink.connector.jdbc.table.JdbcConnectorOptions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.connector.jdbc.JdbcExecutionOptions;
import org.apache.flink.connector.jdbc.dialect.JdbcDialectLoader;
import org.apache.flink.connector.jdbc.internal.options.JdbcDmlOptions;
import org.apache.flink.connector.jdbc.internal.options.JdbcReadOptions;
import org.apache.flink.table.connector.config.lookup.LookupConfig;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Preconditions;

/** The "jdbc" table factory, with its option readers open to subclasses. */
public class JdbcDynamicTableFactory implements DynamicTableSourceFactory, DynamicTableSinkFactory {
    public static final String IDENTIFIER = "jdbc";

    @Override
    public DynamicTableSink createDynamicTableSink(Context context) {
        FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        ReadableConfig config = helper.getOptions();
        org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions jdbcOptions =
                validateAndGetJdbcOptions(helper, context);
        return new JdbcDynamicTableSink(jdbcOptions, getJdbcExecutionOptions(config),
                getJdbcDmlOptions(config, jdbcOptions, context.getPhysicalRowDataType(), context.getPrimaryKeyIndexes()),
                context.getPhysicalRowDataType());
    }

    @Override
    public DynamicTableSource createDynamicTableSource(Context context) {
        FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        ReadableConfig config = helper.getOptions();
        org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions jdbcOptions =
                validateAndGetJdbcOptions(helper, context);
        // The lookup.* options are only copied into LookupConfig, and the source never reads it.
        // So lookup.cache.* and lookup.max-retries have no effect in this stub, unlike
        // flink-connector-jdbc, which builds a lookup cache from them.
        return new JdbcDynamicTableSource(jdbcOptions, getJdbcReadOptions(config),
                LookupConfig.fromConfiguration((Configuration) config), context.getPhysicalRowDataType(),
                config.getOptional(SOURCE_PARALLELISM).orElse(null));
    }

    /** Validates the table's options and column types and returns its connection options. */
    private org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions validateAndGetJdbcOptions(
            FactoryUtil.TableFactoryHelper helper, Context context) {
        helper.validate();
        validateConfigOptions(helper.getOptions(), context.getClassLoader());
        org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions jdbcOptions =
                getJdbcOptions(helper.getOptions(), context.getClassLoader());
        jdbcOptions.getDialect().validate((RowType) context.getPhysicalRowDataType().getLogicalType());
        return jdbcOptions;
    }

    protected org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions getJdbcOptions(
            ReadableConfig config, ClassLoader classLoader) {
        // The classLoader argument is ignored and the dialect is found from the URL alone, unlike
        // flink-connector-jdbc, whose factory passes the class loader on to JdbcDialectLoader.
        org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions.Builder builder =
                org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions.builder()
                        .setDBUrl(config.get(URL))
                        .setTableName(config.get(TABLE_NAME))
                        .setDialect(JdbcDialectLoader.load(config.get(URL)))
                        .setParallelism(config.getOptional(SINK_PARALLELISM).orElse(null))
                        .setConnectionCheckTimeoutSeconds((int) config.get(MAX_RETRY_TIMEOUT).getSeconds());
        config.getOptional(DRIVER).ifPresent(builder::setDriverName);
        config.getOptional(USERNAME).ifPresent(builder::setUsername);
        config.getOptional(PASSWORD).ifPresent(builder::setPassword);
        return builder.build();
    }

    protected JdbcReadOptions getJdbcReadOptions(ReadableConfig config) {
        JdbcReadOptions.Builder builder = JdbcReadOptions.builder();
        config.getOptional(SCAN_PARTITION_COLUMN).ifPresent(column -> builder.setPartitionColumnName(column)
                .setPartitionLowerBound(config.get(SCAN_PARTITION_LOWER_BOUND))
                .setPartitionUpperBound(config.get(SCAN_PARTITION_UPPER_BOUND))
                .setNumPartitions(config.get(SCAN_PARTITION_NUM)));
        return builder.setFetchSize(config.get(SCAN_FETCH_SIZE)).setAutoCommit(config.get(SCAN_AUTO_COMMIT)).build();
    }

    protected JdbcExecutionOptions getJdbcExecutionOptions(ReadableConfig config) {
        return JdbcExecutionOptions.builder()
                .withBatchSize(config.get(SINK_BUFFER_FLUSH_MAX_ROWS))
                .withBatchIntervalMs(config.get(SINK_BUFFER_FLUSH_INTERVAL).toMillis())
                .withMaxRetries(config.get(SINK_MAX_RETRIES))
                .build();
    }

    protected JdbcDmlOptions getJdbcDmlOptions(ReadableConfig config,
            org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions jdbcOptions,
            DataType physicalRowDataType, int[] primaryKeyIndexes) {
        List<String> fieldNames = DataType.getFieldNames(physicalRowDataType);
        String[] keyFields = Arrays.stream(primaryKeyIndexes).mapToObj(fieldNames::get).toArray(String[]::new);
        return JdbcDmlOptions.builder()
                .withTableName(jdbcOptions.getTableName())
                .withDialect(jdbcOptions.getDialect())
                .withFieldNames(fieldNames.toArray(new String[0]))
                .withKeyFields(keyFields.length > 0 ? keyFields : null)
                .build();
    }

    /** Loads the URL's dialect and checks the options that only work together. */
    protected void validateConfigOptions(ReadableConfig config, ClassLoader classLoader) {
        // Only the all-or-none checks run here. Unlike this stub, flink-connector-jdbc's factory
        // also rejects a partition lower bound above the upper bound, negative sink or lookup
        // retry counts, and a connection.max-retry-timeout under one second.
        JdbcDialectLoader.load(config.get(URL));
        checkAllOrNone(config, USERNAME, PASSWORD);
        checkAllOrNone(config, SCAN_PARTITION_COLUMN, SCAN_PARTITION_NUM, SCAN_PARTITION_LOWER_BOUND,
                SCAN_PARTITION_UPPER_BOUND);
    }

    private void checkAllOrNone(ReadableConfig config, ConfigOption<?>... options) {
        long present = Arrays.stream(options).filter(option -> config.getOptional(option).isPresent()).count();
        Preconditions.checkArgument(present == 0 || present == options.length,
                "Either all or none of the following options should be provided: %s", Arrays.toString(options));
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        return new HashSet<>(Arrays.asList(URL, TABLE_NAME));
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        return new HashSet<>(Arrays.asList(DRIVER, USERNAME, PASSWORD, MAX_RETRY_TIMEOUT, SINK_PARALLELISM,
                SOURCE_PARALLELISM, SCAN_PARTITION_COLUMN, SCAN_PARTITION_NUM, SCAN_PARTITION_LOWER_BOUND,
                SCAN_PARTITION_UPPER_BOUND, SCAN_FETCH_SIZE, SCAN_AUTO_COMMIT, LOOKUP_CACHE_MAX_ROWS,
                LOOKUP_CACHE_TTL, LOOKUP_MAX_RETRIES, LOOKUP_CACHE_MISSING_KEY, SINK_BUFFER_FLUSH_MAX_ROWS,
                SINK_BUFFER_FLUSH_INTERVAL, SINK_MAX_RETRIES));
    }
}
