/*
 * Writes each incoming table row to InfluxDB as one point. open() connects with the settings from
 * InfluxDBConfig, checks for or creates the database, and turns on batching and gzip as
 * configured. invoke() turns each row into an InfluxDBPoint through convertRowDataToPoint and
 * hands a built Point to the client. close() ends batching and releases the client. columnNames
 * and fieldGetter are parallel arrays indexed by column position, and the client exists only
 * between open() and close().
 */
package com.huawei.flink.connector.influxdb.stream;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.util.CollectionUtil;
import org.apache.flink.util.Preconditions;
import org.apache.flink.util.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Point;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InfluxDB sink 类
 * 
 */
public class InfluxDBSink extends RichSinkFunction<RowData> {
    private static final Logger LOG = LoggerFactory.getLogger(InfluxDBSink.class);

    /**
     * Not serialized with the sink; each task creates its own client in open().
     */
    private transient InfluxDB influxDBClient;

    private final InfluxDBConfig influxDBConfig;

    /**
     * Entry i reads the column named columnNames[i] from a row, so both arrays must have the same
     * length and order.
     */
    private RowData.FieldGetter[] fieldGetter;

    private String[] columnNames;

    private static final String TAG_PREFIX = "tag_";

    private static final String FIELD_PREFIX = "field_";

    public InfluxDBSink(InfluxDBConfig influxDBConfig, String[] columnNames, RowData.FieldGetter[] fieldGetter) {
        this.influxDBConfig =
            Preconditions.checkNotNull(influxDBConfig, "InfluxDB client config should not be null");
        this.columnNames = Preconditions.checkNotNull(columnNames, "columnNames should not be null");
        this.fieldGetter = Preconditions.checkNotNull(fieldGetter, "fieldGetter should not be null");
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        super.open(parameters);
        this.influxDBClient = InfluxDBFactory.connect(influxDBConfig.getInfluxdbUrl(),
            influxDBConfig.getInfluxdbUsername(), influxDBConfig.getInfluxdbPassword());
        LOG.info("username = {}.", influxDBConfig.getInfluxdbUsername());
        // This check must come before setDatabase and any write. A missing database either stops
        // the task here with an error or is created here when createDatabase is enabled.
        if (!this.influxDBClient.databaseExists(influxDBConfig.getInfluxdbDatabase())) {
            if (!influxDBConfig.isInfluxdbCreateDatabase()) {
                throw new RuntimeException("This " + influxDBConfig.getInfluxdbDatabase()
                    + " database does not exist!");
            } else {
                this.influxDBClient.createDatabase(influxDBConfig.getInfluxdbDatabase());
            }
        }
        this.influxDBClient.setDatabase(influxDBConfig.getInfluxdbDatabase());
        // With the table defaults of 300 points and 1 second, the client buffers points and sends
        // them when 300 have collected or a second has passed, whichever comes first.
        if (influxDBConfig.getInfluxdbBatchActions() > 0) {
            this.influxDBClient.enableBatch(influxDBConfig.getInfluxdbBatchActions(),
                influxDBConfig.getInfluxdbFlushDuration(), influxDBConfig.getInfluxdbFlushDurationTimeUnit());
        }
        if (influxDBConfig.isInfluxdbEnableGzip()) {
            this.influxDBClient.enableGzip();
        }
    }

    /**
     * Expected row layout: column 0 is the measurement string and column 1 is a long timestamp,
     * read as milliseconds in invoke(). Every later column name must start with tag_ or field_, or
     * the row is rejected. Names keep their prefix as the key, so tag_host becomes tag key
     * "tag_host". Tag values are converted with toString(); a NULL tag or field is left off the point.
     */
    InfluxDBPoint convertRowDataToPoint(RowData rowData) {
        Map<String, String> tags = new HashMap<>();
        Map<String, Object> fields = new HashMap<>();
        String measurement = rowData.getString(0).toString();
        long timestamp = rowData.getLong(1);
        for (int i = 2; i < columnNames.length; i++) {
            if (columnNames[i].startsWith(TAG_PREFIX)) {
                Object tag = fieldGetter[i].getFieldOrNull(rowData);
                if (tag != null) {
                    tags.put(columnNames[i], tag.toString());
                }
            }else if(columnNames[i].startsWith(FIELD_PREFIX)) {
                // Text is handed on as a Java String so that influxdb-java writes it quoted.
                Object field = fieldGetter[i].getFieldOrNull(rowData);
            	fields.put(columnNames[i], field instanceof StringData ? field.toString() : field);
            }else {
            	throw new RuntimeException("InfluxDB tag and field column must be started with tag_ and field_.");
            }
        }
        return new InfluxDBPoint(measurement, timestamp, tags, fields);
    }

    @Override
    public void invoke(RowData rowData, SinkFunction.Context context) throws Exception {
        InfluxDBPoint dataPoint = convertRowDataToPoint(rowData);
        // A null or blank measurement string from column 0 rejects the row, because a point needs
        // a measurement name.
        if (StringUtils.isNullOrWhitespaceOnly(dataPoint.getMeasurement())) {
            throw new RuntimeException("No measurement defined");
        }
        // The long from column 1 is taken as milliseconds; for example, 1000 becomes a point one
        // second after the epoch.
        Point.Builder builder = Point.measurement(dataPoint.getMeasurement())
            .time(dataPoint.getTimestamp(), TimeUnit.MILLISECONDS);
        // Empty maps are skipped, so a row whose tags are all NULL adds no tags to the builder.
        if (!CollectionUtil.isNullOrEmpty(dataPoint.getAllFields())) {
            builder.fields(dataPoint.getAllFields());
        }
        if (!CollectionUtil.isNullOrEmpty(dataPoint.getAllTags())) {
            builder.tag(dataPoint.getAllTags());
        }
        // With batching on, this call only queues the point; otherwise the point is sent at once.
        this.influxDBClient.write(builder.build());
    }

    @Override
    public void close() {
        // Batch mode is disabled first so that the client flushes any queued points before the
        // connection is closed.
        if (this.influxDBClient.isBatchEnabled()) {
            this.influxDBClient.disableBatch();
        }
        this.influxDBClient.close();
    }

}
