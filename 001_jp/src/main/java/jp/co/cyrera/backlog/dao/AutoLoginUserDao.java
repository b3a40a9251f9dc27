/*
 * Auto-login records: insert, delete, lookup by record id, and bulk removal by user, by user
 * except one record, or by a limit date.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;

import jp.co.cyrera.backlog.entity.AutoLoginUser;

public interface AutoLoginUserDao {

    final Class<?> BEAN = AutoLoginUser.class;
    final String findById_ARGS = "id";
    /**
     * Also requires the joined user alias u to have disabled = 0, so no record of a disabled user
     * is found.
     */
    final String findById_QUERY = " autologin_user.id=/*id*/ AND u.disabled = 0";
    final String deleteByUserId_ARGS = "userId";
    final String deleteByUserIdExceptId_ARGS = "userId, id";
    final String deleteByAuthLimit_ARGS = "limitDate";

    public void insert(AutoLoginUser autoLoginUser);

    public void delete(AutoLoginUser autoLoginUser);

    public AutoLoginUser findById(String id);

    public void deleteByUserId(Integer userId);

    public void deleteByUserIdExceptId(Integer userId, String id);

    public void deleteByAuthLimit(Date limitDate);
}
