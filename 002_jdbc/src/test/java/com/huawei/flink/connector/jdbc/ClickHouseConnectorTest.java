/*
 * Checks the clickhouse connector against a live server. A Memory table is recreated before the
 * tests, then Flink SQL inserts into it, scans it and lookup-joins against it. The tests also
 * check that a non-ClickHouse URL is refused and run ClickHouseTypeMapper over the column metadata
 * of a table holding many server types. Results are compared as sorted row text through
 * GaussDBConnectorTest.collect.
 */
package com.huawei.flink.connector.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.flink.connector.jdbc.clickhouse.ClickHouseTypeMapper;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.yandex.clickhouse.ClickHouseDriver;

/** Runs the clickhouse connector in a local Flink against the ClickHouse server on 127.0.0.1:8123. */
class ClickHouseConnectorTest {
    static final String URL = "jdbc:clickhouse://127.0.0.1:8123/default?compress=false";

    private final TableEnvironment tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());

    /**
     * Calls the driver directly with empty properties instead of going through DriverManager.
     */
    static Connection connect() throws Exception {
        return new ClickHouseDriver().connect(URL, new Properties());
    }

    @BeforeAll
    static void createTables() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS c_items");
            statement.execute("CREATE TABLE c_items (id Int32, name String, uid UUID, nums Array(Int32),"
                + " tags Array(String)) ENGINE = Memory");
        }
    }

    /**
     * Every Flink table made here points at the same server table c_items, with the UUID column
     * declared as STRING.
     */
    private void table(String name, String url) {
        tEnv.executeSql("CREATE TABLE " + name + " (id INT, name STRING, uid STRING, nums ARRAY<INT>, tags ARRAY<STRING>)"
            + " WITH ('connector'='clickhouse', 'url'='" + url + "', 'table-name'='c_items')");
    }

    @Test
    void insertScanAndLookupJoin() throws Exception {
        table("items", URL);
        tEnv.executeSql("INSERT INTO items VALUES (1, 'one', '6f1e2a3b-0000-4000-8000-000000000001', ARRAY[1, 2],"
            + " ARRAY['a', 'b']), (2, 'two', '6f1e2a3b-0000-4000-8000-000000000002', ARRAY[3], ARRAY['c'])").await();
        // Both rows come back with the UUID as text and the arrays intact; collect sorts the rows,
        // so the order is fixed.
        assertEquals("[+I[1, one, 6f1e2a3b-0000-4000-8000-000000000001, [1, 2], [a, b]], "
            + "+I[2, two, 6f1e2a3b-0000-4000-8000-000000000002, [3], [c]]]",
            GaussDBConnectorTest.collect(tEnv, "SELECT * FROM items").toString());
        // Keys 0, 1 and 2 arrive in processing time; 0 has no item and the inner join drops it,
        // leaving rows for 1 and 2.
        tEnv.executeSql("CREATE TABLE keys (k INT, proc AS PROCTIME()) WITH ('connector'='datagen',"
            + " 'number-of-rows'='3', 'fields.k.kind'='sequence', 'fields.k.start'='0', 'fields.k.end'='2')");
        assertEquals("[+I[1, one, [a, b]], +I[2, two, [c]]]", GaussDBConnectorTest.collect(tEnv,
            "SELECT k, i.name, i.tags FROM keys JOIN items FOR SYSTEM_TIME AS OF keys.proc AS i ON keys.k = i.id")
            .toString());
    }

    @Test
    void refusesOtherUrls() {
        table("other", "jdbc:postgresql://127.0.0.1:5432/postgres");
        // Creating the table succeeded; the error comes only when the query runs, buried in the
        // cause chain, hence the search over the stringified exception.
        Exception e = assertThrows(Exception.class, () -> GaussDBConnectorTest.collect(tEnv, "SELECT * FROM other"));
        assertTrue(ExceptionUtils.stringifyException(e)
            .contains("URL for ClickHouse must start with 'jdbc:clickhouse:'"));
    }

    @Test
    void mapsColumnTypes() throws Exception {
        List<String> types = new ArrayList<>();
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS c_types");
            statement.execute("CREATE TABLE c_types (i8 Int8, i16 Int16, i32 Int32, i64 Int64, u8 UInt8, u16 UInt16,"
                + " u32 UInt32, u64 UInt64, f32 Float32, f64 Float64, d Decimal(10, 2), s String, u UUID,"
                + " fs FixedString(4), e8 Enum8('a' = 1, 'b' = 2), e16 Enum16('c' = 1), t Tuple(Int32, String),"
                + " day Date, time DateTime, arr Array(Int32)) ENGINE = Memory");
            ResultSetMetaData metadata = statement.executeQuery("SELECT * FROM c_types").getMetaData();
            ClickHouseTypeMapper mapper = new ClickHouseTypeMapper();
            // Columns 1 to 19 are mapped; column 20, the Array(Int32), is left out here and
            // checked on its own below.
            for (int i = 1; i < metadata.getColumnCount(); i++) {
                types.add(mapper.mapping(null, metadata, i).toString());
            }
            // Expected types in column order: Int8 to Int32 as INT; Int64 and UInt8 to UInt32 as
            // BIGINT; UInt64 as DECIMAL(19, 0); then FLOAT, DOUBLE and DECIMAL(10, 2); six columns
            // from String to Tuple as STRING; then DATE and TIMESTAMP(0).
            assertEquals("[INT, INT, INT, BIGINT, BIGINT, BIGINT, BIGINT, DECIMAL(19, 0), FLOAT, DOUBLE, DECIMAL(10, 2),"
                + " STRING, STRING, STRING, STRING, STRING, STRING, DATE, TIMESTAMP(0)]", types.toString());
            // The mapper refuses the array column.
            assertThrows(UnsupportedOperationException.class, () -> mapper.mapping(null, metadata, 20));
        }
    }
}
