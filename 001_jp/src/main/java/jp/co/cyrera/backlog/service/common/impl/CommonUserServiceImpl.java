/*
 * Creates a new user together with its companion records. It saves the user row first, then an
 * original-data snapshot, a mail record and a settings record, each keyed by the user's id. All
 * four DAOs are injected through setters and must be set before insert is called.
 */
package jp.co.cyrera.backlog.service.common.impl;

import jp.co.cyrera.backlog.dao.MailDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.dao.UserOriginalDataDao;
import jp.co.cyrera.backlog.dao.UserSettingDao;
import jp.co.cyrera.backlog.entity.AuthType;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserOriginalData;
import jp.co.cyrera.backlog.entity.UserSetting;
import jp.co.cyrera.backlog.service.common.CommonUserService;
import jp.co.cyrera.backlog.webwork.util.MailUtil;

public class CommonUserServiceImpl implements CommonUserService {
    private UserDao userDao;
    private MailDao mailDao;
    private UserSettingDao userSettingDao;
    private UserOriginalDataDao userOriginalDataDao;

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setMailDao(MailDao mailDao) {
        this.mailDao = mailDao;
    }

    public void setUserSettingDao(UserSettingDao userSettingDao) {
        this.userSettingDao = userSettingDao;
    }

    public void setUserOriginalDataDao(UserOriginalDataDao userOriginalDataDao) {
        this.userOriginalDataDao = userOriginalDataDao;
    }

    @Override
    public void insert(User user) {
        // Any disabled value on the incoming user is overwritten, so a new user always starts as
        // available. AuthType falls back to BACKLOG only when the caller left it null.
        user.setDisabled(User.AVAILABLE);
        if (user.getAuthType() == null) {
            user.setAuthType(AuthType.BACKLOG.getValue());
        }
        // The three records that follow copy user.getId() after this call, so the user row must be
        // written before any of them.
        userDao.insert(user);

        // Keeps a separate copy of the mail address, name and icon exactly as they were at
        // creation.
        final UserOriginalData userOriginalData = new UserOriginalData();
        userOriginalData.setUserId(user.getId());
        userOriginalData.setMailAddress(user.getMailAddress());
        userOriginalData.setName(user.getName());
        userOriginalData.setIcon(user.getIcon());
        userOriginalDataDao.insert(userOriginalData);

        // A caller-supplied Mail is kept and only re-keyed to the user. Otherwise MailUtil
        // defaults are used and attached, so the user object always ends up holding the Mail that
        // gets inserted.
        if (user.getMail() != null) {
            user.getMail().setUserId(user.getId());
        } else {
            final Mail mail = MailUtil.createMailWithDefaultValues();
            mail.setUserId(user.getId());
            user.setMail(mail);
        }
        mailDao.insert(user.getMail());

        // The same pattern applies to settings. The default record turns off both showCreatedIssue
        // and shortcut keys.
        if (user.getUserSetting() != null) {
            user.getUserSetting().setUserId(user.getId());
        } else {
            final UserSetting userSetting = new UserSetting();
            userSetting.setUserId(user.getId());
            userSetting.setShowCreatedIssue(false);
            userSetting.setUseShortcutKey(false);
            user.setUserSetting(userSetting);
        }
        userSettingDao.insert(user.getUserSetting());
    }
}
