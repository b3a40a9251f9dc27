/*
 * Declares a single operation that inserts a User record.
 */
package jp.co.cyrera.backlog.service.common;

import jp.co.cyrera.backlog.entity.User;

public interface CommonUserService {

    public void insert(User user);
}
