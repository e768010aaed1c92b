/*
 * A JDBC table source for GaussDB that differs from the parent only in lookups: lookup joins are
 * served by GaussDBRowDataLookupFunction, which adds reconnect-and-retry handling on top of the
 * standard JDBC lookup. All other reading behaviour comes from the parent.
 */
package com.huawei.flink.connector.jdbc.gaussdb.table;

import org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions;
import org.apache.flink.connector.jdbc.internal.options.JdbcReadOptions;
import org.apache.flink.connector.jdbc.table.JdbcDynamicTableSource;
import org.apache.flink.table.connector.config.lookup.LookupConfig;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.LookupTableSource;
import org.apache.flink.table.connector.source.TableFunctionProvider;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;

public class GaussDBDynamicTableSource extends JdbcDynamicTableSource {
    public GaussDBDynamicTableSource(
            JdbcConnectorOptions options,
            JdbcReadOptions readOptions,
            LookupConfig lookupOptions,
            DataType physicalRowDataType,
            Integer parallelism) {
        super(options, readOptions, lookupOptions, physicalRowDataType, parallelism);
    }

    @Override
    public LookupTableSource.LookupRuntimeProvider getLookupRuntimeProvider(LookupTableSource.LookupContext context) {
        // The lookup function gets the key column names from the lookup context plus the full
        // physical field names, types and row type, so it can query by key and convert whole rows.
        String[] keyNames = getKeyNames(context);
        RowType rowType = (RowType)physicalRowDataType.getLogicalType();
        return TableFunctionProvider.of(new GaussDBRowDataLookupFunction(
                options,
                DataType.getFieldNames(physicalRowDataType).toArray(new String[0]),
                DataType.getFieldDataTypes(physicalRowDataType).toArray(new DataType[0]),
                keyNames,
                rowType));
    }

    @Override
    public DynamicTableSource copy() {
        // Copies must stay GaussDBDynamicTableSource so that copies made by the planner still use
        // the GaussDB lookup function; all five constructor inputs are passed through.
        return new GaussDBDynamicTableSource(
                options, readOptions, lookupOptions, physicalRowDataType, parallelism);
    }
}
