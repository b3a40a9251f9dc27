/*
 * Handles a password reset reached through a reminder id bound from the request along with
 * loginId, password and confirmPassword. doVerification checks that the id names an available
 * reminder whose user exists, then fills loginId for the view. execute repeats those checks,
 * stores the digest of the new password, deletes the user's reminders and hands the session and
 * auto-login ids to the expiry service. validate drops all field errors when there is no id, and
 * blanks both password fields when either fails validation so they are not echoed back.
 */
package jp.co.cyrera.backlog.webwork.login;

import com.opensymphony.webwork.ServletActionContext;

import java.util.Collections;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Reminder;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.ExpiredSessionService;
import jp.co.cyrera.backlog.service.ReminderService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.DigestUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.CookieHelper;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang3.StringUtils;

public class ChangePassword extends BaseAction {

  private static final long serialVersionUID = -8289942411267239296L;

  private ReminderService reminderService;

  private UserService userService;

  private ExpiredSessionService expiredSessionService;

  public void setReminderService(ReminderService reminderService) {
    this.reminderService = reminderService;
  }

  public void setUserService(UserService userService) {
    this.userService = userService;
  }

  public void setExpiredSessionService(ExpiredSessionService expiredSessionService) {
    this.expiredSessionService = expiredSessionService;
  }

  /** アカウント情報変更ID */
  private String id;

  public String getId() {
    return id;
  }

  @RequestParam
  public void setId(String id) {
    this.id = id;
  }

  /** ログインID */
  private String loginId;

  public String getLoginId() {
    return loginId;
  }

  @RequestParam
  public void setLoginId(String loginId) {
    this.loginId = loginId;
  }

  /**
   * Starts empty so getPassword returns "" when no parameter is bound; validate resets it to this
   * value after errors.
   */
  private String password = "";

  public String getPassword() {
    return password;
  }

  @RequestParam
  public void setPassword(String password) {
    this.password = password;
  }

  private String confirmPassword = "";

  public String getConfirmPassword() {
    return confirmPassword;
  }

  @RequestParam
  public void setConfirmPassword(String confirmPassword) {
    this.confirmPassword = confirmPassword;
  }

  public String doVerification() throws Exception {
    // An empty or missing id fails before any lookup.
    if (StringUtils.isEmpty(id)) {
      return ERROR;
    }
    Reminder reminder = reminderService.findById(id);
    // The id must name an existing reminder that reports itself available, and its user must still
    // exist.
    if (reminder != null && reminder.isAvailable()) {
      User user = userService.getUser(reminder.getUserId());
      if (user == null) {
        return ERROR;
      }
      // loginId is taken from the stored user, replacing any bound value, so the view shows whose
      // password is being reset.
      loginId = user.getUserId();
      return SUCCESS;
    } else {
      return ERROR;
    }
  }

  @Override
  public String execute() throws Exception {
    if (StringUtils.isEmpty(id)) {
      return ERROR;
    }
    // The reminder is checked again because the id arrives again as a request parameter and may
    // have expired or been used since verification.
    Reminder reminder = reminderService.findById(id);
    if (reminder != null && reminder.isAvailable()) {

      User user = userService.getUser(reminder.getUserId());
      if (user == null) {
        log.warn("ユーザが存在しない [user.id=" + reminder.getUserId() + "]");
        return "error.notfound";
      }
      // Only the digest of the new password is stored; confirmPassword is not read here.
      user.setPassword(DigestUtil.stringToDigest(getPassword()));
      userService.update(user);

      // Removing every reminder for the user makes this reset id unusable for a second change.
      reminderService.deleteByUserId(user.getId());

      // The current session id and the auto-login cookie id go to the expiry service with the
      // current time.
      String sid = ServletActionContext.getRequest().getSession().getId();
      String autoId = CookieHelper.getLoginAutoId(ServletActionContext.getRequest());
      expiredSessionService.expire(user, sid, System.currentTimeMillis(), autoId);
      return SUCCESS;
    } else {
      return "error.notfound";
    }
  }

  public void validate() {
    // Without an id the field errors are replaced by an empty map, so only the action methods' own
    // id check reports the failure.
    if (StringUtils.isEmpty(id)) {
      setFieldErrors(Collections.emptyMap());
    } else {
      super.validate();

      if (hasFieldErrors()) {
        Map<?, ?> fieldsErrors = getFieldErrors();
        if (fieldsErrors.containsKey("password") || fieldsErrors.containsKey("confirmPassword")) {
          // 文字数やマッチチェックでエラーになった場合
          // パラメータをクリアする
          password = "";
          confirmPassword = "";
        }
      }
    }
  }

  /**
   * Exposes the reminder limit constant to the view.
   */
  public int getReminderLimitTime() {
    return Reminder.LIMIT_TIME;
  }


}
