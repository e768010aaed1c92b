/*
 * Maps a column's ClickHouse type name, as reported by JDBC result set metadata, to a Flink
 * DataType. It uses the type's family name plus the column's precision and scale, and throws
 * UnsupportedOperationException for any family not listed.
 */
package com.huawei.flink.connector.jdbc.clickhouse;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.flink.connector.jdbc.dialect.JdbcDialectTypeMapper;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.types.DataType;

public class ClickHouseTypeMapper implements JdbcDialectTypeMapper {
    private static final String CK_FLOAT32 = "Float32";
    private static final String CK_FLOAT64 = "Float64";
    private static final String CK_BOOL = "Bool";

    private static final String CK_INT8 = "Int8";
    private static final String CK_INT16 = "Int16";
    private static final String CK_INT32 = "Int32";
    private static final String CK_INT64 = "Int64";

    private static final String CK_UINT8 = "UInt8";
    private static final String CK_UINT16 = "UInt16";
    private static final String CK_UINT32 = "UInt32";
    private static final String CK_UINT64 = "UInt64";

    private static final String CK_STRING = "String";
    private static final String CK_UUID = "UUID";

    private static final String CK_FIXEDSTRING = "FixedString";
    private static final String CK_ENUM = "Enum";
    private static final String CK_TUPLE = "Tuple";

    private static final String CK_DATETIME = "DateTime";
    private static final String CK_DATETIME64 = "DateTime64";
    private static final String CK_DATE = "Date";
    private static final String CK_DATE32 = "Date32";
    private static final String CK_DECIMAL = "Decimal";

    @Override
    public DataType mapping(ObjectPath tablePath, ResultSetMetaData metadata, int colIndex)
            throws SQLException {
        // Matching below is on the type's family name: parameters and an Enum's width are cut off,
        // so "Decimal(10, 2)" matches Decimal and "Enum8('a' = 1)" matches Enum.
        String ckType = metadata.getColumnTypeName(colIndex).replaceFirst("\\d*\\(.*", "");
        int precision = metadata.getPrecision(colIndex);
        int scale = metadata.getScale(colIndex);

        // More stripping examples: DateTime64(3) becomes DateTime because the digits before the
        // parenthesis go too, FixedString(16) becomes FixedString, Int32 has no parenthesis and
        // stays as is, and a wrapped type such as Nullable(Int32) becomes Nullable and reaches the
        // default case.
        switch (ckType) {
            case CK_INT8:
            case CK_INT16:
            case CK_INT32:
                return DataTypes.INT();
            // Int64 and the unsigned types up to UInt32 go to BIGINT; UInt32 reaches 4294967295,
            // which is beyond Java's int range.
            case CK_INT64:
            case CK_UINT8:
            case CK_UINT16:
            case CK_UINT32:
                return DataTypes.BIGINT();
            case CK_BOOL:
                return DataTypes.BOOLEAN();
            // UInt64 can exceed Long.MAX_VALUE, so it is widened to DECIMAL with the precision and
            // scale the driver reports for the column.
            case CK_UINT64:
            case CK_DECIMAL:
                return DataTypes.DECIMAL(precision, scale);
            case CK_FLOAT32:
                return DataTypes.FLOAT();
            case CK_FLOAT64:
                return DataTypes.DOUBLE();
            // All these families are read as text; the row converter renders a UUID object as its
            // string form.
            case CK_STRING:
            case CK_ENUM:
            case CK_FIXEDSTRING:
            case CK_TUPLE:
            case CK_UUID:
                return DataTypes.STRING();
            case CK_DATE:
            case CK_DATE32:
                return DataTypes.DATE();
            // The fractional digits of a timestamp are its scale in the column metadata.
            case CK_DATETIME:
            case CK_DATETIME64:
                return DataTypes.TIMESTAMP(scale);
            // Any other family, e.g. Array or Nullable after stripping, ends here.
            default:
                throw new UnsupportedOperationException(
                        String.format("Doesn't support ClickHouse type '%s' yet", ckType));
        }
    }
}
