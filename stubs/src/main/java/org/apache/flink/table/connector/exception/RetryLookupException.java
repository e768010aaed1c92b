/*
 * Stand-in for the vendor fork of Flink's JDBC connector, which no registry serves: it holds only the
 * fork's members that 002_jdbc calls and hands everything else on to Apache flink-connector-jdbc.
 */
package org.apache.flink.table.connector.exception;

/** Thrown by a lookup function that has repaired its connection: the same lookup may be tried again. */
public class RetryLookupException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RetryLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
