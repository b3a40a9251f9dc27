/*
 * Declares reminder storage: insert for a login user with a String key, lookup by a String id, and
 * deletion of every reminder for one boxed user id.
 */
package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.entity.Reminder;
import jp.co.cyrera.backlog.entity.User;

public interface ReminderService {
    void insert(User loginUser, String key);

    Reminder findById(String id);

    void deleteByUserId(Integer userId);
}
