/*
 * Stores reminders, reads one by a string key, and deletes them in bulk by date or by user.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;

import jp.co.cyrera.backlog.entity.Reminder;

public interface ReminderDao {

    public static final Class<?> BEAN = Reminder.class;

    /**
     * The String key binds under the upper-case name ID.
     */
    public static final String findByPk_ARGS = "ID";

    /**
     * The Date argument binds as "date" for the bulk delete.
     */
    public static final String deleteByTimeLimit_ARGS = "date";

    public static final String deleteByUserId_ARGS = "userId";

    void insert(Reminder bean);

    Reminder findByPk(String key);

    void deleteByTimeLimit(Date date);

    void deleteByUserId(Integer userId);

}
