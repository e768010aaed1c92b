/*
 * Adapts Flink's JDBC layer to ClickHouse. It names the dialect and its driver class, quotes
 * identifiers with backquotes, builds LIMIT clauses, supplies the ClickHouse row converter and
 * declares which column types pass validation.
 */
package com.huawei.flink.connector.jdbc.clickhouse;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.apache.flink.connector.jdbc.converter.JdbcRowConverter;
import org.apache.flink.connector.jdbc.dialect.AbstractDialect;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.RowType;

/** JDBC dialect for ClickHouse: backquoted identifiers, LIMIT, and no upsert statement. */
public class ClickHouseDialect extends AbstractDialect {
    private static final long serialVersionUID = 1L;

    @Override
    public String dialectName() {
        return "ClickHouse";
    }

    @Override
    public JdbcRowConverter getRowConverter(RowType rowType) {
        return new ClickHouseRowConverter(rowType);
    }

    @Override
    public String getLimitClause(long limit) {
        return "LIMIT " + limit;
    }

    @Override
    public Optional<String> defaultDriverName() {
        return Optional.of("ru.yandex.clickhouse.ClickHouseDriver");
    }

    @Override
    public String quoteIdentifier(String identifier) {
        return "`" + identifier + "`";
    }

    @Override
    public Optional<String> getUpsertStatement(String tableName, String[] fieldNames, String[] uniqueKeyFields) {
        // Empty means this dialect offers Flink's JDBC sink no single upsert statement.
        return Optional.empty();
    }

    /** The types ClickHouseTypeMapper yields, and arrays. */
    @Override
    public Set<LogicalTypeRoot> supportedTypes() {
        // AbstractDialect's validate checks each column's type root against this set, so a column
        // of any other type, such as SMALLINT or MAP, is refused.
        return EnumSet.of(LogicalTypeRoot.INTEGER, LogicalTypeRoot.BIGINT, LogicalTypeRoot.BOOLEAN,
                LogicalTypeRoot.DECIMAL, LogicalTypeRoot.FLOAT, LogicalTypeRoot.DOUBLE, LogicalTypeRoot.VARCHAR,
                LogicalTypeRoot.DATE, LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE, LogicalTypeRoot.ARRAY);
    }
}
