/*
 * PostgreSQL counterpart of the MySQL settings strategy. It defaults host, port 5432 and
 * credentials when blank, then overwrites the script names, driver class, jar name, protocols and
 * JDBC URL in the settings map. It reports the driver as bundled with the application, and
 * getDriverPattern throws instead of giving a pattern.
 */
package jp.co.cyrera.peapatch.database.impl;

import java.sql.SQLException;
import java.util.Map;

import jp.co.cyrera.peapatch.database.DataBaseStrategy;
import jp.co.cyrera.peapatch.util.StringUtils;

public class PostgreSQLStrategy implements DataBaseStrategy {

    @Override
    public String getDataBaseType() {
        return "PostgreSQL";
    }

    @Override
    public int judgeError(SQLException e) {
        // Errors are classified by message text rather than by code: a message containing "already
        // exists" maps to ALREADY_EXISTS, and anything else maps to -1.
        if (-1 < e.getMessage().indexOf("already exists")) {
            return ALREADY_EXISTS;
        }
        return -1;
    }

    @Override
    public void setting(Map<Object, Object> context) {
        if (StringUtils.isEmpty(context.get("database_host"))) {
            context.put("database_host", "localhost");
        }
        if (StringUtils.isEmpty(context.get("database_port"))) {
            context.put("database_port", "5432");
        }
        if (StringUtils.isEmpty(context.get("databaseUser"))) {
            context.put("databaseUser", "backlog");
        }
        if (StringUtils.isEmpty(context.get("databasePassword"))) {
            context.put("databasePassword", "Backlog@1");
        }
        context.put("sql", "backlog-schema_postgresql.sql");
        context.put("migration", "backlog-migration_postgresql.sql");
        context.put("databaseDriverClassName", "org.postgresql.Driver");
        // Unlike the MySQL variant, the jar name is overwritten even when the map already holds
        // one.
        context.put("jdbc_jar", "postgresql-42.7.4.jar");
        context.put("jdbc_protocol", "jdbc:postgresql");
        context.put("jdbc_query", "/backlog");
        context.put("dbi_protocol", "dbi:Pg");
        context.put("databaseURL", context.get("jdbc_protocol") + "://"
                + context.get("database_host") + ":"
                + context.get("database_port") + context.get("jdbc_query"));
        context.put("solr_data_config_xml_suffix", "postgres");
    }

    @Override
    public String getDriverPattern() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean includeDriver() {
        // PostgreSQLはアプリケーションにdriverを含むので true
        return true;
    }
}
