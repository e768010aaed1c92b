/*
 * Stand-in for the vendor fork of Flink's JDBC connector, which no registry serves: it holds only the
 * fork's members that 002_jdbc calls and hands everything else on to Apache flink-connector-jdbc.
 */
package org.apache.flink.connector.jdbc.table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.connector.jdbc.converter.JdbcRowConverter;
import org.apache.flink.connector.jdbc.dialect.JdbcDialect;
import org.apache.flink.connector.jdbc.internal.connection.JdbcConnectionProvider;
import org.apache.flink.connector.jdbc.internal.connection.SimpleJdbcConnectionProvider;
import org.apache.flink.connector.jdbc.internal.options.JdbcConnectorOptions;
import org.apache.flink.connector.jdbc.statement.FieldNamedPreparedStatement;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.catalog.DataTypeFactory;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.functions.TableFunction;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.inference.TypeInference;
import org.apache.flink.table.types.inference.TypeStrategies;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.utils.LogicalTypeUtils;
import org.apache.flink.table.types.utils.TypeConversions;

/** Looks rows up by key with one prepared statement on one connection, which subclasses may renew. */
public class JdbcRowDataLookupFunction extends TableFunction<RowData> {
    private static final long serialVersionUID = 1L;

    private final String query;
    private final String[] keyNames;
    private final LogicalType[] keyTypes;
    private final RowType rowType;
    private final JdbcConnectionProvider connectionProvider;
    private final JdbcRowConverter jdbcRowConverter;
    private final JdbcRowConverter lookupKeyRowConverter;
    private transient FieldNamedPreparedStatement statement;

    public JdbcRowDataLookupFunction(JdbcConnectorOptions options, String[] fieldNames, DataType[] fieldTypes,
            String[] keyNames, RowType rowType) {
        List<String> names = Arrays.asList(fieldNames);
        this.keyTypes = Arrays.stream(keyNames)
                .map(name -> fieldTypes[names.indexOf(name)].getLogicalType())
                .toArray(LogicalType[]::new);
        JdbcDialect dialect = options.getDialect();
        this.query = dialect.getSelectFromStatement(options.getTableName(), fieldNames, keyNames);
        this.keyNames = keyNames;
        this.rowType = rowType;
        this.connectionProvider = new SimpleJdbcConnectionProvider(options);
        this.jdbcRowConverter = dialect.getRowConverter(rowType);
        this.lookupKeyRowConverter = dialect.getRowConverter(RowType.of(keyTypes));
    }

    /** Keys (nullable) and rows are Flink's internal data of the table's column types, also in subclasses. */
    @Override
    public TypeInference getTypeInference(DataTypeFactory typeFactory) {
        return TypeInference.newBuilder()
                .typedArguments(Arrays.stream(keyTypes).map(type -> internal(type.copy(true)))
                        .collect(Collectors.toList()))
                .outputTypeStrategy(TypeStrategies.explicit(internal(rowType)))
                .build();
    }

    private static DataType internal(LogicalType type) {
        return TypeConversions.fromLogicalToDataType(type).bridgedTo(LogicalTypeUtils.toInternalConversionClass(type));
    }

    @Override
    public void open(FunctionContext context) throws Exception {
        statement = FieldNamedPreparedStatement.prepareStatement(
                connectionProvider.getOrEstablishConnection(), query, keyNames);
    }

    public void eval(Object... keys) {
        try {
            statement.clearParameters();
            lookupKeyRowConverter.toExternal(GenericRowData.of(keys), statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    collect(jdbcRowConverter.toInternal(resultSet));
                }
            }
        } catch (SQLException e) {
            // The first SQLException fails the lookup with no retry or reconnect. Unlike this
            // stub, flink-connector-jdbc's lookup function retries up to lookup.max-retries times
            // and reopens a connection that is no longer valid.
            throw new RuntimeException("Execution of JDBC statement failed.", e);
        }
    }

    /** Closes the statement and the connection and opens both anew. */
    protected void reestablishConnection() throws SQLException, ClassNotFoundException {
        statement.close();
        statement = FieldNamedPreparedStatement.prepareStatement(
                connectionProvider.reestablishConnection(), query, keyNames);
    }

    @Override
    public void close() throws Exception {
        if (statement != null) {
            statement.close();
        }
        connectionProvider.closeConnection();
    }
}
