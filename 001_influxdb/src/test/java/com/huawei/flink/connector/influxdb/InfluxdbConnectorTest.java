/*
 * Drives the influxdb connector end to end. Each test prepares a database through the server's
 * HTTP query endpoint, writes rows through Flink SQL or a DataStream sink, and checks the JSON the
 * server returns for a SELECT. Tables come from table(), which puts measurement and ts ahead of
 * the tag_ and field_ columns. failure() turns a failed INSERT into text that the checks search
 * for an expected message.
 */
package com.huawei.flink.connector.influxdb;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.flink.connector.influxdb.stream.InfluxDBConfig;
import com.huawei.flink.connector.influxdb.stream.InfluxDBSink;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Scanner;

import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.Test;

/** Runs the sink in a local Flink against the InfluxDB server on 127.0.0.1:8086. */
class InfluxdbConnectorTest {
    private static final String URL = "http://127.0.0.1:8086";

    private final TableEnvironment tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());

    /**
     * The database name goes into the URL as it is, while the statement is URL-encoded. epoch=ms
     * makes the server report time in milliseconds, matching the ts values written. The \A
     * delimiter makes next() return the whole response as one token.
     */
    static String query(String db, String q) throws Exception {
        String url = URL + "/query?epoch=ms&db=" + db + "&q=" + URLEncoder.encode(q, "UTF-8");
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /**
     * Options are appended after the password, so each options string must start with a comma or
     * be empty.
     */
    private String table(String name, String columns, String options) {
        tEnv.executeSql("CREATE TABLE " + name + " (measurement STRING, ts BIGINT, " + columns
            + ") WITH ('connector'='influxdb', 'url'='" + URL + "', 'username'='u', 'password'='p'" + options + ")");
        return name;
    }

    /**
     * stringifyException renders the whole cause chain, so a message raised deep inside submission
     * or execution can still be found with contains.
     */
    private String failure(String sql) {
        Exception e = assertThrows(Exception.class, () -> tEnv.executeSql(sql).await());
        return ExceptionUtils.stringifyException(e);
    }

    @Test
    void sqlInsertWritesPointsBatchedAndAtOnce() throws Exception {
        // Runs once with batching and once with batchSize 0; the database is dropped and recreated
        // on each pass so earlier runs leave no rows.
        for (String batchSize : new String[] {"300", "0"}) {
            String db = "flink_sql_" + batchSize;
            query(db, "DROP DATABASE " + db);
            query(db, "CREATE DATABASE " + db);
            table("t" + batchSize, "tag_host STRING, field_value DOUBLE, field_msg STRING",
                ", 'database'='" + db + "', 'batchSize'='" + batchSize + "'");
            // The second row has a NULL tag, which comes back as null, and its message 'true'
            // stays a string field.
            tEnv.executeSql("INSERT INTO t" + batchSize + " VALUES ('cpu', 1000, 'a', 1.5, 'hello'),"
                + " ('cpu', 2000, CAST(NULL AS STRING), 2.5, 'true')").await();
            // The expected text puts time first, then the other columns in name order, each
            // keeping its tag_ or field_ prefix; ts 1000 and 2000 appear as the times. The batch
            // size is the assertion message, so a failure shows which pass broke.
            assertTrue(query(db, "SELECT * FROM cpu").contains("\"columns\":[\"time\",\"field_msg\",\"field_value\","
                + "\"tag_host\"],\"values\":[[1000,\"hello\",1.5,\"a\"],[2000,\"true\",2.5,null]]"), batchSize);
        }
    }

    @Test
    void refusesBadTablesAndRows() throws Exception {
        query("flink_refuse", "CREATE DATABASE flink_refuse");
        // Options for a valid table; each case below either adds to them or leaves out database,
        // so that exactly one rule is broken.
        String ok = ", 'database'='flink_refuse', 'sink.parallelism'='1'";
        assertTrue(failure("INSERT INTO " + table("unknownoption", "tag_a STRING", ok + ", 'foo'='bar'")
            + " VALUES ('m', 1, 'a')").contains("Unsupported options"));
        assertTrue(failure("INSERT INTO " + table("missing", "tag_a STRING", "")
            + " VALUES ('m', 1, 'a')").contains("Missing required options"));
        assertTrue(failure("INSERT INTO " + table("badcolumn", "other STRING", ok)
            + " VALUES ('m', 1, 'a')").contains("must be started with tag_ and field_"));
        // No createDatabase option is given, so the database must already exist.
        assertTrue(failure("INSERT INTO " + table("nodb", "tag_a STRING", ", 'database'='flink_absent'")
            + " VALUES ('m', 1, 'a')").contains("flink_absent database does not exist"));
        assertTrue(failure("INSERT INTO " + table("nomeasurement", "field_a INT", ok)
            + " VALUES ('', 1, 1)").contains("No measurement defined"));
    }

    @Test
    void dataStreamSinkCreatesDatabaseAndWritesGzipped() throws Exception {
        // Dropped first so the sink's createDatabase option has to create it again.
        query("flink_stream", "DROP DATABASE flink_stream");
        RowType rowType = (RowType) DataTypes.ROW(DataTypes.FIELD("measurement", DataTypes.STRING()),
            DataTypes.FIELD("ts", DataTypes.BIGINT()), DataTypes.FIELD("tag_host", DataTypes.STRING()),
            DataTypes.FIELD("field_count", DataTypes.BIGINT())).getLogicalType();
        // One getter per column, built from its logical type and position, handed to the sink with
        // the field names in the same order.
        RowData.FieldGetter[] getters = new RowData.FieldGetter[4];
        for (int i = 0; i < getters.length; i++) {
            getters[i] = RowData.createFieldGetter(rowType.getTypeAt(i), i);
        }
        InfluxDBConfig config = InfluxDBConfig.builder(URL, "u", "p", "flink_stream")
            .createDatabase(true).enableGzip(true).build();
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        env.fromCollection(Collections.<RowData>singletonList(GenericRowData.of(
            StringData.fromString("mem"), 5000L, StringData.fromString("b"), 7L)), InternalTypeInfo.of(rowType))
            .addSink(new InfluxDBSink(config, rowType.getFieldNames().toArray(new String[0]), getters))
            .setParallelism(1);
        env.execute();
        // The single row comes back as time 5000, then field_count 7 and tag_host b.
        assertTrue(query("flink_stream", "SELECT * FROM mem")
            .contains("\"values\":[[5000,7,\"b\"]]"));
    }
}
