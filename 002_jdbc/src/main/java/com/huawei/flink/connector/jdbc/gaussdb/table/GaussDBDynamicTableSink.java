/*
 * Builds the Flink JDBC sink for GaussDB tables from the connector options. getSinkRuntimeProvider
 * decides per column whether a MAP goes out as JSON text and builds the output format with those
 * columns typed as STRING. It picks the DML statements through writeDmlOptions, where MERGE swaps
 * in MergeDialect so that the keyed statement Flink asks for is a MERGE. When a column needs JSON
 * or escaping is on, ConvertingSinkFunction rewrites each row before the output format sees it;
 * otherwise rows pass straight through.
 */
package com.huawei.flink.connector.jdbc.gaussdb.table;

import com.huawei.flink.connector.jdbc.gaussdb.WriteMode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.flink.connector.jdbc.JdbcExecutionOptions;
import org.apache.flink.connector.jdbc.converter.JdbcRowConverter;
import org.apache.flink.connector.jdbc.dialect.JdbcDialect;
import org.apache.flink.connector.jdbc.internal.GenericJdbcSinkFunction;
import org.apache.flink.connector.jdbc.internal.JdbcOutputFormat;
import org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions;
import org.apache.flink.connector.jdbc.internal.options.JdbcDmlOptions;
import org.apache.flink.connector.jdbc.table.JdbcOutputFormatBuilder;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;
import org.apache.flink.table.data.ArrayData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.MapData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.types.RowKind;

/**
 * GaussDB table sink. The write mode picks the statement (plain INSERT, insert-or-update on the
 * primary key, or MERGE on the filter key), the MAP columns named in jsonMapFields are written as
 * JSON object text, and with escapeStringValue each string has backslash and NUL escaped.
 */
public class GaussDBDynamicTableSink implements DynamicTableSink {
    private final JdbcConnectorOptions jdbcOptions;
    private final JdbcExecutionOptions executionOptions;
    private final JdbcDmlOptions dmlOptions;
    private final TableSchema physicalSchema;
    private final WriteMode writeMode;
    /**
     * Column names whose MAP values become JSON text; may be null, which counts as none.
     */
    private final String[] jsonMapFields;
    private final boolean escapeStringValue;
    /**
     * Comma-separated columns that the MERGE matches on; null falls back to the primary key.
     */
    private final String mergeFilterKey;

    public GaussDBDynamicTableSink(JdbcConnectorOptions jdbcOptions, JdbcExecutionOptions executionOptions,
            JdbcDmlOptions dmlOptions, TableSchema physicalSchema, WriteMode writeMode, String[] jsonMapFields,
            boolean escapeStringValue, String mergeFilterKey) {
        this.jdbcOptions = jdbcOptions;
        this.executionOptions = executionOptions;
        this.dmlOptions = dmlOptions;
        this.physicalSchema = physicalSchema;
        this.writeMode = writeMode;
        this.jsonMapFields = jsonMapFields;
        this.escapeStringValue = escapeStringValue;
        this.mergeFilterKey = mergeFilterKey;
    }

    @Override
    public ChangelogMode getChangelogMode(ChangelogMode requestedMode) {
        // INSERT mode takes only appended rows. The other modes also take deletes and new row
        // images, and by leaving out UPDATE_BEFORE they ask the planner for upsert input, where
        // each change arrives only as its new row.
        if (writeMode == WriteMode.INSERT) {
            return ChangelogMode.insertOnly();
        }
        return ChangelogMode.newBuilder().addContainedKind(RowKind.INSERT).addContainedKind(RowKind.DELETE)
            .addContainedKind(RowKind.UPDATE_AFTER).build();
    }

    @Override
    public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
        List<String> jsonFields = jsonMapFields == null ? Arrays.asList() : Arrays.asList(jsonMapFields);
        String[] names = physicalSchema.getFieldNames();
        DataType[] types = physicalSchema.getFieldDataTypes();
        // Parallel arrays by column index: json marks the JSON columns, and fields builds the row
        // type the output format is told about.
        boolean[] json = new boolean[types.length];
        DataTypes.Field[] fields = new DataTypes.Field[types.length];
        for (int i = 0; i < types.length; i++) {
            // Names match exactly, case included, since List.contains compares with equals.
            json[i] = jsonFields.contains(names[i]);
            // A JSON column reaches the output format as text, so its type becomes STRING both
            // here and in the row type. The converting function still gets the original MAP types
            // below.
            types[i] = json[i] ? DataTypes.STRING() : types[i];
            fields[i] = DataTypes.FIELD(names[i], types[i]);
        }
        JdbcOutputFormat<RowData, ?, ?> outputFormat = new JdbcOutputFormatBuilder()
            .setJdbcOptions(jdbcOptions)
            .setJdbcExecutionOptions(executionOptions)
            .setJdbcDmlOptions(writeDmlOptions())
            .setRowDataTypeInfo(context.createTypeInformation(DataTypes.ROW(fields)))
            .setFieldDataTypes(types)
            .build();
        // Rows are copied and converted only when a JSON map field or escaping asks for it.
        GenericJdbcSinkFunction<RowData> sinkFunction = jsonFields.isEmpty() && !escapeStringValue
            ? new GenericJdbcSinkFunction<>(outputFormat)
            : new ConvertingSinkFunction(outputFormat,
                physicalSchema.toPhysicalRowDataType().getLogicalType().getChildren(), json, escapeStringValue);
        // jdbcOptions.getParallelism() may be null, which leaves the sink at the planner's
        // parallelism.
        return SinkFunctionProvider.of(sinkFunction, jdbcOptions.getParallelism());
    }

    /** The statements of the write mode: unset and UPSERT key on the primary key, INSERT on nothing. */
    private JdbcDmlOptions writeDmlOptions() {
        // Only INSERT and MERGE rebuild the options. The rebuilt copy keeps table, fields and
        // dialect but not the key fields, so for INSERT Flink's output format has no key and
        // issues plain inserts.
        if (writeMode != WriteMode.INSERT && writeMode != WriteMode.MERGE) {
            return dmlOptions;
        }
        JdbcDmlOptions.JdbcDmlOptionsBuilder builder = JdbcDmlOptions.builder()
            .withTableName(dmlOptions.getTableName())
            .withFieldNames(dmlOptions.getFieldNames())
            .withDialect(dmlOptions.getDialect());
        if (writeMode == WriteMode.MERGE) {
            // A filter key such as 'code, id' is split on commas and trimmed to [code, id];
            // without one, the MERGE matches on the key fields of the given options.
            String[] keys = mergeFilterKey == null ? dmlOptions.getKeyFields().orElse(null)
                : Arrays.stream(mergeFilterKey.split(",")).map(String::trim).toArray(String[]::new);
            // The second withDialect replaces the first, so the MERGE statement is built with the
            // wrapped dialect's quoting.
            builder.withKeyFields(keys).withDialect(new MergeDialect(dmlOptions.getDialect()));
        }
        return builder.build();
    }

    @Override
    public DynamicTableSink copy() {
        return new GaussDBDynamicTableSink(jdbcOptions, executionOptions, dmlOptions, physicalSchema, writeMode,
            jsonMapFields, escapeStringValue, mergeFilterKey);
    }

    @Override
    public String asSummaryString() {
        return "GaussDB";
    }

    /** Turns each row into the one written: MAP columns as JSON text, strings escaped when asked. */
    private static class ConvertingSinkFunction extends GenericJdbcSinkFunction<RowData> {
        private static final long serialVersionUID = 1L;

        /**
         * Static, so one ObjectMapper serves every instance in the JVM and is not part of the
         * serialized function.
         */
        private static final ObjectMapper MAPPER = new ObjectMapper();

        /**
         * One getter per column, created from the original types so that a JSON column is read as
         * MapData.
         */
        private final RowData.FieldGetter[] getters;
        private final List<LogicalType> types;
        private final boolean[] json;
        private final boolean escape;

        ConvertingSinkFunction(JdbcOutputFormat<RowData, ?, ?> outputFormat, List<LogicalType> types,
            boolean[] json, boolean escape) {
            super(outputFormat);
            this.types = types;
            this.json = json;
            this.escape = escape;
            this.getters = new RowData.FieldGetter[types.size()];
            for (int i = 0; i < getters.length; i++) {
                getters[i] = RowData.createFieldGetter(types.get(i), i);
            }
        }

        @Override
        public void invoke(RowData row, SinkFunction.Context context) throws java.io.IOException {
            // A fresh row per record keeps the incoming row's kind, so deletes and updates still
            // reach the right statement, and the input row is left untouched.
            GenericRowData converted = new GenericRowData(row.getRowKind(), getters.length);
            for (int i = 0; i < getters.length; i++) {
                Object value = getters[i].getFieldOrNull(row);
                // A JSON column takes the first branch, so its text is never escaped; a null stays
                // null in every column.
                if (value != null && json[i]) {
                    value = StringData.fromString(toJson((MapData) value, (MapType) types.get(i)));
                } else if (value instanceof StringData && escape) {
                    // Backslashes are doubled before NUL becomes backslash-zero; the other order
                    // would double the backslash just added. Example: a\b followed by NUL becomes
                    // a\\b\0.
                    value = StringData.fromString(value.toString().replace("\\", "\\\\").replace("\0", "\\0"));
                }
                converted.setField(i, value);
            }
            // The parent writes the converted row through the output format, which was built with
            // STRING types for JSON columns.
            super.invoke(converted, context);
        }

        private static String toJson(MapData map, MapType type) throws java.io.IOException {
            ArrayData.ElementGetter keyGetter = ArrayData.createElementGetter(type.getKeyType());
            ArrayData.ElementGetter valueGetter = ArrayData.createElementGetter(type.getValueType());
            Map<String, Object> object = new LinkedHashMap<>();
            for (int i = 0; i < map.size(); i++) {
                Object value = valueGetter.getElementOrNull(map.valueArray(), i);
                // Keys become text through String.valueOf, so a null key turns into "null"; if two
                // keys give the same text, the later value wins at the earlier position. Numbers,
                // booleans and nulls stay JSON values, and anything else, such as StringData, is
                // written as its toString. Example: MAP['b', 2, 'a', 1] gives {"b":2,"a":1}.
                object.put(String.valueOf(keyGetter.getElementOrNull(map.keyArray(), i)),
                    value instanceof Number || value instanceof Boolean || value == null ? value : value.toString());
            }
            return MAPPER.writeValueAsString(object);
        }
    }

    /** The URL's dialect, whose upsert statement is a MERGE matched on the key columns. */
    private static class MergeDialect implements JdbcDialect {
        private static final long serialVersionUID = 1L;

        /**
         * The URL's dialect. Every method below except getUpsertStatement forwards to it, so
         * quoting, conversion, validation and driver stay unchanged.
         */
        private final JdbcDialect dialect;

        MergeDialect(JdbcDialect dialect) {
            this.dialect = dialect;
        }

        @Override
        public Optional<String> getUpsertStatement(String tableName, String[] fieldNames, String[] keyFields) {
            List<String> keys = Arrays.asList(keyFields);
            // ON joins each key as quoted column = :name with AND; the :name placeholders are
            // named parameters filled from the row by field name.
            String on = keys.stream().map(f -> quoteIdentifier(f) + " = :" + f).collect(Collectors.joining(" AND "));
            // SET covers only the non-key columns, while the INSERT branch below lists every
            // column.
            String update = Arrays.stream(fieldNames).filter(f -> !keys.contains(f))
                .map(f -> quoteIdentifier(f) + " = :" + f).collect(Collectors.joining(", "));
            String columns = Arrays.stream(fieldNames).map(this::quoteIdentifier).collect(Collectors.joining(", "));
            String values = Arrays.stream(fieldNames).map(f -> ":" + f).collect(Collectors.joining(", "));
            // Example with fields id, code, name, key code and double-quote quoting: MERGE INTO
            // "g_merge" USING (SELECT 1) AS s ON ("code" = :code) WHEN MATCHED THEN UPDATE SET
            // "id" = :id, "name" = :name WHEN NOT MATCHED THEN INSERT ("id", "code", "name")
            // VALUES (:id, :code, :name).
            return Optional.of("MERGE INTO " + quoteIdentifier(tableName) + " USING (SELECT 1) AS s ON (" + on
                + ") WHEN MATCHED THEN UPDATE SET " + update + " WHEN NOT MATCHED THEN INSERT (" + columns
                + ") VALUES (" + values + ")");
        }

        @Override
        public String dialectName() {
            return dialect.dialectName();
        }

        @Override
        public JdbcRowConverter getRowConverter(RowType rowType) {
            return dialect.getRowConverter(rowType);
        }

        @Override
        public String getLimitClause(long limit) {
            return dialect.getLimitClause(limit);
        }

        @Override
        public void validate(RowType rowType) {
            dialect.validate(rowType);
        }

        @Override
        public Optional<String> defaultDriverName() {
            return dialect.defaultDriverName();
        }

        @Override
        public String quoteIdentifier(String identifier) {
            return dialect.quoteIdentifier(identifier);
        }

        @Override
        public String getRowExistsStatement(String tableName, String[] conditionFields) {
            return dialect.getRowExistsStatement(tableName, conditionFields);
        }

        @Override
        public String getInsertIntoStatement(String tableName, String[] fieldNames) {
            return dialect.getInsertIntoStatement(tableName, fieldNames);
        }

        @Override
        public String getUpdateStatement(String tableName, String[] fieldNames, String[] conditionFields) {
            return dialect.getUpdateStatement(tableName, fieldNames, conditionFields);
        }

        @Override
        public String getDeleteStatement(String tableName, String[] conditionFields) {
            return dialect.getDeleteStatement(tableName, conditionFields);
        }

        @Override
        public String getSelectFromStatement(String tableName, String[] selectFields, String[] conditionFields) {
            return dialect.getSelectFromStatement(tableName, selectFields, conditionFields);
        }
    }
}
