package com.huawei.flink.connector.jdbc.gaussdb.utils;

import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;

/**
 * Helpers for GaussDB connections.
 */
public class GaussDBUtil {
    /**
     * Runs the reconnect callback and returns true when the cause chain of the exception shows that
     * the connection timed out or was lost (SQLState class 08, or 57P01 when the server ended it);
     * otherwise runs nothing and returns false.
     */
    public static boolean resolveTimeoutException(RuntimeException exception, Runnable reconnect) {
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            String state = cause instanceof SQLException ? ((SQLException) cause).getSQLState() : null;
            if (cause instanceof SQLTimeoutException || cause instanceof SocketTimeoutException
                    || (state != null && (state.startsWith("08") || state.equals("57P01")))) {
                reconnect.run();
                return true;
            }
        }
        return false;
    }
}
