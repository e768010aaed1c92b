/*
 * Connects the table planner to InfluxDBSink. The sink accepts only inserted rows. When the
 * planner asks for a runtime provider, it turns the stored schema into column names and typed
 * field getters and wraps a new InfluxDBSink with the configured parallelism.
 */
package com.huawei.flink.connector.influxdb.table;

import com.huawei.flink.connector.influxdb.stream.InfluxDBConfig;
import com.huawei.flink.connector.influxdb.stream.InfluxDBSink;

import java.util.Arrays;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.types.RowKind;

/**
 * InfluxDB 动态表 sink
 * 
 */
public class InfluxdbDynamicTableSink implements DynamicTableSink {
    private InfluxDBConfig influxDBConfig = null;

    TableSchema tableSchema = null;

    InfluxdbDynamicTableSink(InfluxDBConfig config, TableSchema tableSchema) {
        influxDBConfig = config;
        this.tableSchema = tableSchema;
    }

    @Override
    public ChangelogMode getChangelogMode(ChangelogMode requestedMode) {
        // Only INSERT is declared, so the planner will not use this sink for queries that produce
        // updates or deletes.
        ChangelogMode.Builder builder = ChangelogMode.newBuilder();
        builder.addContainedKind(RowKind.INSERT);
        return builder.build();
    }

    @Override
    public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
        String[] columnNames = tableSchema.getFieldNames();
        DataType[] types = tableSchema.getFieldDataTypes();
        LogicalType[] logicalTypes = Arrays.stream(types).map(DataType::getLogicalType)
            .toArray(LogicalType[]::new);
        // Each name maps to the index of its first occurrence. With distinct names this is simply
        // the position, so measurement, ts, tag_host gives 0, 1, 2.
        int[] columnIndexes = Arrays.stream(columnNames).mapToInt(Arrays.asList(columnNames)::indexOf).toArray();
        RowData.FieldGetter[] fieldGetter = createFieldGetters(logicalTypes, columnIndexes);

        InfluxDBSink influxDBSink = new InfluxDBSink(influxDBConfig, columnNames, fieldGetter);
        // Parallelism comes from sink.parallelism, or from the builder default of 100 when that
        // option is absent.
        return SinkFunctionProvider.of(influxDBSink, influxDBConfig.getSinkParallelism());
    }

    /**
     * Builds one getter per entry of columnIndexes, typed by that column's logical type.
     */
    private static RowData.FieldGetter[] createFieldGetters(
        LogicalType[] logicalTypes,
        int[] columnIndexes) {
        RowData.FieldGetter[] fieldGetters = new RowData.FieldGetter[columnIndexes.length];
        for (int i = 0; i < columnIndexes.length; i++) {
            fieldGetters[i] = RowData.createFieldGetter(logicalTypes[columnIndexes[i]], columnIndexes[i]);
        }
        return fieldGetters;
    }

    @Override
    public DynamicTableSink copy() {
        return new InfluxdbDynamicTableSink(influxDBConfig, tableSchema);
    }

    @Override
    public String asSummaryString() {
        return "InfluxDB";
    }

}
