/*
 * Creates the InfluxDB table sink when a table is declared with the influxdb connector identifier.
 * createDynamicTableSink reads and validates the table options, keeps the table's physical
 * columns, builds an InfluxDBConfig from the options, and passes both the config and the schema to
 * InfluxdbDynamicTableSink. requiredOptions and optionalOptions together tell the validation step
 * which keys are allowed.
 */
package com.huawei.flink.connector.influxdb.table;

import com.huawei.flink.connector.influxdb.stream.InfluxDBConfig;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.utils.TableSchemaUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InfluxDB table sink 工厂类
 * 
 */

public class InfluxdbDynamicTableFactory implements DynamicTableSinkFactory {

    private static final Logger LOG = LoggerFactory.getLogger(InfluxdbDynamicTableFactory.class);

    /**
     * Matched against the connector option of a table definition to select this factory.
     */
    private static final String IDENTIFIER = "influxdb";

    @Override
    public DynamicTableSink createDynamicTableSink(DynamicTableFactory.Context context) {
        final FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        ReadableConfig config = helper.getOptions();

        // Only physical columns are kept, so computed columns never reach the sink's column list.
        final TableSchema tableSchema =
            TableSchemaUtils.getPhysicalSchema(context.getCatalogTable().getSchema());
        // Validation fails table creation when a required option is missing or an unknown key is
        // present.
        helper.validate();

        // Batch size and flush duration always have values here because their options carry
        // defaults. The flush number is read as seconds, so flushDuration 5 means 5 seconds.
        InfluxDBConfig.Builder builder = InfluxDBConfig.builder(config.get(InfluxdbConnectorOptions.URL),
            config.get(InfluxdbConnectorOptions.USERNAME), config.get(InfluxdbConnectorOptions.PASSWORD),
            config.get(InfluxdbConnectorOptions.DATABASE_NAME))
            .batchActions(config.get(InfluxdbConnectorOptions.BATCH_SIZE))
            .flushDuration(config.get(InfluxdbConnectorOptions.FLUSH_DURATION), TimeUnit.SECONDS);
        // Without sink.parallelism the builder's default stays in force.
        config.getOptional(InfluxdbConnectorOptions.SINK_PARALLELISM).ifPresent(builder::sinkParallelism);
        return new InfluxdbDynamicTableSink(builder.build(), tableSchema);

    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // URL and database must appear in every table definition; the remaining keys are listed as
        // optional.
        Set<ConfigOption<?>> requiredOptions = new HashSet<>();
        requiredOptions.add(InfluxdbConnectorOptions.URL);
        requiredOptions.add(InfluxdbConnectorOptions.DATABASE_NAME);
        return requiredOptions;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        Set<ConfigOption<?>> optionalOptions = new HashSet<>();
        optionalOptions.add(InfluxdbConnectorOptions.USERNAME);
        optionalOptions.add(InfluxdbConnectorOptions.PASSWORD);
        optionalOptions.add(InfluxdbConnectorOptions.PASSWORD_ENCRYPT_ENABLED);
        optionalOptions.add(InfluxdbConnectorOptions.BATCH_SIZE);
        optionalOptions.add(InfluxdbConnectorOptions.FLUSH_DURATION);
        optionalOptions.add(InfluxdbConnectorOptions.SINK_PARALLELISM);
        return optionalOptions;
    }

}
