/*
 * Lets the login user view and change their SSH public keys, through a page flow (execute, update)
 * and JSON endpoints (getUserSshKeys, addUserSshKey, deleteUserSshKey). Every entry point first
 * requires canEditSshKey for the login user and then a Git-enabled licence on the current space.
 * The page methods return named error results, while the Ajax ones go through AsyncDelegate, which
 * sends a forbidden response before delegate ever runs. Keys are checked for format validity, then
 * for supported type, before UserService saves them, and convert turns keys into JSON objects.
 */
package jp.co.cyrera.backlog.webwork.user;

import com.opensymphony.xwork.validator.ActionValidatorManager;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserSshKey;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class EditUserSshKey extends BaseAction {

    private static final long serialVersionUID = -6001208441822521730L;

    private UserService userService;

    /**
     * Bound from request parameters; update and the Ajax add and delete read it, while execute
     * overwrites it with the stored key for display.
     */
    private UserSshKey userSshKey;

    /**
     * Created on first use by convert and reused by later calls on the same action instance.
     */
    private DateFormatUtil dateFormatUtil;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    @RequestParam
    public void setUserSshKey(UserSshKey userSshKey) {
        this.userSshKey = userSshKey;
    }

    public UserSshKey getUserSshKey() {
        return userSshKey;
    }

    /**
     * The permission check comes before the licence check, so a user without rights gets
     * error.cannotEditProfile even in a space without Git.
     */
    public String execute() throws Exception {
        User user = getLoginUser();

        if (!authorizationService.canEditSshKey(user)) {
            log.info("権限のないユーザが SSH 鍵を変更しようとしました [user.id=" + getLoginUserId() + "]");
            return "error.cannotEditProfile";
        }
        if (!getCurrentSpace().getLicence().isGit()) {
            log.info("利用中のスペースでは Git 機能は利用できません]");
            return "error.notHasGitLicence";
        }

        userSshKey = userService.getUserSshKey(user);
        clearCurrentProject();
        return SUCCESS;
    }

    public String update() throws Exception {
        User user = getLoginUser();

        if (!authorizationService.canEditSshKey(user)) {
            log.info("権限のないユーザが SSH 鍵を変更しようとしました [user.id=" + getLoginUserId() + "]");
            return "error.cannotEditProfile";
        }
        if (!getCurrentSpace().getLicence().isGit()) {
            log.info("利用中のスペースでは Git 機能は利用できません]");
            return "error.notHasGitLicence";
        }
        // Both format checks report under the same field with the same message, so the form shows
        // one error whichever check fails; isValidKey is tested first.
        if (!userSshKey.isValidKey()) {
            addFieldError("userSshKey.content", getText("err.invalid.sshKeyFormat"));
            return INPUT;
        }
        if (!userSshKey.isSupportedKey()) {
            addFieldError("userSshKey.content", getText("err.invalid.sshKeyFormat"));
            return INPUT;
        }

        // Reached only once both key checks pass; the flash message is set after the save returns.
        userService.updateUserSshKey(user, userSshKey);
        setFlashMessage(getText("msg.sshkey.changed"));
        clearCurrentProject();
        return SUCCESS;
    }

    /**
     * The user field read inside delegate is the one AsyncDelegate.execute fills in before calling
     * it, so delegate depends on running through execute.
     */
    public String getUserSshKeys() throws Exception {
        return new AsyncDelegate() {
            @Override
            protected String delegate() throws Exception {
                List<UserSshKey> keys = userService.findUserSshKey(user);
                JSONArray list = new JSONArray();
                for (UserSshKey key : keys) {
                    list.put(convert(key));
                }
                // Writes the array straight to the response and returns NONE, so no view result is
                // rendered.
                AjaxHelper.responseJson(list.toString());
                return NONE;
            }
        }.execute();
    }

    public String addUserSshKey() throws Exception {
        return new AsyncDelegate() {
            @Override
            protected String delegate() throws Exception {
                // Declared validators run first, and each field's messages are joined with no
                // separator into one bad-request body: a field with messages "a" and "b" yields
                // "ab".
                Map<String, List<String>> errors = doValidate();
                if (errors.size() > 0) {
                    StringBuilder buf = new StringBuilder();
                    for (List<String> v : errors.values()) {
                        buf.append(StringUtils.join(v, ""));
                    }
                    AjaxHelper.responseBadRequest(buf.toString());
                    return NONE;
                }

                if (!userSshKey.isValidKey()) {
                    AjaxHelper.responseBadRequest(getText("err.invalid.sshKeyFormat"));
                    return NONE;
                }
                if (!userSshKey.isSupportedKey()) {
                    AjaxHelper.responseBadRequest(getText("err.invalid.sshKeyFormat"));
                    return NONE;
                }

                try {
                    // The key returned by updateUserSshKey is what gets serialised into the reply;
                    // a BacklogRuntimeException becomes a bad request whose text is looked up from
                    // its message key.
                    UserSshKey saved = userService.updateUserSshKey(user, userSshKey);
                    JSONObject json = convert(saved);
                    AjaxHelper.responseJson(json.toString());
                } catch(BacklogRuntimeException e) {
                    AjaxHelper.responseBadRequest(getText(e.getMessageKey()));
                }
                return NONE;
            }
        }.execute();
    }

    public String deleteUserSshKey() throws Exception {
        return new AsyncDelegate() {
            @Override
            protected String delegate() throws Exception {
                // Beyond the general edit check in AsyncDelegate, deletion also needs
                // canDeleteSshKey for this particular key id.
                if (!authorizationService.canDeleteSshKey(user, userSshKey.getId())) {
                    log.info("権限のないユーザが SSH 鍵を削除しようとしました [user.id=" + getLoginUserId() + "]");
                    AjaxHelper.responseForbidden();
                    return NONE;
                }
                userService.deleteUserSshKey(userSshKey);
                // Success is reported with no body; this endpoint writes no JSON.
                AjaxHelper.responseNoContent();
                return NONE;
            }
        }.execute();
    }

    /**
     * Inner, non-static class, so delegate bodies can use the enclosing action's services, logger
     * and userSshKey; execute sets user, applies the edit-permission and Git-licence guards, and
     * only then calls delegate.
     */
    abstract class AsyncDelegate {

        protected User user;

        protected String execute() throws Exception {
            user = getLoginUser();

            if (!authorizationService.canEditSshKey(user)) {
                log.info("権限のないユーザが SSH 鍵を変更しようとしました [user.id=" + getLoginUserId() + "]");
                AjaxHelper.responseForbidden();
                return NONE;
            }
            if (!getCurrentSpace().getLicence().isGit()) {
                log.info("利用中のスペースでは Git 機能は利用できません]");
                AjaxHelper.responseForbidden();
                return NONE;
            }

            return delegate();
        }

        protected abstract String delegate() throws Exception;
    }

    /**
     * Gets an EditUserSshKey component from the Seasar container, copies in the bound key and
     * validates it under the "EditUserSshKeyComplete" context; the returned map is that instance's
     * field errors, which is empty when every validator passes.
     */
    private Map<String, List<String>> doValidate() throws Exception {
        EditUserSshKey action = (EditUserSshKey) SingletonS2ContainerFactory
                .getContainer().getComponent(EditUserSshKey.class);
        action.setUserSshKey(this.userSshKey);

        ActionValidatorManager.validate(action, "EditUserSshKeyComplete");
        return action.getFieldErrors();
    }

    private JSONObject convert(UserSshKey key) throws JSONException {
        if (dateFormatUtil == null) {
            dateFormatUtil = new DateFormatUtil(new DateTool(), null);
        }
        // The date pattern is read from the message resources under format.date.1 rather than
        // being fixed in code.
        String fmtdate = dateFormatUtil.format(getText("format.date.1"), key.getCreated());
        JSONObject json = new JSONObject();
        json.put("id", key.getId());
        json.put("fingerprint", key.getFingerprint());
        json.put("memo", key.getMemo());
        json.put("content", key.getContent());
        json.put("created", fmtdate);
        return json;
    }
}
