/*
 * Holds the connection and write settings that the sink reads when it opens its InfluxDB client. A
 * caller gets a Builder from builder(url, username, password, database), may override settings
 * through its chained setters, and then calls build(), which copies every value into this object.
 * The four connection strings must be non-null at that point, or construction fails. Because the
 * class is Serializable, the finished object can travel inside the sink to each parallel task. It
 * has no setters, so its values stay as they were built.
 */
package com.huawei.flink.connector.influxdb.stream;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.util.Preconditions;

/**
 * influxdb 连接参数配置
 * 
 */
public class InfluxDBConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 默认的bulk的cache容量
     */
    private final static int DEFAULT_BATCH_ACTIONS = 2000;

    /**
     * 默认的bulk flush时长
     */
    private final static int DEFAULT_FLUSH_DURATION = 100;

    /**
     * 默认sink的算子并行度数量
     */
    private final static int DEFAULT_SINK_PARALLELISM = 100;

    private String influxdbUrl;

    private String influxdbUsername;

    private String influxdbPassword;

    private String influxdbDatabase;

    /**
     * Point count that triggers a batch flush. The sink turns batching on only when this is
     * greater than zero, so 0 or a negative value sends each point as its own write.
     */
    private int influxdbBatchActions;

    private int sinkParallelism;

    /**
     * Read together with influxdbFlushDurationTimeUnit: a value of 1 with SECONDS flushes a partly
     * filled batch after one second.
     */
    private int influxdbFlushDuration;

    private TimeUnit influxdbFlushDurationTimeUnit;

    private boolean influxdbEnableGzip;

    /**
     * When false, the sink's open() fails if the database does not exist; when true, open()
     * creates it.
     */
    private boolean influxdbCreateDatabase;

    /**
     * Throws IllegalArgumentException for a null builder and NullPointerException for any null
     * connection string. Numeric values and the time unit are copied without range checks.
     */
    public InfluxDBConfig(Builder builder) {
        Preconditions.checkArgument(builder != null, "InfluxDBConfig builder can not be null");
        this.influxdbUrl = Preconditions.checkNotNull(builder.getInfluxdbUrl(), "host can not be null");
        this.influxdbUsername =
            Preconditions.checkNotNull(builder.getInfluxdbUsername(), "username can not be null");
        this.influxdbPassword =
            Preconditions.checkNotNull(builder.getInfluxdbPassword(), "password can not be null");
        this.influxdbDatabase =
            Preconditions.checkNotNull(builder.getInfluxdbDatabase(), "database name can not be null");

        this.influxdbBatchActions = builder.getInfluxdbBatchActions();
        this.influxdbFlushDuration = builder.getInfluxdbFlushDuration();
        this.influxdbFlushDurationTimeUnit = builder.getInfluxdbFlushDurationTimeUnit();
        this.influxdbEnableGzip = builder.isInfluxdbEnableGzip();
        this.influxdbCreateDatabase = builder.isInfluxdbCreateDatabase();
        this.sinkParallelism = builder.getSinkParallelism();
    }

    public String getInfluxdbUrl() {
        return this.influxdbUrl;
    }

    public String getInfluxdbUsername() {
        return this.influxdbUsername;
    }

    public String getInfluxdbPassword() {
        return this.influxdbPassword;
    }

    public String getInfluxdbDatabase() {
        return this.influxdbDatabase;
    }

    public int getInfluxdbBatchActions() {
        return this.influxdbBatchActions;
    }

    public int getInfluxdbFlushDuration() {
        return this.influxdbFlushDuration;
    }

    public TimeUnit getInfluxdbFlushDurationTimeUnit() {
        return this.influxdbFlushDurationTimeUnit;
    }

    public boolean isInfluxdbEnableGzip() {
        return this.influxdbEnableGzip;
    }

    public boolean isInfluxdbCreateDatabase() {
        return this.influxdbCreateDatabase;
    }

    public int getSinkParallelism() {
        return this.sinkParallelism;
    }

    /**
     * Shortcut for the four-argument Builder constructor; every other setting starts at the
     * Builder's default.
     */
    public static Builder builder(String url, String username, String password, String database) {
        return new Builder(url, username, password, database);
    }

    /**
     * Mutable, chainable collector of settings. Each setter returns the same instance, so setters
     * may be called in any order before build(), and a later call to the same setter replaces the
     * earlier value.
     */
    public static class Builder {

        private String influxdbUrl;
        private String influxdbUsername;
        private String influxdbPassword;
        private String influxdbDatabase;
        private int influxdbBatchActions = DEFAULT_BATCH_ACTIONS;
        private int sinkParallelism = DEFAULT_SINK_PARALLELISM;
        private TableSchema sinkTableSchema;
        private int influxdbFlushDuration = DEFAULT_FLUSH_DURATION;
        /**
         * Default unit for the flush duration, so the default duration of 100 means 100 seconds
         * unless flushDuration(...) replaces both.
         */
        private TimeUnit influxdbFlushDurationTimeUnit = TimeUnit.SECONDS;
        private boolean influxdbEnableGzip = false;
        private boolean influxdbCreateDatabase = false;

        /**
         * Values are stored as given, including null; the null check happens only when build()
         * runs the InfluxDBConfig constructor.
         */
        public Builder(String influxdbUrl, String influxdbUsername, String influxdbPassword,
            String influxdbDatabase) {
            this.influxdbUrl = influxdbUrl;
            this.influxdbUsername = influxdbUsername;
            this.influxdbPassword = influxdbPassword;
            this.influxdbDatabase = influxdbDatabase;
        }

        public Builder url(String url) {
            this.influxdbUrl = url;
            return this;
        }

        public Builder username(String username) {
            this.influxdbUsername = username;
            return this;
        }

        public Builder password(String password) {
            this.influxdbPassword = password;
            return this;
        }

        public Builder database(String database) {
            this.influxdbDatabase = database;
            return this;
        }

        public Builder batchActions(int batchActions) {
            this.influxdbBatchActions = batchActions;
            return this;
        }

        public Builder sinkParallelism(int parallelism) {
            this.sinkParallelism = parallelism;
            return this;
        }

        /**
         * Duration and unit are set in one call, so a new number is never left paired with an old
         * unit.
         */
        public Builder flushDuration(int flushDuration, TimeUnit flushDurationTimeUnit) {
            this.influxdbFlushDuration = flushDuration;
            this.influxdbFlushDurationTimeUnit = flushDurationTimeUnit;
            return this;
        }

        public Builder enableGzip(boolean enableGzip) {
            this.influxdbEnableGzip = enableGzip;
            return this;
        }

        public Builder createDatabase(boolean createDatabase) {
            this.influxdbCreateDatabase = createDatabase;
            return this;
        }

        /**
         * Each call creates a new InfluxDBConfig from the Builder's current values, so the Builder
         * can be changed and built again without affecting configs built earlier.
         */
        public InfluxDBConfig build() {
            return new InfluxDBConfig(this);
        }

        public String getInfluxdbUrl() {
            return this.influxdbUrl;
        }

        public String getInfluxdbUsername() {
            return this.influxdbUsername;
        }

        public String getInfluxdbPassword() {
            return this.influxdbPassword;
        }

        public String getInfluxdbDatabase() {
            return this.influxdbDatabase;
        }

        public int getInfluxdbBatchActions() {
            return influxdbBatchActions;
        }

        public int getInfluxdbFlushDuration() {
            return this.influxdbFlushDuration;
        }

        public int getSinkParallelism() {
            return this.sinkParallelism;
        }

        public TableSchema getSinkTableSchema() {
            return this.sinkTableSchema;
        }

        public TimeUnit getInfluxdbFlushDurationTimeUnit() {
            return this.influxdbFlushDurationTimeUnit;
        }

        public boolean isInfluxdbEnableGzip() {
            return this.influxdbEnableGzip;
        }

        public boolean isInfluxdbCreateDatabase() {
            return this.influxdbCreateDatabase;
        }

    }

}
