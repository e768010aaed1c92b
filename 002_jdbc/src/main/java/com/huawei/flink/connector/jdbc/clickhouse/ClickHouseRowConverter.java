/*
 * Converts values between the ClickHouse JDBC driver and Flink's internal row data, on top of the
 * JDBC connector's generic row converter. Reading goes through createInternalConverter, which adds
 * handling for strings that arrive as UUID objects and for one-dimensional arrays of int, long,
 * float, double, boolean, short and string elements. Writing goes through createExternalConverter,
 * which turns Flink array fields into Java arrays for PreparedStatement.setObject. Every other
 * type, including arrays of other element types, is left to the parent class.
 */
package com.huawei.flink.connector.jdbc.clickhouse;

import java.sql.Array;
import java.util.UUID;

import org.apache.flink.connector.jdbc.converter.AbstractJdbcRowConverter;
import org.apache.flink.table.data.GenericArrayData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;

/** Runtime converter that responsible to convert between JDBC object and Flink internal object
 * for ClickHouse. */
public class ClickHouseRowConverter extends AbstractJdbcRowConverter {
    private static final long serialVersionUID = 1L;

    @Override
    public String converterName() {
        return "ClickHouse";
    }

    /**
     * The parent class builds the per-field converters from this row type by calling the two
     * factory methods below.
     */
    public ClickHouseRowConverter(RowType rowType) {
        super(rowType);
    }

    @Override
    protected JdbcDeserializationConverter createInternalConverter(LogicalType type) {
        switch (type.getTypeRoot()) {
            case VARCHAR:
                // ClickHouse UUID columns map to STRING, so the driver may return a java.util.UUID
                // instead of a String; it is rendered with toString, and any other value is cast
                // to String, so an object of another type fails with ClassCastException.
                return val -> {
                    if(val instanceof UUID){
                        return StringData.fromString(val.toString());
                    }
                    return StringData.fromString((String) val);
                };
            case ARRAY:
                LogicalType elementType = ((ArrayType)type).getElementType();
                switch (elementType.getTypeRoot()) {
                    case INTEGER:
                        // Each cast requires the driver to return a primitive array matching the
                        // element type, e.g. int[] for INTEGER; a boxed Integer[] would raise
                        // ClassCastException. GenericArrayData wraps the primitive array directly.
                        return val -> new GenericArrayData((int[])((Array) val).getArray());
                    case BIGINT:
                        return val -> new GenericArrayData((long[])((Array) val).getArray());
                    case FLOAT:
                        return val -> new GenericArrayData((float[])((Array) val).getArray());
                    case DOUBLE:
                        return val -> new GenericArrayData((double[])((Array) val).getArray());
                    case BOOLEAN:
                        return val -> new GenericArrayData((boolean[])((Array) val).getArray());
                    case SMALLINT:
                        return val -> new GenericArrayData((short[])((Array) val).getArray());
                    case VARCHAR:
                        return val -> {
                            // Elements are copied one by one into StringData, because Flink's
                            // internal arrays hold StringData rather than java.lang.String; for
                            // the elements a and b the result is a two-element StringData array.
                            final String[] array = (String[]) (((Array) val).getArray());
                            final StringData[] stringData = new StringData[array.length];
                            for (int i = 0; i < array.length; i++) {
                                stringData[i] = StringData.fromString(array[i]);
                            }
                            return new GenericArrayData(stringData);
                        };
                    default:
                        // Arrays of any other element type go to the parent with the full array
                        // type, not the element type.
                        return super.createInternalConverter(type);
                }
        }
        // Reached by every type root other than VARCHAR and ARRAY, because both of those cases
        // return inside the switch.
        return super.createInternalConverter(type);
    }

    /**
     * In the Flink-to-JDBC direction, each returned converter reads field index from the row and
     * binds it to the same parameter index of the statement.
     */
    @Override
    protected JdbcSerializationConverter createExternalConverter(LogicalType type) {
        switch (type.getTypeRoot()) {
            case ARRAY:
                LogicalType elementType = ((ArrayType)type).getElementType();
                switch (elementType.getTypeRoot()) {
                    case INTEGER:
                        // toIntArray and its siblings copy the Flink array into a primitive Java
                        // array, which setObject hands to the driver to bind as a ClickHouse
                        // array.
                        return (val, index, statement) ->
                            statement.setObject(index, val.getArray(index).toIntArray());
                    case BIGINT:
                        return (val, index, statement) ->
                            statement.setObject(index, val.getArray(index).toLongArray());
                    case FLOAT:
                        return (val, index, statement) ->
                            statement.setObject(index, val.getArray(index).toFloatArray());
                    case DOUBLE:
                        return (val, index, statement) ->
                            statement.setObject(index, val.getArray(index).toDoubleArray());
                    case BOOLEAN:
                        return (val, index, statement) ->
                            statement.setObject(index, val.getArray(index).toBooleanArray());
                    case SMALLINT:
                        return (val, index, statement) ->
                            statement.setObject(index, val.getArray(index).toShortArray());
                    case VARCHAR:
                        return (val, index, statement) -> {
                            // Builds a String[] from the StringData elements, so a field holding a
                            // and b is bound as a two-element String array.
                            final String[] array = new String[val.getArray(index).size()];
                                for (int i = 0; i < val.getArray(index).size(); i++) {
                                    array[i] = val.getArray(index).getString(i).toString();
                                }
                            statement.setObject(index, array);
                        };
                    default:
                        return super.createExternalConverter(type);
                }
        }
        return super.createExternalConverter(type);
    }
}
