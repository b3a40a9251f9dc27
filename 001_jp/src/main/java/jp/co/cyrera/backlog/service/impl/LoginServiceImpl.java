/*
 * Authenticates users within a space, either by password or by a private key, and sends password
 * reminder mail. Password login asks Active Directory for users whose auth type says so and
 * otherwise compares a digest of the given password with the stored value. A null result means
 * login failed.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.List;

import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.entity.AuthType;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.ActiveDirectoryService;
import jp.co.cyrera.backlog.service.LoginService;
import jp.co.cyrera.backlog.service.SendMailService;
import jp.co.cyrera.backlog.util.DigestUtil;

import org.apache.commons.collections.CollectionUtils;

public class LoginServiceImpl extends BaseService implements LoginService {

    private UserDao userDao;
    private SendMailService sendMailService;
    private ActiveDirectoryService activeDirectoryService;

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setSendMailService(SendMailService sendMailService) {
        this.sendMailService = sendMailService;
    }

    public void setActiveDirectoryService(ActiveDirectoryService activeDirectoryService) {
        this.activeDirectoryService = activeDirectoryService;
    }

    /**
     * Returns null when no user with this id exists in the space or the credential check fails;
     * for Active Directory users the stored authValue, not the typed user id, is passed to the
     * directory.
     */
    @Override
    public User login(Space space, String userId, String password) {

        User user = userDao.findByUserId(space.getId(), userId);

        if (user == null) {
            return null;
        }

        if (AuthType.ACTIVE_DIRECTORY.getValue().equals(user.getAuthType())) {
            return activeDirectoryService.login(user.getAuthValue(), password) ? user : null;
        }

        return user.getPassword().equals(DigestUtil.stringToDigest(password)) ? user : null;
    }

    /**
     * Sends one reminder mail for each matched user; with no match nothing is sent.
     */
    @Override
    public void passwordReminder(Space space, String userIdOrMailAddress) {
        List<User> users = getPasswordRemindUser(space, userIdOrMailAddress);

        for (User user : users) {
            sendMailService.sendPasswordReminderMail(user);
        }
    }

    /**
     * After the key lookup the user is reloaded through getUserByUserId by its numeric id, and
     * that reloaded object is what the caller receives.
     */
    @Override
    public User loginByPrivateKey(Space space, String key) {

        User user = userDao.findByPrivateKey(space.getId(), key);

        if (user == null) {
            return null;
        }

        return userDao.getUserByUserId(user.getId());
    }

    /**
     * Search password remind user.<br>
     * 
     * @param space
     * @param userIdOrMailAddress
     * @return user list
     */
    private final List<User> getPasswordRemindUser(Space space, String userIdOrMailAddress) {
        // The same input is passed as both the user id and the mail address, so either kind of
        // value can match.
        List<User> users = userDao.findByUserIdOrMailAddress(space.getId(), userIdOrMailAddress, userIdOrMailAddress);
        if (CollectionUtils.isEmpty(users)) {
            log.info("err.password.remainder.invalid.id : space=" + space.getId() + " userId " + userIdOrMailAddress);
        }
        return users;
    }

}
