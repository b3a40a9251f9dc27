/*
 * Fills a shared settings map with MySQL connection values. Host, port and credentials are
 * defaulted when blank. The schema and migration script names, driver class, protocol strings and
 * the assembled JDBC URL are set every time. It maps vendor error code 1050 to the already-exists
 * result, reports the driver jar as not bundled, and offers a file-name regex for locating that
 * jar.
 */
package jp.co.cyrera.peapatch.database.impl;

import java.sql.SQLException;
import java.util.Map;

import jp.co.cyrera.peapatch.database.DataBaseStrategy;
import jp.co.cyrera.peapatch.util.StringUtils;

public class MySQLStrategy implements DataBaseStrategy {

    @Override
    public String getDataBaseType() {
        return "MySQL";
    }

    @Override
    public int judgeError(SQLException e) {
        // Only the vendor error code is examined, and any other code yields -1.
        switch (e.getErrorCode()) {
        case 1050:
            return ALREADY_EXISTS;
        }
        return -1;
    }

    @Override
    public void setting(Map<Object, Object> context) {
        // MySQLのデフォルト値
        if (StringUtils.isEmpty(context.get("database_host"))) {
            context.put("database_host", "localhost");
        }
        if (StringUtils.isEmpty(context.get("database_port"))) {
            context.put("database_port", "3306");
        }
        if (StringUtils.isEmpty(context.get("databaseUser"))) {
            context.put("databaseUser", "backlog");
        }
        if (StringUtils.isEmpty(context.get("databasePassword"))) {
            context.put("databasePassword", "Backlog@1");
        }
        context.put("sql", "backlog-schema_mysql.sql");
        context.put("migration", "backlog-migration_mysql.sql");
        context.put("databaseDriverClassName", "com.mysql.jdbc.Driver");
        // The jar name is filled only when blank, so a jar name already in the map survives,
        // unlike the driver class name above.
        if (StringUtils.isEmpty(context.get("jdbc_jar"))) {
            context.put("jdbc_jar", "mysql-connector-java-3.1.12.jar");
        }
        context.put("jdbc_protocol", "jdbc:mysql");
        context.put("jdbc_query",
                "/backlog?useUnicode=true&characterEncoding=UTF-8&useServerPrepStmts=false&connectTimeout=3000&socketTimeout=50000&emulateLocators=true&useSSL=false");
        context.put("dbi_protocol", "dbi:mysql");
        context.put("databaseURL", context.get("jdbc_protocol") +
                "://" + context.get("database_host") + ":" + context.get("database_port") +
                context.get("jdbc_query"));
        context.put("solr_data_config_xml_suffix", "mysql");
    }

    @Override
    public String getDriverPattern() {
        return "mysql-connector-java.*\\.jar";
    }

    @Override
    public boolean includeDriver() {
        // 通常mysqlはドライバを含まないので false
        return false;
    }
}
