package jp.co.cyrera.peapatch.database;

import java.sql.SQLException;
import java.util.Map;

public interface DataBaseStrategy {

    /**
     * Returned by judgeError when the failure means the object already exists; the shown
     * implementations return -1 otherwise.
     */
    static final int ALREADY_EXISTS = 1;

    public String getDataBaseType();

    public int judgeError(SQLException e);

    public void setting(Map<Object,Object> context);

    /**
     * @return jdbc driver jar を含むフラグ
     */
    public boolean includeDriver();

    /**
     * @return jdbc driver jar のファイル名パターン
     */
    public String getDriverPattern();
}
