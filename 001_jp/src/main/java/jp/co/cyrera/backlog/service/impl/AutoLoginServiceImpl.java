/*
 * Keeps auto-login records, each mapping a given id to a user's space id and user id, and turns
 * such an id back into a User through the user DAO. Records are removed by id, by user, by user
 * except one id, or by age. The DAOs are injected through setters and must be set before any call.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.Calendar;

import jp.co.cyrera.backlog.dao.AutoLoginUserDao;
import jp.co.cyrera.backlog.dao.CommonDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.entity.AutoLoginUser;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AutoLoginService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoLoginServiceImpl implements AutoLoginService {
    private static final Log LOG = LogFactory.getLog(AutoLoginServiceImpl.class);

    private AutoLoginUserDao autoLoginDao;
    private UserDao userDao;
    private CommonDao commonDao;

    public void setAutoLoginDao(AutoLoginUserDao autoLoginDao) {
        this.autoLoginDao = autoLoginDao;
    }
    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }
    public void setCommonDao(CommonDao commonDao) {
        this.commonDao = commonDao;
    }

    /**
     * Returns null when no record exists for the id; otherwise the user is loaded by the stored
     * space id and user id.
     */
    public User getAutoLoginUser(String id) {
        AutoLoginUser autoLoginUser = autoLoginDao.findById(id);
        if (autoLoginUser != null) {
            return userDao.getUser(autoLoginUser.getSpaceId(), autoLoginUser.getUserId());
        } else {
            return null;
        }
    }

    public void addAutoLoginUser(String id, User user) {
        AutoLoginUser autoLoginUser = new AutoLoginUser();
        autoLoginUser.setId(id);
        autoLoginUser.setSpaceId(user.getSpaceId());
        autoLoginUser.setUserId(user.getId());

        autoLoginDao.insert(autoLoginUser);
    }

    public void removeAutoLoginUser(User user) {
        autoLoginDao.deleteByUserId(user.getId());
    }

    /**
     * The lookup comes first, so an unknown id deletes nothing instead of handing null to delete.
     */
    public void removeAutoLoginUserById(String id) {
        AutoLoginUser autoLoginUser = autoLoginDao.findById(id);
        if (autoLoginUser != null) {
            autoLoginDao.delete(autoLoginUser);
        }
    }

    /**
     * A null id removes every record of the user; otherwise all records of the user except the one
     * with this id are removed.
     */
    public void removeAutoLoginUserExceptId(User user, String id) {
        if (id == null) {
            autoLoginDao.deleteByUserId(user.getId());
        } else {
            autoLoginDao.deleteByUserIdExceptId(user.getId(), id);
        }
    }

    /**
     * The cutoff is 30 days before the time returned by commonDao rather than the local clock, and
     * it is passed to deleteByAuthLimit.
     */
    public void cleanupExpired() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(commonDao.getNow());
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        autoLoginDao.deleteByAuthLimit(calendar.getTime());
        LOG.debug("期限切れの自動ログイン情報を削除しました (expire=" + calendar.getTime() + ")");
    }
}
