package com.huawei.flink.connector.jdbc.gaussdb;

import java.util.Locale;

/**
 * How the GaussDB sink writes rows: plain insert, insert-or-update on the primary key, or MERGE.
 */
public enum WriteMode {
    INSERT,
    UPSERT,
    MERGE;

    /** Case-insensitive; an unknown value is refused with IllegalArgumentException. */
    public static WriteMode fromString(String value) {
        return valueOf(value.toUpperCase(Locale.ROOT));
    }
}
