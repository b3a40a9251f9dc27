/*
 * Handles JDBC chores: closing that tolerates null, loading and registering a driver from a jar at
 * run time, and reading host and port out of a connection URL. Close and loading failures are
 * rethrown as the unchecked PeaPatchException.
 */
package jp.co.cyrera.peapatch.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import jp.co.cyrera.peapatch.exception.PeaPatchException;

public class DBUtils {

    /**
     * A null statement is ignored, and a SQLException from close is rethrown unchecked.
     */
    public static void close(Statement stat) {
        if (stat == null) {
            return;
        }
        try {
            stat.close();
        } catch (SQLException e) {
            throw new PeaPatchException(e);
        }
    }

    public static void close(Connection con) {
        if (con == null) {
            return;
        }
        try {
            con.close();
        } catch (SQLException e) {
            throw new PeaPatchException(e);
        }
    }

    public static Driver createDriver(ClassLoader pLoader, String jarPath, String driverName) {
        Driver driver = null;
        try {
            // The jar is read through a new class loader whose parent is pLoader. jarPath must
            // therefore be a URL string, such as a file: URL, and the driver class needs a public
            // no-arg constructor.
            URLClassLoader loader = new URLClassLoader(new URL[] { new URL(jarPath) }, pLoader);
            Class<?> clazz = loader.loadClass(driverName);
            driver = (Driver) clazz.newInstance();
            // Registering with DriverManager lets later getConnection calls find a driver that the
            // application class path does not contain.
            DriverManager.registerDriver(driver);
        } catch (Exception e) {
            throw new PeaPatchException(e);
        }

        return driver;
    }

    public static Map<String, String> parseUrl(String url) {
        Map<String, String> ret = new HashMap<>();
        StringTokenizer tokenizer = new StringTokenizer(url.substring(url.indexOf("//")+2), ":");
        ret.put("database_host", tokenizer.nextToken());
        String dbport = tokenizer.nextToken();
        // The port is cut at the first "/", so the URL must have a path after the port or
        // substring throws.
        ret.put("database_port", dbport.substring(0, dbport.indexOf("/")));
        return ret;
    }

}
