/*
 * Performs JDBC lookup joins for GaussDB through the standard JDBC lookup function, and on a
 * runtime failure hands the exception and a reconnect callback to GaussDBUtil. When that reports
 * the connection reestablished, the lookup fails with a RetryLookupException so the same keys can
 * be looked up again; otherwise the original exception propagates unchanged.
 */
package com.huawei.flink.connector.jdbc.gaussdb.table;

import com.huawei.flink.connector.jdbc.gaussdb.utils.GaussDBUtil;

import org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions;
import org.apache.flink.connector.jdbc.table.JdbcRowDataLookupFunction;
import org.apache.flink.table.connector.exception.RetryLookupException;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaussDBRowDataLookupFunction extends JdbcRowDataLookupFunction {
    private static final Logger LOG =
            LoggerFactory.getLogger(GaussDBRowDataLookupFunction.class);

    public GaussDBRowDataLookupFunction(
            JdbcConnectorOptions options,
            String[] fieldNames,
            DataType[] fieldTypes,
            String[] keyNames,
            RowType rowType) {
        super(options, fieldNames, fieldTypes, keyNames, rowType);
    }

    @Override
    public void eval(Object... keys) {
        try {
            super.eval(keys);
        } catch(RuntimeException rex) {
            // reestablishConnection can throw checked exceptions that the callback cannot declare,
            // so rethrow passes them through without wrapping.
            final boolean reestablished = GaussDBUtil.resolveTimeoutException(rex, () -> {
                try {
                    reestablishConnection();
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            });
            if (reestablished) {
                LOG.info("Successfully reestablished GaussDB connection, retry lookup later.");
                // The original failure is kept as the cause; no rows are emitted for these keys in
                // this call.
                throw new RetryLookupException("GaussDB lookup error.", rex);
            } else {
                throw rex;
            }
        }
    }

    /** Rethrows the given throwable unchanged, including checked exceptions. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw rethrow(t) to satisfy the
        // compiler, and nothing is ever returned.
        throw (T) thrown;
    }
}
