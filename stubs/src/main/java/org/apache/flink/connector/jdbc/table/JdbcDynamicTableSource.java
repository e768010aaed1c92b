/*
 * Stand-in for the vendor fork of Flink's JDBC connector, which no registry serves: it holds only the
 * fork's members that 002_jdbc calls and hands everything else on to Apache flink-connector-jdbc.
 */
package org.apache.flink.connector.jdbc.table;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.connector.jdbc.dialect.JdbcDialect;
import org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions;
import org.apache.flink.connector.jdbc.internal.options.JdbcReadOptions;
import org.apache.flink.connector.jdbc.split.JdbcNumericBetweenParametersProvider;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.ProviderContext;
import org.apache.flink.table.connector.config.lookup.LookupConfig;
import org.apache.flink.table.connector.source.DataStreamScanProvider;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.InputFormatProvider;
import org.apache.flink.table.connector.source.LookupTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.TableFunctionProvider;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Preconditions;

/** A JDBC table source: a scan, run with the table's scan.parallelism when set, and lookups. */
public class JdbcDynamicTableSource implements ScanTableSource, LookupTableSource {
    protected final JdbcConnectorOptions options;
    protected final JdbcReadOptions readOptions;
    protected final LookupConfig lookupOptions;
    protected final DataType physicalRowDataType;
    protected final Integer parallelism;

    public JdbcDynamicTableSource(JdbcConnectorOptions options, JdbcReadOptions readOptions,
            LookupConfig lookupOptions, DataType physicalRowDataType, Integer parallelism) {
        this.options = options;
        this.readOptions = readOptions;
        this.lookupOptions = lookupOptions;
        this.physicalRowDataType = physicalRowDataType;
        this.parallelism = parallelism;
    }

    protected String[] getKeyNames(LookupContext context) {
        String[] keyNames = new String[context.getKeys().length];
        for (int i = 0; i < keyNames.length; i++) {
            int[] key = context.getKeys()[i];
            Preconditions.checkArgument(key.length == 1, "JDBC only supports non-nested lookup keys");
            keyNames[i] = DataType.getFieldNames(physicalRowDataType).get(key[0]);
        }
        return keyNames;
    }

    @Override
    public LookupRuntimeProvider getLookupRuntimeProvider(LookupContext context) {
        // No cache or retry count reaches the lookup function, and lookupOptions is never read.
        // This differs from flink-connector-jdbc, whose source wraps the lookup function in a
        // caching provider when the lookup.cache settings ask for one.
        return TableFunctionProvider.of(new JdbcRowDataLookupFunction(options,
                DataType.getFieldNames(physicalRowDataType).toArray(new String[0]),
                DataType.getFieldDataTypes(physicalRowDataType).toArray(new DataType[0]),
                getKeyNames(context), (RowType) physicalRowDataType.getLogicalType()));
    }

    @Override
    public ScanRuntimeProvider getScanRuntimeProvider(ScanContext context) {
        JdbcDialect dialect = options.getDialect();
        // Every physical column is always selected, because this stub has no projection or limit
        // push-down. flink-connector-jdbc's source can instead narrow the column list and add a
        // limit to the query.
        String query = dialect.getSelectFromStatement(options.getTableName(),
                DataType.getFieldNames(physicalRowDataType).toArray(new String[0]), new String[0]);
        JdbcRowDataInputFormat.Builder builder = JdbcRowDataInputFormat.builder()
                .setDrivername(options.getDriverName())
                .setDBUrl(options.getDbURL())
                .setUsername(options.getUsername().orElse(null))
                .setPassword(options.getPassword().orElse(null))
                .setAutoCommit(readOptions.getAutoCommit());
        if (readOptions.getFetchSize() != 0) {
            builder.setFetchSize(readOptions.getFetchSize());
        }
        if (readOptions.getPartitionColumnName().isPresent()) {
            builder.setParametersProvider(new JdbcNumericBetweenParametersProvider(
                    readOptions.getPartitionLowerBound().get(), readOptions.getPartitionUpperBound().get())
                    .ofBatchNum(readOptions.getNumPartitions().get()));
            query += " WHERE " + dialect.quoteIdentifier(readOptions.getPartitionColumnName().get())
                    + " BETWEEN ? AND ?";
        }
        TypeInformation<RowData> typeInfo = context.createTypeInformation(physicalRowDataType);
        JdbcRowDataInputFormat format = builder.setQuery(query)
                .setRowConverter(dialect.getRowConverter((RowType) physicalRowDataType.getLogicalType()))
                .setRowDataTypeInfo(typeInfo)
                .build();
        if (parallelism == null) {
            return InputFormatProvider.of(format);
        }
        return new DataStreamScanProvider() {
            @Override
            public DataStream<RowData> produceDataStream(ProviderContext providerContext,
                    StreamExecutionEnvironment env) {
                return env.createInput(format, typeInfo).setParallelism(parallelism);
            }

            @Override
            public boolean isBounded() {
                return true;
            }
        };
    }

    @Override
    public ChangelogMode getChangelogMode() {
        return ChangelogMode.insertOnly();
    }

    @Override
    public DynamicTableSource copy() {
        return new JdbcDynamicTableSource(options, readOptions, lookupOptions, physicalRowDataType, parallelism);
    }

    @Override
    public String asSummaryString() {
        return "JDBC:" + options.getDialect().dialectName();
    }
}
