/*
 * Holds one point for InfluxDB: a measurement name, a millisecond timestamp, string tags and typed
 * fields, all set once at construction and read back through getters. The two maps are kept by
 * reference, so later changes by the caller show through the getters.
 */
package com.huawei.flink.connector.influxdb.stream;

import java.util.Map;

/**
 * One InfluxDB point built from a row: measurement, time in milliseconds, tags and fields.
 */
public class InfluxDBPoint {
    private final String measurement;

    private final long timestamp;

    private final Map<String, String> tags;

    private final Map<String, Object> fields;

    public InfluxDBPoint(String measurement, long timestamp, Map<String, String> tags, Map<String, Object> fields) {
        this.measurement = measurement;
        this.timestamp = timestamp;
        this.tags = tags;
        this.fields = fields;
    }

    public String getMeasurement() {
        return this.measurement;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public Map<String, String> getAllTags() {
        return this.tags;
    }

    public Map<String, Object> getAllFields() {
        return this.fields;
    }
}
