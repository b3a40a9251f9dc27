/*
 * getNow runs SELECT CURRENT_TIMESTAMP, so the time comes from the database server's clock rather
 * than the JVM's.
 */
package jp.co.cyrera.backlog.dao;

import java.sql.Timestamp;

import jp.co.cyrera.backlog.entity.User;

public interface CommonDao {
    final Class<?> BEAN = User.class;

    final static String getNow_SQL = "SELECT CURRENT_TIMESTAMP";

    /**
     * システムの現在の時刻を取得します。
     *
     * @return Timestamp形式の現在時刻
     */
    Timestamp getNow();

}
