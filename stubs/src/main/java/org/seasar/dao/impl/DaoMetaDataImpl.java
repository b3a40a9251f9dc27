// Stand-in for S2Dao's DAO method resolution and execution (not served by any registry). A method
// of a DAO interface runs, in this order of precedence: the <method>_<dbms>_SQL or <method>_SQL
// constant; the classpath file <dao package folder>/<Dao>_<method>[_<dbms>].sql (also under a
// super-interface's name); an automatic insert/update/delete (prefix insert/create/add,
// update/modify/store, delete/remove with one bean argument); an automatic select of the BEAN
// (or the returned bean) with its relations joined, narrowed by <method>_<dbms>_QUERY or
// <method>_QUERY (a WHERE part, or an ORDER BY after the ARGS conditions), by the <method>_ARGS
// column names (an argument that is null adds no condition), or by the properties of a single
// bean argument; with no argument it selects all rows. <dbms> is "mysql" or "postgre", from the
// connected database. Values bind by the ARGS names, else as arg0.. and by position; a
// DefaultPagerCondition argument pages a List result and receives the total count.
package org.seasar.dao.impl;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ognl.Ognl;
import ognl.OgnlException;

import org.seasar.dao.BeanMetaData;
import org.seasar.dao.DaoMetaData;
import org.seasar.dao.pager.DefaultPagerCondition;
import org.seasar.extension.jdbc.types.ValueTypes;
import org.seasar.framework.exception.SQLRuntimeException;

/**
 * Maps results only to a list, a single bean or a single column value. S2Dao also has handlers for
 * Map rows and for arrays. Here a Map or array return type, or a List of Maps, is read through
 * ValueTypes from the first column, one value per row.
 */
final class DaoMetaDataImpl implements DaoMetaData {

	private static final int SQL = 0, INSERT = 1, UPDATE = 2, DELETE = 3;

	private static final Map<String, Object> EXPRESSIONS = new ConcurrentHashMap<String, Object>();

	private final DaoMetaDataFactoryImpl factory;

	private final Class<?> daoInterface;

	private final Class<?> beanClass;

	private final Map<Method, Command> commands = new ConcurrentHashMap<Method, Command>();

	DaoMetaDataImpl(DaoMetaDataFactoryImpl factory, Class<?> daoInterface) {
		this.factory = factory;
		this.daoInterface = daoInterface;
		try {
			this.beanClass = (Class<?>) daoInterface.getField("BEAN").get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(daoInterface.getName() + " declares no BEAN", e);
		}
	}

	public BeanMetaData getBeanMetaData() {
		return factory.getBeanMetaData(beanClass);
	}

	/** Runs the DAO method on a connection of the DataSource (which joins the running transaction). */
	Object invoke(Method method, Object[] args) {
		try (Connection con = factory.getConnection()) {
			Command command = commands.get(method);
			if (command == null) {
				command = resolve(con, method);
				commands.put(method, command);
			}
			return command.run(con, args == null ? new Object[0] : args);
		} catch (SQLException e) {
			throw new SQLRuntimeException(e);
		}
	}

	private final class Command {
		Method method;
		int kind = SQL;
		SqlTemplate template;
		String[] argNames;
		Class<?> resultType;
		BeanMetaDataImpl resultMeta;

		Object run(Connection con, final Object[] args) throws SQLException {
			if (kind != SQL) {
				Object bean = args[0];
				BeanMetaDataImpl meta = factory.getBeanMetaData(beanClass.isInstance(bean) ? beanClass : bean.getClass());
				int rows = kind == INSERT ? meta.insert(con, bean) : kind == UPDATE ? meta.update(con, bean) : meta.delete(con, bean);
				return updateResult(rows);
			}
			final Map<String, Object> names = new HashMap<String, Object>();
			for (int i = 0; i < args.length; i++) {
				names.put("arg" + i, args[i]);
				if (argNames != null && i < argNames.length) {
					names.put(argNames[i], args[i]);
				}
			}
			final Object root = argNames == null && args.length == 1 && args[0] != null && isBean(args[0].getClass()) ? args[0] : names;
			List<Object> params = new ArrayList<Object>();
			String sql = template.render(new SqlTemplate.Values() {
				int position;

				public Object eval(String expression) {
					if (root == names && expression.matches("[A-Za-z_$][\\w$]*") && !names.containsKey(expression)) {
						return args.length == 1 ? args[0] : next();
					}
					try {
						Object tree = EXPRESSIONS.get(expression);
						if (tree == null) {
							tree = Ognl.parseExpression(expression);
							EXPRESSIONS.put(expression, tree);
						}
						return Ognl.getValue(tree, root);
					} catch (OgnlException e) {
						throw new IllegalStateException("cannot evaluate /*" + expression + "*/ in " + template, e);
					}
				}

				public Object next() {
					if (position >= args.length) {
						throw new IllegalStateException("more bind variables than arguments in " + template);
					}
					return args[position++];
				}
			}, params);
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				for (int i = 0; i < params.size(); i++) {
					Object value = params.get(i);
					ValueTypes.getValueType(value == null ? null : value.getClass()).bindValue(ps, i + 1, value);
				}
				if (!sql.trim().replaceFirst("^[(\\s]+", "").toLowerCase().matches("(?s)(select|with)\\b.*")) {
					return updateResult(ps.executeUpdate());
				}
				try (ResultSet rs = ps.executeQuery()) {
					return read(con, rs, args);
				}
			}
		}

		private Object read(Connection con, ResultSet rs, Object[] args) throws SQLException {
			Class<?> returnType = method.getReturnType();
			if (Collection.class.isAssignableFrom(returnType)) {
				DefaultPagerCondition pager = null;
				for (Object arg : args) {
					if (arg instanceof DefaultPagerCondition) {
						pager = (DefaultPagerCondition) arg;
						break;
					}
				}
				boolean paged = pager != null && pager.getLimit() > 0;
				int offset = paged ? pager.getOffset() : 0;
				int limit = paged ? pager.getLimit() : Integer.MAX_VALUE;
				List<Object> list = new ArrayList<Object>();
				BeanMetaDataImpl.RowMapper mapper = isBean(resultType) ? resultMeta.mapper(rs, con) : null;
				int total = 0;
				while (rs.next()) {
					if (total >= offset && total - offset < limit) {
						list.add(mapper != null ? mapper.map(rs) : ValueTypes.getValueType(resultType).getValue(rs, 1));
					}
					total++;
				}
				if (pager != null) {
					pager.setCount(total);
				}
				return list;
			}
			if (!rs.next()) {
				return returnType.isPrimitive() ? Array.get(Array.newInstance(returnType, 1), 0) : null;
			}
			if (isBean(resultType)) {
				return resultMeta.mapper(rs, con).map(rs);
			}
			Object value = ValueTypes.getValueType(returnType).getValue(rs, 1);
			return value == null && returnType.isPrimitive() ? Array.get(Array.newInstance(returnType, 1), 0) : value;
		}

		private Object updateResult(int rows) {
			Class<?> t = method.getReturnType();
			if (t == int.class || t == Integer.class) {
				return rows;
			}
			if (t == long.class || t == Long.class) {
				return (long) rows;
			}
			if (t == boolean.class || t == Boolean.class) {
				return rows > 0;
			}
			return null;
		}
	}

	private Command resolve(Connection con, Method method) throws SQLException {
		Command c = new Command();
		c.method = method;
		String name = method.getName();
		String dbms = factory.getDbms(con);
		String args = BeanMetaDataImpl.constant(daoInterface, name + "_ARGS");
		c.argNames = args == null || args.trim().length() == 0 ? null : args.trim().split("[\\s,]+");
		Type type = method.getGenericReturnType();
		Class<?> returnType = method.getReturnType();
		c.resultType = returnType;
		if (Collection.class.isAssignableFrom(returnType)) {
			Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : null;
			c.resultType = element instanceof Class ? (Class<?>) element : beanClass;
		}
		if (isBean(c.resultType) && (c.resultType.isInterface() || Modifier.isAbstract(c.resultType.getModifiers()))) {
			c.resultType = beanClass;
		}
		if (isBean(c.resultType)) {
			c.resultMeta = factory.getBeanMetaData(c.resultType);
		}
		String sql = constant(name, "_SQL", dbms);
		if (sql == null) {
			sql = sqlFile(name, dbms);
		}
		if (sql == null && BeanMetaDataImpl.hasField(daoInterface, name + "_SQL_FILE")) {
			throw new IllegalStateException("SQL file of " + daoInterface.getName() + "#" + name + " not found");
		}
		Class<?>[] types = method.getParameterTypes();
		if (sql == null && types.length == 1 && isBean(types[0])) {
			c.kind = name.matches("(insert|create|add).*") ? INSERT : name.matches("(update|modify|store).*") ? UPDATE
					: name.matches("(delete|remove).*") ? DELETE : SQL;
			if (c.kind != SQL) {
				return c;
			}
		}
		if (sql == null) {
			sql = autoSelect(con, c, name, dbms, types);
		}
		c.template = new SqlTemplate(sql);
		return c;
	}

	private String constant(String name, String suffix, String dbms) {
		String value = dbms.length() > 0 ? BeanMetaDataImpl.constant(daoInterface, name + "_" + dbms + suffix) : null;
		return value != null ? value : BeanMetaDataImpl.constant(daoInterface, name + suffix);
	}

	private String autoSelect(Connection con, Command c, String name, String dbms, Class<?>[] types) throws SQLException {
		if (c.resultMeta == null) {
			throw new IllegalStateException("no SQL for " + daoInterface.getName() + "#" + name);
		}
		BeanMetaDataImpl meta = c.resultMeta;
		StringBuilder sql = new StringBuilder(meta.selectSql(con));
		String query = constant(name, "_QUERY", dbms);
		String orderBy = "";
		if (query != null) {
			query = query.trim();
			if (!query.regionMatches(true, 0, "ORDER BY", 0, 8)) {
				return sql.append(" WHERE ").append(query).toString();
			}
			orderBy = " " + query;
		}
		if (c.argNames != null) {
			int length = sql.length();
			sql.append(" /*BEGIN*/WHERE ");
			for (String arg : c.argNames) {
				appendCondition(con, meta, sql, arg, arg);
			}
			if (sql.length() == length + " /*BEGIN*/WHERE ".length()) {
				// no ARGS name is a column: the method needs SQL of its own (a .sql file)
				throw new IllegalStateException("no SQL for " + daoInterface.getName() + "#" + name);
			}
			sql.append("/*END*/");
		} else if (types.length == 1 && isBean(types[0])) {
			sql.append(" /*BEGIN*/WHERE ");
			try {
				for (PropertyDescriptor pd : Introspector.getBeanInfo(types[0]).getPropertyDescriptors()) {
					if (pd.getReadMethod() != null && !pd.getPropertyType().isPrimitive()) {
						appendCondition(con, meta, sql, pd.getName(), pd.getName());
					}
				}
			} catch (java.beans.IntrospectionException e) {
				throw new IllegalStateException(e);
			}
			sql.append("/*END*/");
		} else if (types.length > 0) {
			throw new IllegalStateException("no SQL for " + daoInterface.getName() + "#" + name);
		}
		return sql.append(orderBy).toString();
	}

	private static void appendCondition(Connection con, BeanMetaDataImpl meta, StringBuilder sql, String column,
			String expression) throws SQLException {
		String col = meta.findColumn(con, column);
		if (col != null) {
			sql.append("/*IF ").append(expression).append(" != null*/AND ").append(meta.getTableName()).append('.')
					.append(col).append(" = /*").append(expression).append("*/ /*END*/");
		}
	}

	/** The .sql file for the method, under the DAO's name or a super-interface's, dialect variant first. */
	private String sqlFile(String name, String dbms) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = daoInterface.getClassLoader();
		}
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		interfaces.add(daoInterface);
		for (int i = 0; i < interfaces.size(); i++) {
			Class<?> c = new ArrayList<Class<?>>(interfaces).get(i);
			for (Class<?> s : c.getInterfaces()) {
				interfaces.add(s);
			}
		}
		for (Class<?> c : interfaces) {
			String base = c.getName().replace('.', '/') + "_" + name;
			for (String path : new String[] { base + "_" + dbms + ".sql", base + ".sql" }) {
				if (path.endsWith("_.sql")) {
					continue;
				}
				try (InputStream in = loader.getResourceAsStream(path)) {
					if (in != null) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						in.transferTo(out);
						return new String(out.toByteArray(), StandardCharsets.UTF_8).trim().replaceFirst(";$", "");
					}
				} catch (IOException e) {
					throw new IllegalStateException(path, e);
				}
			}
		}
		return null;
	}

	static boolean isBean(Class<?> c) {
		return !(c.isPrimitive() || c.isArray() || c.isEnum() || c == String.class || c == Object.class
				|| c == Boolean.class || c == Character.class || Number.class.isAssignableFrom(c)
				|| java.util.Date.class.isAssignableFrom(c) || Calendar.class.isAssignableFrom(c)
				|| Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c));
	}
}
