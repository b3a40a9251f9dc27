// Stand-in for Seasar2's DriverManagerUtil (not served by any registry): deregistering the JDBC
// drivers at web app shutdown so their classes can be unloaded.
package org.seasar.framework.util;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;

import org.seasar.framework.exception.SQLRuntimeException;

public final class DriverManagerUtil {

	private DriverManagerUtil() {
	}

	/** Deregisters every driver DriverManager shows to the caller's class loader. */
	public static void deregisterAllDrivers() {
		for (Driver driver : Collections.list(DriverManager.getDrivers())) {
			try {
				DriverManager.deregisterDriver(driver);
			} catch (SQLException e) {
				throw new SQLRuntimeException(e);
			}
		}
	}
}
