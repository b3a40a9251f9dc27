/*
 * Maps a database type name to a strategy instance. The instances are built once in the static
 * block, and each is keyed by its own getDataBaseType value.
 */
package jp.co.cyrera.peapatch.database;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyrera.peapatch.database.impl.MySQLStrategy;
import jp.co.cyrera.peapatch.database.impl.PostgreSQLStrategy;

public class DataBaseStrategyFactory {

    // DataBaseStrategyは追加する場合はここに追加する
    private static Map<String, DataBaseStrategy> databases = new HashMap<String, DataBaseStrategy>();
    static {
        databases.put(new MySQLStrategy().getDataBaseType(), new MySQLStrategy());
        databases.put(new PostgreSQLStrategy().getDataBaseType(), new PostgreSQLStrategy());
    }

    /**
     * database名からDataBaseStrategyを作成する
     * @param database String
     * @return DataBaseStrategy
     */
    public static DataBaseStrategy create(String database) {
        // The lookup is exact and case-sensitive, so an unregistered name such as "mysql" yields
        // null.
        return databases.get(database);
    }
}
