/*
 * Lets the logged-in user view and change the private address setting in their user setting:
 * whether it is in use and the key that goes with it. Both execute and update reload the user by
 * login id and stop with a not-found or cannot-edit result before touching anything. update
 * compares the stored setting with the one bound from the request into the user field, decides
 * whether to issue a new key, keep the old one or clear it, then saves and refreshes the session's
 * login user.
 */
package jp.co.cyrera.backlog.webwork.user;

import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.PrivateAddressUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

/**
 * 個人設定プライベートアドレスアクション
 */

public class EditPrivateAddress extends BaseAction {

    private static final long serialVersionUID = 1L;

    private UserService userService;
    /**
     * Bound from the request; execute and update both replace it with the stored user, so after
     * either call it holds saved data, not form input.
     */
    private User user;
    /**
     * When true, update issues a fresh key even if the address was already in use.
     */
    private boolean resetPrivateAddressKey;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    @RequestParam
    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return this.user;
    }

    @RequestParam
    public void setResetPrivateAddressKey(boolean resetPrivateAddressKey) {
        this.resetPrivateAddressKey = resetPrivateAddressKey;
    }

    public boolean getResetPrivateAddressKey() {
        return this.resetPrivateAddressKey;
    }

    @Override
    public String execute() throws Exception {
        user = userService.getUser(getLoginUserId());

        if (user == null) {
            log.warn("\u81ea\u5206\u306e\u30d7\u30ed\u30d5\u30a3\u30fc\u30eb(\u30e6\u30fc\u30b6\u60c5\u5831)\u304c\u7121\u3044\u3001\u6709\u308a\u5f97\u306a\u3044\u72b6\u614b [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        if (!authorizationService.canEditProfile(user)) {
            log.info("\u6a29\u9650\u306e\u306a\u3044\u30e6\u30fc\u30b6\u304c\u30d7\u30e9\u30a4\u30d9\u30fc\u30c8\u30a2\u30c9\u30ec\u30b9\u306b\u30a2\u30af\u30bb\u30b9\u3057\u307e\u3057\u305f [user.id=" + getLoginUserId() + "]");
            return "error.cannotEditProfile";
        }

        this.clearCurrentProject();
        return SUCCESS;
    }

    public String update() throws Exception {
        User user = userService.getUser(getLoginUserId());

        if (user == null) {
            log.warn("\u81ea\u5206\u306e\u30d7\u30ed\u30d5\u30a3\u30fc\u30eb(\u30e6\u30fc\u30b6\u60c5\u5831)\u304c\u7121\u3044\u3001\u6709\u308a\u5f97\u306a\u3044\u72b6\u614b [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        if (!authorizationService.canEditProfile(user)) {
            log.info("\u6a29\u9650\u306e\u306a\u3044\u30e6\u30fc\u30b6\u304c\u30d7\u30e9\u30a4\u30d9\u30fc\u30c8\u30a2\u30c9\u30ec\u30b9\u306e\u5909\u66f4\u306b\u30a2\u30af\u30bb\u30b9\u3057\u307e\u3057\u305f [user.id=" + getLoginUserId() + "]");
            return "error.cannotEditProfile";
        }

        // A missing form user or setting counts as turning the feature off; the two helpers below
        // read this.user's setting, so this check must run first.
        if (this.user == null || this.user.getUserSetting() == null) {
            user.getUserSetting().setUsePrivateAddress(false);
            user.getUserSetting().setPrivateAddressKey(null);
        } else if (isNewUsePrivateKeyOrResetPrivateKey(user)) {
            String key = createPrivateAddressKey();
            user.getUserSetting().setUsePrivateAddress(true);
            user.getUserSetting().setPrivateAddressKey(key);
        } else if (isUsePrivateKeyNotChanged(user)) {
            user.getUserSetting().setUsePrivateAddress(true);
        } else {
            user.getUserSetting().setUsePrivateAddress(false);
            user.getUserSetting().setPrivateAddressKey(null);
        }

        userService.update(user);
        // The field and the session login user now point at the saved object, so the view and
        // later requests see the new setting.
        this.user = user;
        this.setLoginUser(user);
        this.setFlashMessage(this.getText("msg.editPrivateAddress.saved"));
        this.clearCurrentProject();
        return "success";
    }

    private boolean isUsePrivateKeyNotChanged(User user) {
        return user.getUserSetting().getUsePrivateAddress() && this.user.getUserSetting().getUsePrivateAddress();
    }

    private boolean isNewUsePrivateKeyOrResetPrivateKey(User user) {
        return (!user.getUserSetting().getUsePrivateAddress() && this.user.getUserSetting().getUsePrivateAddress()) || resetPrivateAddressKey;
    }

    private String createPrivateAddressKey() {
        // The key comes from the session login user's id, not from the reloaded user object.
        return PrivateAddressUtil.createPrivateAddressKey(getLoginUser().getId());
    }
}
