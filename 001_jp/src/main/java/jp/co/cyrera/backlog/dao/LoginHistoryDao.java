/*
 * Keeps per-user login history and supports trimming it: one query yields a cut-off date within a
 * user's newest entries, another deletes that user's entries updated before a date.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;

import jp.co.cyrera.backlog.entity.LoginHistory;

public interface LoginHistoryDao {

    public static final Class<?> BEAN = LoginHistory.class;

    public void insert(LoginHistory entity);

    public static final String findOldestUpdatedInCountFormNewerByUserId_ARGS = "user_id,count";
    /**
     * count sets how many of the user's newest entries are considered. The result is a single
     * Date, not an entity.
     */
    public Date findOldestUpdatedInCountFormNewerByUserId(Integer userId, int count);

    public static final String deleteOlderThanUpdatedByUserId_ARGS = "user_id,updated";

    /**
     * Returns the number of the user's rows removed whose updated is before the given date.
     */
    public int deleteOlderThanUpdatedByUserId(Integer userId, Date updated);
}
