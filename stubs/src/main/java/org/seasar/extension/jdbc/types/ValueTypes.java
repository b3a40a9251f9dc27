// Stand-in for Seasar2's ValueTypes (not served by any registry): the JVM-wide registry of
// ValueTypes by Java class, with default JDBC mappings for classes nobody registered.
package org.seasar.extension.jdbc.types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seasar.extension.jdbc.ValueType;

public final class ValueTypes {

	private static final Map<Class<?>, ValueType> TYPES = new ConcurrentHashMap<Class<?>, ValueType>();

	private ValueTypes() {
	}

	public static void registerValueType(Class<?> clazz, ValueType valueType) {
		TYPES.put(clazz, valueType);
	}

	/** The registered type for the class, else the default mapping for it (null means OBJECT). */
	public static ValueType getValueType(Class<?> clazz) {
		if (clazz == null) {
			return OBJECT;
		}
		// a subclass (GregorianCalendar) takes its nearest registered superclass's type, except that
		// java.sql.Date stays a DATE unless registered itself
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			if (c != clazz && clazz == java.sql.Date.class) {
				break;
			}
			ValueType vt = TYPES.get(c);
			if (vt != null) {
				return vt;
			}
		}
		return new DefaultType(wrapper(clazz));
	}

	private static Class<?> wrapper(Class<?> c) {
		if (!c.isPrimitive()) {
			return c;
		}
		if (c == int.class) return Integer.class;
		if (c == long.class) return Long.class;
		if (c == boolean.class) return Boolean.class;
		if (c == short.class) return Short.class;
		if (c == byte.class) return Byte.class;
		if (c == double.class) return Double.class;
		if (c == float.class) return Float.class;
		if (c == char.class) return Character.class;
		return c;
	}

	public static final ValueType OBJECT = new DefaultType(Object.class);

	/** getObject/setObject, converted to and from the Java class. */
	private static class DefaultType implements ValueType {

		private final Class<?> type;

		DefaultType(Class<?> type) {
			this.type = type;
		}

		public Object getValue(ResultSet rs, int index) throws SQLException {
			return convert(rs.getObject(index));
		}

		public Object getValue(ResultSet rs, String columnName) throws SQLException {
			return convert(rs.getObject(columnName));
		}

		public void bindValue(PreparedStatement ps, int index, Object value) throws SQLException {
			if ((value instanceof Boolean || (value == null && type == Boolean.class))
					&& "PostgreSQL".equals(ps.getConnection().getMetaData().getDatabaseProductName())) {
				// untyped '1'/'0' (or NULL): PostgreSQL reads it as the column's type, a BOOLEAN or a SMALLINT flag
				if (value == null) {
					ps.setNull(index, Types.OTHER);
				} else {
					ps.setObject(index, ((Boolean) value) ? "1" : "0", Types.OTHER);
				}
			} else if (value == null) {
				ps.setNull(index, sqlType());
			} else if (value instanceof Calendar) {
				ps.setTimestamp(index, new Timestamp(((Calendar) value).getTimeInMillis()));
			} else if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
					&& !(value instanceof Time) && !(value instanceof Timestamp)) {
				ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
			} else if (value instanceof Character) {
				ps.setString(index, value.toString());
			} else if (value instanceof Enum) {
				ps.setString(index, ((Enum<?>) value).name());
			} else {
				ps.setObject(index, value);
			}
		}

		private int sqlType() {
			if (type == String.class || type == Character.class) return Types.VARCHAR;
			if (type == Integer.class || type == Short.class || type == Byte.class) return Types.INTEGER;
			if (type == Long.class || type == BigInteger.class) return Types.BIGINT;
			if (type == Boolean.class) return Types.BOOLEAN;
			if (type == BigDecimal.class) return Types.DECIMAL;
			if (type == Double.class) return Types.DOUBLE;
			if (type == Float.class) return Types.REAL;
			if (type == java.sql.Date.class) return Types.DATE;
			if (type == Time.class) return Types.TIME;
			if (java.util.Date.class.isAssignableFrom(type) || type == Calendar.class) return Types.TIMESTAMP;
			if (type == byte[].class) return Types.BINARY;
			return Types.NULL;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private Object convert(Object v) throws SQLException {
			if (v == null || type == Object.class || type.isInstance(v)) {
				if (v instanceof java.sql.Clob && type != java.sql.Clob.class) {
					java.sql.Clob c = (java.sql.Clob) v;
					return c.getSubString(1, (int) c.length());
				}
				return v;
			}
			if (type == String.class) {
				if (v instanceof java.sql.Clob) {
					java.sql.Clob c = (java.sql.Clob) v;
					return c.getSubString(1, (int) c.length());
				}
				if (v instanceof byte[]) {
					return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
				}
				return v.toString();
			}
			if (Number.class.isAssignableFrom(type)) {
				Number n = v instanceof Number ? (Number) v
						: v instanceof Boolean ? Integer.valueOf(((Boolean) v) ? 1 : 0)
						: new BigDecimal(v.toString().trim());
				if (type == Integer.class) return n.intValue();
				if (type == Long.class) return n.longValue();
				if (type == Short.class) return n.shortValue();
				if (type == Byte.class) return n.byteValue();
				if (type == Double.class) return n.doubleValue();
				if (type == Float.class) return n.floatValue();
				if (type == BigDecimal.class) return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
				if (type == BigInteger.class) return new BigDecimal(n.toString()).toBigInteger();
			}
			if (type == Boolean.class) {
				if (v instanceof Number) return ((Number) v).intValue() != 0;
				String s = v.toString().trim();
				return "1".equals(s) || "true".equalsIgnoreCase(s);
			}
			if (java.util.Date.class.isAssignableFrom(type) || type == Calendar.class) {
				long t;
				if (v instanceof java.util.Date) {
					t = ((java.util.Date) v).getTime();
				} else if (v instanceof java.time.LocalDateTime) {
					t = Timestamp.valueOf((java.time.LocalDateTime) v).getTime();
				} else if (v instanceof java.time.LocalDate) {
					t = java.sql.Date.valueOf((java.time.LocalDate) v).getTime();
				} else if (v instanceof java.time.OffsetDateTime) {
					t = ((java.time.OffsetDateTime) v).toInstant().toEpochMilli();
				} else {
					t = Timestamp.valueOf(v.toString().trim()).getTime();
				}
				if (type == Calendar.class) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(t);
					return cal;
				}
				if (type == java.sql.Date.class) return new java.sql.Date(t);
				if (type == Time.class) return new Time(t);
				if (type == Timestamp.class) return new Timestamp(t);
				return new java.util.Date(t);
			}
			if (type.isEnum()) {
				return Enum.valueOf((Class) type, v.toString());
			}
			if (type == Character.class) {
				String s = v.toString();
				return s.isEmpty() ? null : s.charAt(0);
			}
			return v;
		}
	}
}
