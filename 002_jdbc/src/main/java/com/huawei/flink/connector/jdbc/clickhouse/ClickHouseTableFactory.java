/*
 * Registers the JDBC table factory under the connector name clickhouse and, before building a
 * source or sink, rejects any configured URL that does not begin with jdbc:clickhouse:. The source
 * and sink themselves come unchanged from the parent JDBC factory.
 */
package com.huawei.flink.connector.jdbc.clickhouse;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.connector.jdbc.table.JdbcConnectorOptions;
import org.apache.flink.connector.jdbc.table.JdbcDynamicTableFactory;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.util.Preconditions;

public class ClickHouseTableFactory extends JdbcDynamicTableFactory {
    public static final String IDENTIFIER = "clickhouse";

    @Override
    public DynamicTableSource createDynamicTableSource(Context context) {
        checkUrl(context);
        return super.createDynamicTableSource(context);
    }

    @Override
    public DynamicTableSink createDynamicTableSink(Context context) {
        checkUrl(context);
        return super.createDynamicTableSink(context);
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    /**
     * Creates its own factory helper only to read the options; if the prefix check fails,
     * Preconditions.checkArgument throws IllegalArgumentException and no source or sink is built.
     */
    private void checkUrl(Context context) {
        final FactoryUtil.TableFactoryHelper helper =
                FactoryUtil.createTableFactoryHelper(this, context);
        final ReadableConfig config = helper.getOptions();

        String url = config.get(JdbcConnectorOptions.URL);
        Preconditions.checkArgument(url.startsWith("jdbc:clickhouse:"), "URL for ClickHouse must start with 'jdbc:clickhouse:'.");
    }
}
