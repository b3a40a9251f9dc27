// Stand-in for S2Dao's DaoMetaDataFactoryImpl (not served by any registry): builds and caches the
// metadata of each DAO interface and bean over the injected DataSource. Given a proxy class, the
// DAO interface is the one among its interfaces that declares BEAN.
package org.seasar.dao.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.seasar.dao.DaoMetaData;
import org.seasar.dao.DaoMetaDataFactory;

public class DaoMetaDataFactoryImpl implements DaoMetaDataFactory {

	private DataSource dataSource;

	private final Map<Class<?>, DaoMetaDataImpl> daos = new ConcurrentHashMap<Class<?>, DaoMetaDataImpl>();

	private final Map<Class<?>, BeanMetaDataImpl> beans = new ConcurrentHashMap<Class<?>, BeanMetaDataImpl>();

	private volatile String dbms;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DaoMetaData getDaoMetaData(Class<?> daoClass) {
		Class<?> dao = daoClass;
		if (!dao.isInterface()) {
			for (Class<?> i : daoClass.getInterfaces()) {
				if (BeanMetaDataImpl.hasField(i, "BEAN")) {
					dao = i;
					break;
				}
			}
		}
		DaoMetaDataImpl meta = daos.get(dao);
		if (meta == null) {
			meta = new DaoMetaDataImpl(this, dao);
			daos.put(dao, meta);
		}
		return meta;
	}

	BeanMetaDataImpl getBeanMetaData(Class<?> beanClass) {
		BeanMetaDataImpl meta = beans.get(beanClass);
		if (meta == null) {
			meta = new BeanMetaDataImpl(this, beanClass);
			beans.put(beanClass, meta);
		}
		return meta;
	}

	Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	/** "mysql" (MySQL, MariaDB), "postgre" (PostgreSQL) or "" for the connected database. */
	String getDbms(Connection con) throws SQLException {
		if (dbms == null) {
			String product = con.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
			dbms = product.contains("postgres") ? "postgre" : product.contains("mysql") || product.contains("mariadb") ? "mysql" : "";
		}
		return dbms;
	}

	/** Runs a DAO method (for S2DaoInterceptor, outside this package). */
	public static Object invoke(DaoMetaData meta, java.lang.reflect.Method method, Object[] args) {
		return ((DaoMetaDataImpl) meta).invoke(method, args);
	}
}
