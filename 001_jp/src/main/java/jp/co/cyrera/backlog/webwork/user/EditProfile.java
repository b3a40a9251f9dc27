/*
 * Backs the personal settings screens: showing and saving display preferences, profile and URLs,
 * mail address, name and icon, and changing the password. Each action first reloads the logged-in
 * user and stops with a not-found or cannot-edit result when the user is missing or may not edit
 * the profile. execute fills the form fields from the user, profile, user original data and, when
 * licence and space allow it, the account synchronize flag. update writes the request-bound fields
 * back, either letting the linked account set up the user or storing the form's mail, name and
 * icon. validate cleans and checks the URL list and blanks password fields that failed.
 */
package jp.co.cyrera.backlog.webwork.user;

import com.opensymphony.webwork.ServletActionContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserOriginalData;
import jp.co.cyrera.backlog.entity.UserProfile;
import jp.co.cyrera.backlog.service.ExpiredSessionService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.service.account.UserOriginalDataService;
import jp.co.cyrera.backlog.service.icon.IconService;
import jp.co.cyrera.backlog.support.S3StorageSupport;
import jp.co.cyrera.backlog.support.upload.UploadImageException;
import jp.co.cyrera.backlog.util.ArrayUtil;
import jp.co.cyrera.backlog.util.DigestUtil;
import jp.co.cyrera.backlog.util.UserIconUtil;
import jp.co.cyrera.backlog.webwork.CookieHelper;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.dispatcher.UrlEncoder;
import jp.co.cyrera.backlog.webwork.tracking.UserActionMixin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.routines.UrlValidator;

/**
 * ユーザ　プロフィール変更
 * - 個人設定の他、CyreraAccount以外のユーザ個人設定をプロフィールとして扱う
 *
 */
public class EditProfile extends AbstractEditUserAction implements
        UserActionMixin {

    /**
     * Messages go to the logger category named S3StorageSupport, not to one named after this
     * class.
     */
    private Log log = LogFactory.getLog("S3StorageSupport");
    private static final long serialVersionUID = -1555478799408282639L;

    private UserService userService;
    private IconService iconService;
    private UserOriginalDataService userOriginalDataService;
    private CyreraAccountService cyreraAccountService;

    /**
     * Chooses where update stores an uploaded icon: S3StorageSupport when true, the icon service's
     * local store otherwise.
     */
    private boolean useS3Icon;
    private S3StorageSupport s3StorageSupport;

    private ExpiredSessionService expiredSessionService;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setIconService(IconService iconService) {
        this.iconService = iconService;
    }

    public void setUserOriginalDataService(
            UserOriginalDataService userOriginalDataService) {
        this.userOriginalDataService = userOriginalDataService;
    }

    public void setCyreraAccountService(
            CyreraAccountService cyreraAccountService) {
        this.cyreraAccountService = cyreraAccountService;
    }

    public void setUseS3Icon(boolean useS3Icon) {
        this.useS3Icon = useS3Icon;
    }

    public void setS3StorageSupport(S3StorageSupport s3StorageSupport) {
        this.s3StorageSupport = s3StorageSupport;
    }

    public void setExpiredSessionService(
            ExpiredSessionService expiredSessionService) {
        this.expiredSessionService = expiredSessionService;
    }

    // *******************  個人設定　***********************

    private User user;

    /**
     * Set user
     */
    @RequestParam
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * GetUser member
     */
    public User getUser() {
        // Lazily loads the logged-in user when nothing was bound or loaded yet; later calls return
        // the cached object.
        if (user == null) {
            user = userService.getUser(getLoginUserId());
        }

        return user;
    }

    //折りたたみ機能/ショートカットキー使用設定
    boolean disabledCollapseComment;
    boolean useShortcutKey;

    /**
     * 折りたたみ機能の有効/無効設定
     * @return disabledCollapseComment
     */
    public boolean isDisabledCollapseComment() {
        // True means comments are not collapsed: execute sets it to the negation of the stored
        // useCollapseComment and update stores its negation back.
        return disabledCollapseComment;
    }

    /**
     * 折りたたみ機能の有効/無効設定(無効ONのとき、true)
     *
     * @param disabledCollapseComment
     */
    @RequestParam
    public void setDisabledCollapseComment(boolean disabledCollapseComment) {
        this.disabledCollapseComment = disabledCollapseComment;
    }

    /**
     * ショートカットキー使用設定
     * @return useShortcutKey
     */
    public boolean isUseShortcutKey() {
        return useShortcutKey;
    }

    /**
     * ショートカットキー使用設定(ONのとき、true)
     *
     * @param useShortcutKey
     */
    @RequestParam
    public void setUseShortcutKey(boolean useShortcutKey) {
        this.useShortcutKey = useShortcutKey;
    }

    // *******************  プロフィール *******************

    private UserProfile profile;
    /**
     * URLs entered for the profile; validate filters and checks them, and update removes
     * duplicates before saving them as the profile's URL list.
     */
    private String[] profileUrl;

    /**
     * profile get
     *
     * @return profile
     */
    public UserProfile getProfile() {
        return profile;
    }

    /**
     * profile set
     *
     * @param profile profile
     */
    @RequestParam
    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    /**
     * profileUrl get
     *
     * @return profileUrl
     */
    public String[] getProfileUrl() {
        return profileUrl;
    }

    /**
     * profileUrl set
     * @param profileUrl profileUrl
     */
    @RequestParam
    public void setProfileUrl(String[] profileUrl) {
        this.profileUrl = profileUrl;
    }

    // *******************  パスワード変更　***********************

    private String currentPassword = "";

    /**
     * currentPassword get
     *
     * @return currentPassword
     */
    public String getCurrentPassword() {
        return currentPassword;
    }

    /**
     * currentPassword set
     *
     * @param currentPassword currentPassword
     */
    @RequestParam
    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }


    /**
     * Plain password from the form; updatePassword stores only its digest, and validate blanks it
     * together with confirmPassword when either has a field error.
     */
    private String password = "";

    /**
     * password get
     *
     * @return password
     */
    public String getPassword() {
        return password;
    }

    /**
     * password set
     *
     * @param password password
     */
    @RequestParam
    public void setPassword(String password) {
        this.password = password;
    }

    private String confirmPassword = "";

    /**
     * confirmPassword get
     *
     * @return confirmPassword
     */
    public String getConfirmPassword() {
        return confirmPassword;
    }

    /**
     * confirmPassword set
     *
     * @param confirmPassword confirmPassword
     */
    @RequestParam
    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }


    // *******************  ユーザ共通情報　***********************

    private UserOriginalData userOriginalData;

    public UserOriginalData getUserOriginalData() {
        return userOriginalData;
    }

    /**
     * Requires userOriginalData to be set; a null icon yields null instead of a path.
     */
    public String getUserLargeIconPath() {
        final String icon = userOriginalData.getIcon();
        return icon == null ? null : UserIconUtil.getBigIconPath(icon);
    }

    @RequestParam
    public void setUserOriginalData(UserOriginalData userOriginalData) {
        this.userOriginalData = userOriginalData;
    }

    /**
     * Requested account synchronize flag; update honours it only when an account exists and both
     * licence and space enable the feature.
     */
    private boolean synchronize;

    public boolean isSynchronize() {
        return synchronize;
    }

    @RequestParam
    public void setSynchronize(boolean synchronize) {
        this.synchronize = synchronize;
    }

    // *******************  アクション　***********************

    public String execute() throws Exception {
        this.user = userService.getUser(getLoginUserId());

        if (user == null) {
            log.warn("\u81ea\u5206\u306e\u30d7\u30ed\u30d5\u30a3\u30fc\u30eb(\u30e6\u30fc\u30b6\u60c5\u5831)\u304c\u7121\u3044\u3001\u6709\u308a\u5f97\u306a\u3044\u72b6\u614b [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        if (!authorizationService.canEditProfile(user)) {
            log.info("\u6a29\u9650\u306e\u306a\u3044\u30e6\u30fc\u30b6\u304c\u500b\u4eba\u8a2d\u5b9a\u306e\u5909\u66f4\u306b\u30a2\u30af\u30bb\u30b9\u3057\u307e\u3057\u305f [user.id=" + getLoginUserId() + "]");
            return "error.cannotEditProfile";
        }

        // 1. User (Table)
        disabledCollapseComment = ! user.getUserSetting().isUseCollapseComment();
        useShortcutKey = user.getUserSetting().isUseShortcutKey();

        // 2.プロフィール情報
        profile = userService.getUserProfile(getCurrentSpace(), user.getUserId());
        // The profile is looked up by current space and the user's user id, and its URL list seeds
        // the form.
        profileUrl = profile.getUrllist();

        // 3. UserOriginalData (Table)
        userOriginalData = userOriginalDataService.findByUserId(user.getId());
        String originalIcon = userOriginalData.getIcon();
        // Icons in the UserIcon.action?iconId= form are the ones update writes after an upload, so
        // this flag tells the form an uploaded icon is in use.
        setOriginalIcon(originalIcon != null && originalIcon.startsWith("UserIcon.action?iconId="));


        // 4. CyreraAccount (Table)
        if (getCurrentSpace().getLicence().isCyreraAccount() && getCurrentSpace().isUseCyreraAccount()) {
        	CyreraAccount cyreraAccount = cyreraAccountService
                    .findByUserId(getLoginUserId());
        	if (cyreraAccount != null) {
        	    synchronize = cyreraAccount.isSynchronize();
        	}
        }

        clearCurrentProject();
        return SUCCESS;
    }

    public String update() throws Exception {
        User user = this.userService.getUser(getLoginUserId());
        if (null == user) {
            log.warn("\u81ea\u5206\u306e\u30d7\u30ed\u30d5\u30a3\u30fc\u30eb(\u30e6\u30fc\u30b6\u60c5\u5831)\u304c\u7121\u3044\u3001\u6709\u308a\u5f97\u306a\u3044\u72b6\u614b [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        if (!authorizationService.canEditProfile(user)) {
            log.info("\u6a29\u9650\u306e\u306a\u3044\u30e6\u30fc\u30b6\u304c\u500b\u4eba\u8a2d\u5b9a\u306e\u5909\u66f4\u306b\u30a2\u30af\u30bb\u30b9\u3057\u307e\u3057\u305f [user.id=" + getLoginUserId() + "]");
            return "error.cannotEditProfile";
        }

        // Stays false unless an account is found, so asking to synchronize has no effect without a
        // linked account.
        boolean synchronize = false;
        CyreraAccount cyreraAccount = null;
        final Space currentSpace = getCurrentSpace();
        if (currentSpace.getLicence().isCyreraAccount() && currentSpace.isUseCyreraAccount()) {
            cyreraAccount = cyreraAccountService.findByUserId(user.getId());
            if (cyreraAccount != null) {
                synchronize = this.synchronize;
            }
            // The stored flag is written only when it differs from the request, so no update call
            // is made when nothing changed.
            if (cyreraAccount != null && cyreraAccount.isSynchronize() != this.synchronize) {
                cyreraAccount.setSynchronize(this.synchronize);
                cyreraAccountService.update(cyreraAccount);
            }
        }

        final UserOriginalData userOriginalData;
        boolean logoUploaded = false;
        // When synchronizing, setupUser fills the user from the account and the form's mail, name
        // and icon are ignored.
        if (synchronize) {
            cyreraAccountService.setupUser(user, cyreraAccount);
        } else {
            userOriginalData = userOriginalDataService.findByUserId(user.getId());
            userOriginalData.setMailAddress(this.userOriginalData.getMailAddress());
            userOriginalData.setName(this.userOriginalData.getName());

            // Uploaded-icon path: a new image is required while the stored icon is not yet in the
            // UserIcon.action form.
            if (isOriginalIcon()) {
                final String originalIcon = userOriginalData.getIcon();
                // Example: stored icon is a plain icon name and no image was sent, so the stored
                // icon is copied back into the form, an error is added and INPUT is returned
                // before the user or original data is saved.
                if (originalIcon != null
                        && !originalIcon
                        .startsWith("UserIcon.action?iconId=") &&
                        (getImg() == null || getImg().length() == 0)) {
                    this.userOriginalData
                            .setIcon(userOriginalData.getIcon());
                    addActionError(getText("err.contentLength.zero"));
                    return INPUT;
                }
                UploadIconDto uploadIconDto;
                try {
                    // Both stores return a DTO; logoUploaded later becomes true only when one came
                    // back.
                    if (useS3Icon) {
                        s3StorageSupport.setImageInfo(getCurrentSpaceId(), getImg(), getImgFileName(), user.getId().toString());
                        uploadIconDto = s3StorageSupport.store();
                    } else {
                        uploadIconDto = iconService.updateLocalUserIcon(
                                getImg(), getImgFileName(), getCurrentSpaceId(), user.getId());
                    }
                    // With the s3.icon environment property on, the result is also pushed to
                    // storage through the icon service.
                    if (Backlog
                            .getEnvPropertyAsBoolean("s3.icon")
                            && uploadIconDto != null) {
                        iconService.updateStorageUserIcon(
                                uploadIconDto, getCurrentSpaceId(), user.getId());
                    }
                } catch (UploadImageException e) {
                    // A failed upload echoes the stored icon back into the form and reports the
                    // exception's message key.
                    this.userOriginalData
                            .setIcon(userOriginalData.getIcon());
                    addActionError(getText(e.getTextName()));
                    return INPUT;
                }
                logoUploaded = uploadIconDto != null;
                // The icon becomes a UserIcon.action URL with the user id and a yyyyMMddHHmmss
                // timestamp, e.g. iconId=42&t= followed by the save time, so each save made in a
                // different second gives a different URL.
                userOriginalData.setIcon("UserIcon.action?iconId=" + user.getId() + "&t="
                        + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            } else {
                String iconName = this.userOriginalData.getIcon();
                // A chosen icon name must exist in the icon service, otherwise ERROR is returned
                // before anything is written.
                if (!iconService.exists(iconName)) {
                    return ERROR;
                }
                userOriginalData.setIcon(iconName);

                if (Backlog.getEnvPropertyAsBoolean("s3.icon")) {
                    final File localIconL = new File(iconService.getBacklogIconPath(
                            iconName, true));
                    final File localIconS = new File(iconService.getBacklogIconPath(
                            iconName, false));
                    // Passes the chosen icon's small file, its large file twice and the large
                    // file's name, then sends this to storage the same way as an uploaded icon.
                    UploadIconDto uploadIconDto = new UploadIconDto(localIconS,
                            localIconL, localIconL, localIconL.getName());
                    iconService.updateStorageUserIcon(uploadIconDto,
                            getCurrentSpaceId(), user.getId());
                    if (log.isDebugEnabled()) {
                        log.debug("[S3-IMAGE]upload public bucket");
                    }
                }
            }
            userOriginalDataService.update(userOriginalData);

            this.userOriginalData = userOriginalData;
            // The user row mirrors the saved mail address, name and icon.
            user.setMailAddress(userOriginalData.getMailAddress());
            user.setName(userOriginalData.getName());
            user.setIcon(userOriginalData.getIcon());
        }

        if (this.user == null) {
            this.user = new User();
        }
        // Display preferences are applied in both branches, including when synchronizing.
        user.getUserSetting().setUseCollapseComment(!disabledCollapseComment);
        user.getUserSetting().setUseShortcutKey(useShortcutKey);

        UserProfile oldProfile = null;
        // The old profile is read before updateWithProfile so storeUpdatedUserToSession gets both
        // versions; without a profile it stays null and only the user is updated.
        if (this.profile != null) {
            oldProfile = userService.getUserProfile(currentSpace, user.getUserId());
            this.profile.setUrllist(uniqArray(this.profileUrl));
            this.userService.updateWithProfile(user, this.profile);
        } else {
            this.userService.update(user);
        }

        this.user = user;

        // Runs before setLoginUser, so getLoginUser still returns the session's previous user,
        // passed alongside the saved one.
        storeUpdatedUserToSession(this, this.getLoginUser(),
                this.user, oldProfile, this.profile, logoUploaded);

        this.setLoginUser(user);

        this.setFlashMessage(this.getText("msg.profile.saved"));

        this.clearCurrentProject();
        return SUCCESS;
    }

    public String displayChangePassword() throws Exception {
        User user = this.userService.getUser(getLoginUserId());
        if (null == user) {
            log.warn("\u81ea\u5206\u306e\u30d7\u30ed\u30d5\u30a3\u30fc\u30eb(\u30e6\u30fc\u30b6\u60c5\u5831)\u304c\u7121\u3044\u3001\u6709\u308a\u5f97\u306a\u3044\u72b6\u614b [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        if (!authorizationService.canEditProfile(user)) {
            log.info("\u6a29\u9650\u306e\u306a\u3044\u30e6\u30fc\u30b6\u304c\u500b\u4eba\u8a2d\u5b9a\u306e\u5909\u66f4\u306b\u30a2\u30af\u30bb\u30b9\u3057\u307e\u3057\u305f [user.id=" + getLoginUserId() + "]");
            return "error.cannotEditProfile";
        }

        this.clearCurrentProject();
        return SUCCESS;
    }

    /**
     * パスワード変更
     *
     */
    public String updatePassword() throws Exception {
        User user = this.userService.getUser(getLoginUserId());
        if (user == null) {
            log.warn("\u81ea\u5206\u306e\u30d7\u30ed\u30d5\u30a3\u30fc\u30eb(\u30e6\u30fc\u30b6\u60c5\u5831)\u304c\u7121\u3044\u3001\u6709\u308a\u5f97\u306a\u3044\u72b6\u614b [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        if (!authorizationService.canEditProfile(user)) {
            log.info("\u6a29\u9650\u306e\u306a\u3044\u30e6\u30fc\u30b6\u304c\u500b\u4eba\u8a2d\u5b9a\u306e\u5909\u66f4\u306b\u30a2\u30af\u30bb\u30b9\u3057\u307e\u3057\u305f [user.id=" + getLoginUserId() + "]");
            return "error.cannotEditProfile";
        }

        // Set a new password
        user.setPassword(DigestUtil.stringToDigest(getPassword()));

        this.userService.update(user);

        // Flush LoginUser
        this.setLoginUser(user);

        // The current session id, the current time and the auto-login cookie id are passed to
        // expiredSessionService.expire for this user after the new password is saved.
        String sessionId = ServletActionContext.getRequest().getSession().getId();

        // Automatic login cookie
        String loginAutoId = CookieHelper.getLoginAutoId(ServletActionContext.getRequest());
        expiredSessionService.expire(user, sessionId, System.currentTimeMillis(),
                loginAutoId);
        setFlashMessage(this.getText("msg.profile.passwordChanged"));
        this.clearCurrentProject();
        return SUCCESS;
    }

    @Override
    public void validate() {
        super.validate();
        if (profileUrl != null && profileUrl.length > 0) {
            // Error keys below use indexes into this filtered array.
            profileUrl = ArrayUtil.removeNullOrEmpty(profileUrl);

            final UrlValidator urlValidator = new UrlValidator(new String[]{"http", "https"});
            for (int i = 0; i < profileUrl.length; i++) {
                if (!urlValidator.isValid(profileUrl[i])) {
                    this.addFieldError("profileUrl_" + i, this.getText("err.invalid.url"));
                    break;
                }
            }
        }
        // Password fields with errors are blanked so the submitted values are not shown again in
        // the form.
        if (hasFieldErrors()) {
            Map fieldsErrors = getFieldErrors();
            if (fieldsErrors.containsKey("password")
                    || fieldsErrors.containsKey("confirmPassword")) {
                password = "";
                confirmPassword = "";
            }
        }
    }

    /**
     * Keeps the first occurrence of each entry in its original order, e.g. {a, b, a} gives {a, b};
     * a null array gives null.
     */
    String[] uniqArray(String[] org) {
        if (org == null) {
            return null;
        } else {
            final List<String> uniq = new ArrayList<String>();
            for (String url : org) {
                if (!uniq.contains(url)) {
                    uniq.add(url);
                }
            }
            return uniq.toArray(new String[0]);
        }
    }

    /**
     * Relies on user having been loaded or bound; with a null user this throws.
     */
    public String getUrlEncodedUserId() {
        return UrlEncoder.encode(user.getUserId());
    }

    /**
     * Returns null without querying when the licence or the space does not enable the account
     * feature.
     */
    public CyreraAccount findCyreraAccountByUserId(Integer userId) {
        final Space space = getCurrentSpace();
        final Licence licence = space.getLicence();
        if (licence.isCyreraAccount() && space.isUseCyreraAccount()) {
            return cyreraAccountService.findByUserId(userId);
        }
        return null;
    }

    /**
     * True when hasValueInSession reports the UpdatedUserTracking key.
     */
    public boolean needUpdatedUserTracking() {
        return hasValueInSession("UpdatedUserTracking");
    }

}
