/*
 * Declares the table options the influxdb factory accepts, with their keys, types and defaults.
 * The factory reads these options and copies their values into InfluxDBConfig.
 */
package com.huawei.flink.connector.influxdb.table;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.table.factories.FactoryUtil;

/**
 * InfluxDB connector option.
 * 
 */
public class InfluxdbConnectorOptions {
    public static final ConfigOption<String> URL = ConfigOptions.key("url").stringType().noDefaultValue()
        .withDescription("The influxdb URL.");

    public static final ConfigOption<String> USERNAME = ConfigOptions.key("username").stringType().noDefaultValue()
        .withDescription("The influxdb user name.");

    public static final ConfigOption<String> PASSWORD = ConfigOptions.key("password").stringType().noDefaultValue()
        .withDescription("The influxdb password.");

    public static final ConfigOption<Boolean> PASSWORD_ENCRYPT_ENABLED = ConfigOptions
        .key("password.encrypt.enabled").booleanType().defaultValue(false)
        .withDescription("Turns on password encrypted or not.");

    public static final ConfigOption<String> DATABASE_NAME = ConfigOptions.key("database").stringType()
        .noDefaultValue().withDescription("The influxdb table name.");

    /**
     * This default of 300 replaces the builder's own 2000 whenever the factory builds the config,
     * because reading an option that has a default never yields an empty value.
     */
    public static final ConfigOption<Integer> BATCH_SIZE = ConfigOptions.key("batchSize").intType()
        .defaultValue(300).withDescription("The influxdb batch size for flush.");

    /**
     * The factory always pairs this value with seconds, so the default of 1 flushes a partly
     * filled batch after one second.
     */
    public static final ConfigOption<Integer> FLUSH_DURATION = ConfigOptions.key("flushDuration").intType()
        .defaultValue(1).withDescription("The influxdb duration time for flush, unit is second.");

    /**
     * Reuses Flink's standard sink.parallelism key rather than defining a new one.
     */
    public static final ConfigOption<Integer> SINK_PARALLELISM = FactoryUtil.SINK_PARALLELISM;

}
