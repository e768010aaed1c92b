/*
 * Exercises the gaussdb connector against a PostgreSQL server. sql() runs setup and checks over
 * plain JDBC, insert() writes through a Flink table with the given options, and collect() gathers
 * query results as sorted text, also for other tests. The tests cover each write mode, MAP to
 * JSON, string escaping, lookup reconnection after the server ends the session, which causes
 * GaussDBUtil treats as connection loss, and a scan plus lookup join.
 */
package com.huawei.flink.connector.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.flink.connector.jdbc.gaussdb.table.GaussDBRowDataLookupFunction;
import com.huawei.flink.connector.jdbc.gaussdb.utils.GaussDBUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.net.SocketTimeoutException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.flink.api.common.functions.util.ListCollector;
import org.apache.flink.connector.jdbc.dialect.JdbcDialectLoader;
import org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.connector.exception.RetryLookupException;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the gaussdb connector in a local Flink against PostgreSQL on 127.0.0.1:5432, GaussDB's stand-in. */
class GaussDBConnectorTest {
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/postgres";

    private final TableEnvironment tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());

    /**
     * Runs the statements in order on one connection and collects the first column of every result
     * set as strings; statements without results add nothing.
     */
    static List<String> sql(String... statements) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(URL, "postgres", "postgres");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                if (statement.execute(sql)) {
                    ResultSet resultSet = statement.getResultSet();
                    while (resultSet.next()) {
                        rows.add(resultSet.getString(1));
                    }
                }
            }
        }
        return rows;
    }

    static List<String> collect(TableEnvironment tEnv, String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (CloseableIterator<Row> it = tEnv.executeSql(query).collect()) {
            it.forEachRemaining(row -> rows.add(row.toString()));
        }
        // Sorting in natural order makes the result independent of the order in which subtasks
        // emit rows.
        rows.sort(null);
        return rows;
    }

    @BeforeAll
    static void createTables() throws Exception {
        // Drops and recreates every table so each run starts the same. g_lookup is copied by
        // CREATE TABLE AS and so has no primary key, and g_merge starts with row (1, 'x', 'old')
        // for the MERGE to match.
        sql("DROP TABLE IF EXISTS g_users, g_lookup, g_plain, g_upsert, g_merge, g_json, g_text",
            "CREATE TABLE g_users (id INT PRIMARY KEY, name TEXT)",
            "INSERT INTO g_users VALUES (1, 'alice'), (2, 'bob')",
            "CREATE TABLE g_lookup AS SELECT * FROM g_users",
            "CREATE TABLE g_plain (id INT, name TEXT)",
            "CREATE TABLE g_upsert (id INT PRIMARY KEY, name TEXT)",
            "CREATE TABLE g_merge (id INT PRIMARY KEY, code TEXT, name TEXT)",
            "INSERT INTO g_merge VALUES (1, 'x', 'old')",
            "CREATE TABLE g_json (id INT PRIMARY KEY, attrs JSONB)",
            "CREATE TABLE g_text (id INT PRIMARY KEY, v TEXT)");
    }

    private void insert(String table, String columns, String options, String values) throws Exception {
        // The name carries a hash of the options, so each options string gets its own Flink table
        // and one server table can be written with several settings.
        String name = table + "_" + Math.abs(options.hashCode());
        tEnv.executeSql("CREATE TABLE " + name + " (" + columns + ") WITH ('connector'='gaussdb', 'url'='" + URL
            + "?stringtype=unspecified', 'table-name'='" + table + "', 'username'='postgres', 'password'='postgres'"
            + options + ")");
        tEnv.executeSql("INSERT INTO " + name + " VALUES " + values).await();
    }

    @Test
    void writeModes() throws Exception {
        String keyed = "id INT, name STRING, PRIMARY KEY (id) NOT ENFORCED";
        // g_plain has no key, so INSERT writes two rows with id 1; the second spelling shows that
        // the mode is case-insensitive.
        insert("g_plain", keyed, ", 'write.mode'='INSERT'", "(1, 'a')");
        insert("g_plain", keyed, ", 'write.mode'='insert'", "(1, 'a')");
        assertEquals("[1, 1]", sql("SELECT id FROM g_plain").toString());
        // Upsert on the primary key replaces the first row, leaving only 1 b.
        insert("g_upsert", keyed, ", 'write.mode'='upsert'", "(1, 'a')");
        insert("g_upsert", keyed, ", 'write.mode'='Upsert'", "(1, 'b')");
        assertEquals("[1 b]", sql("SELECT id || ' ' || name FROM g_upsert").toString());
        // MERGE matches on code: (1, 'x', 'new') finds the seeded row and updates its name, while
        // (2, 'y', 'fresh') finds none and is inserted.
        insert("g_merge", "id INT, code STRING, name STRING, PRIMARY KEY (id) NOT ENFORCED",
            ", 'write.mode'='merge', 'write.merge.filter-key'='code'", "(1, 'x', 'new'), (2, 'y', 'fresh')");
        assertEquals("[1 x new, 2 y fresh]", sql("SELECT id || ' ' || code || ' ' || name FROM g_merge ORDER BY id")
            .toString());
        // An unknown mode fails.
        assertThrows(Exception.class, () -> insert("g_plain", keyed, ", 'write.mode'='replace'", "(1, 'a')"));
    }

    @Test
    void mapColumnIsWrittenAsJson() throws Exception {
        insert("g_json", "id INT, attrs MAP<STRING, INT>", ", 'write.json-map-fields'='attrs'",
            "(1, MAP['b', 2, 'a', 1])");
        // The JSONB column returns its own normalized text, here with keys a then b and a space
        // after each colon.
        assertEquals("[{\"a\": 1, \"b\": 2}]", sql("SELECT attrs::text FROM g_json").toString());
    }

    @Test
    void escapeStringValue() throws Exception {
        // Row 1 has escaping on, so its backslash is doubled and the trailing NUL from CHR(0)
        // becomes backslash-zero; row 2 has escaping off and is stored as written.
        insert("g_text", "id INT, v STRING", ", 'write.escape-string-value'='true'", "(1, CONCAT('a\\b', CHR(0)))");
        insert("g_text", "id INT, v STRING", "", "(2, 'a\\b')");
        assertEquals("[a\\\\b\\0, a\\b]", sql("SELECT v FROM g_text ORDER BY id").toString());
    }

    @Test
    void lookupReconnectsAfterConnectionLoss() throws Exception {
        JdbcConnectorOptions options = JdbcConnectorOptions.builder().setDBUrl(URL).setTableName("g_lookup")
            .setDialect(JdbcDialectLoader.load(URL)).setUsername("postgres").setPassword("postgres").build();
        DataType row = DataTypes.ROW(DataTypes.FIELD("id", DataTypes.INT()), DataTypes.FIELD("name", DataTypes.STRING()));
        GaussDBRowDataLookupFunction function = new GaussDBRowDataLookupFunction(options,
            new String[] {"id", "name"}, new DataType[] {DataTypes.INT(), DataTypes.STRING()}, new String[] {"id"},
            (RowType) row.getLogicalType());
        List<RowData> rows = new ArrayList<>();
        function.setCollector(new ListCollector<>(rows));
        function.open(new FunctionContext(null));
        function.eval(1);
        // Ends the server session that ran the lookup query; [t] means exactly one such session
        // was found and terminated within 5000 ms.
        assertEquals("[t]", sql("SELECT pg_terminate_backend(pid, 5000) FROM pg_stat_activity"
            + " WHERE query LIKE '%FROM g_lookup%' AND pid <> pg_backend_pid()").toString());
        // The first call after the loss fails with RetryLookupException; the next call succeeds
        // and returns bob.
        assertThrows(RetryLookupException.class, () -> function.eval(2));
        function.eval(2);
        // Only the successful lookups for 1 and 2 reached the collector.
        assertEquals("[+I(1,alice), +I(2,bob)]", rows.toString());

        sql("DROP TABLE g_lookup");
        // A missing table, SQLState 42P01, is not connection loss, so a plain RuntimeException
        // carrying the SQLException comes out instead of a retry.
        RuntimeException error = assertThrows(RuntimeException.class, () -> function.eval(1));
        assertEquals(RuntimeException.class, error.getClass());
        assertEquals("42P01", ((SQLException) error.getCause()).getSQLState());
        function.close();
    }

    @Test
    void onlyConnectionLossReconnects() {
        AtomicInteger reconnects = new AtomicInteger();
        // Each cause is wrapped twice, so the check must walk the cause chain to find it.
        for (Exception cause : new Exception[] {new SQLTimeoutException(), new SocketTimeoutException(),
            new SQLException("lost", "08006"), new SQLException("ended", "57P01")}) {
            assertTrue(GaussDBUtil.resolveTimeoutException(
                new RuntimeException(new RuntimeException(cause)), reconnects::incrementAndGet));
        }
        assertFalse(GaussDBUtil.resolveTimeoutException(
            new RuntimeException(new SQLException("missing", "42P01")), reconnects::incrementAndGet));
        // Four reconnects: one per connection-loss cause and none for 42P01.
        assertEquals(4, reconnects.get());
    }

    @Test
    void scanAndLookupJoin() throws Exception {
        tEnv.executeSql("CREATE TABLE users (id INT, name STRING) WITH ('connector'='gaussdb', 'url'='" + URL
            + "', 'table-name'='g_users', 'username'='postgres', 'password'='postgres', 'scan.parallelism'='1')");
        assertEquals("[+I[1, alice], +I[2, bob]]", collect(tEnv, "SELECT * FROM users").toString());
        // user_id runs from 0 to 3 against users with ids 1 and 2, so the inner join keeps two
        // rows.
        tEnv.executeSql("CREATE TABLE clicks (user_id INT, proc AS PROCTIME()) WITH ('connector'='datagen',"
            + " 'number-of-rows'='4', 'fields.user_id.kind'='sequence', 'fields.user_id.start'='0',"
            + " 'fields.user_id.end'='3')");
        assertEquals("[+I[1, alice], +I[2, bob]]", collect(tEnv, "SELECT c.user_id, u.name FROM clicks AS c"
            + " JOIN users FOR SYSTEM_TIME AS OF c.proc AS u ON c.user_id = u.id").toString());
    }
}
