/*
 * Stand-in for the vendor fork of Flink's JDBC connector, which no registry serves: it holds only the
 * fork's members that 002_jdbc calls and hands everything else on to Apache flink-connector-jdbc.
 */
package org.apache.flink.connector.jdbc.table;

import java.time.Duration;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.table.factories.FactoryUtil;

/** The options of the JDBC table factory, with the fork's scan.parallelism. */
public class JdbcConnectorOptions {
    /**
     * These options carry no description text, unlike those of flink-connector-jdbc, which each
     * add one with withDescription.
     */
    public static final ConfigOption<String> URL = ConfigOptions.key("url").stringType().noDefaultValue();

    public static final ConfigOption<String> TABLE_NAME =
            ConfigOptions.key("table-name").stringType().noDefaultValue();

    public static final ConfigOption<String> USERNAME = ConfigOptions.key("username").stringType().noDefaultValue();

    public static final ConfigOption<String> PASSWORD = ConfigOptions.key("password").stringType().noDefaultValue();

    public static final ConfigOption<String> DRIVER = ConfigOptions.key("driver").stringType().noDefaultValue();

    public static final ConfigOption<Duration> MAX_RETRY_TIMEOUT =
            ConfigOptions.key("connection.max-retry-timeout").durationType().defaultValue(Duration.ofSeconds(60));

    public static final ConfigOption<Integer> SINK_PARALLELISM = FactoryUtil.SINK_PARALLELISM;

    public static final ConfigOption<Integer> SOURCE_PARALLELISM =
            ConfigOptions.key("scan.parallelism").intType().noDefaultValue();

    public static final ConfigOption<String> SCAN_PARTITION_COLUMN =
            ConfigOptions.key("scan.partition.column").stringType().noDefaultValue();

    public static final ConfigOption<Integer> SCAN_PARTITION_NUM =
            ConfigOptions.key("scan.partition.num").intType().noDefaultValue();

    public static final ConfigOption<Long> SCAN_PARTITION_LOWER_BOUND =
            ConfigOptions.key("scan.partition.lower-bound").longType().noDefaultValue();

    public static final ConfigOption<Long> SCAN_PARTITION_UPPER_BOUND =
            ConfigOptions.key("scan.partition.upper-bound").longType().noDefaultValue();

    public static final ConfigOption<Integer> SCAN_FETCH_SIZE =
            ConfigOptions.key("scan.fetch-size").intType().defaultValue(0);

    public static final ConfigOption<Boolean> SCAN_AUTO_COMMIT =
            ConfigOptions.key("scan.auto-commit").booleanType().defaultValue(true);

    public static final ConfigOption<Long> LOOKUP_CACHE_MAX_ROWS =
            ConfigOptions.key("lookup.cache.max-rows").longType().defaultValue(-1L);

    public static final ConfigOption<Duration> LOOKUP_CACHE_TTL =
            ConfigOptions.key("lookup.cache.ttl").durationType().defaultValue(Duration.ofSeconds(10));

    public static final ConfigOption<Integer> LOOKUP_MAX_RETRIES =
            ConfigOptions.key("lookup.max-retries").intType().defaultValue(3);

    public static final ConfigOption<Boolean> LOOKUP_CACHE_MISSING_KEY =
            ConfigOptions.key("lookup.cache.caching-missing-key").booleanType().defaultValue(true);

    public static final ConfigOption<Integer> SINK_BUFFER_FLUSH_MAX_ROWS =
            ConfigOptions.key("sink.buffer-flush.max-rows").intType().defaultValue(100);

    public static final ConfigOption<Duration> SINK_BUFFER_FLUSH_INTERVAL =
            ConfigOptions.key("sink.buffer-flush.interval").durationType().defaultValue(Duration.ofSeconds(1));

    public static final ConfigOption<Integer> SINK_MAX_RETRIES =
            ConfigOptions.key("sink.max-retries").intType().defaultValue(3);

    private JdbcConnectorOptions() {
    }
}
