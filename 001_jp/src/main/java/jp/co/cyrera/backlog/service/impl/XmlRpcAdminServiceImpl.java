/*
 * Serves administrative remote calls on users, projects, project membership and custom fields, and
 * rejects a call by throwing XmlRpcRuntimeException. Public methods resolve the current space and
 * session user from the S2 container, read loosely typed request maps key by key, copy validated
 * values onto entities loaded through the injected services and persist only what changed. Answers
 * are plain maps built by createUserMap, createProjectMap, createSimpleUserMap or
 * responseCustomField, with times shifted by a LocaleContext and written as yyyyMMddHHmmss.
 * Uploaded user icons pass through updateOrigialIcon, which replaces files named after the user id
 * and stores the image either through s3StorageSupport or on local disk. Custom-field calls share
 * validateCustomField and turn per-type options into a property JSON string.
 */
package jp.co.cyrera.backlog.service.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.imageio.stream.ImageInputStream;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.dto.RecordCountDto;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.IssueTypeAttributes;
import jp.co.cyrera.backlog.entity.Attribute;
import jp.co.cyrera.backlog.entity.Icon;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectSetting;
import jp.co.cyrera.backlog.entity.Role;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserOriginalData;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.XmlRpcAdminService;
import jp.co.cyrera.backlog.service.XmlRpcRuntimeException;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.service.account.UserOriginalDataService;
import jp.co.cyrera.backlog.service.common.CommonUserService;
import jp.co.cyrera.backlog.service.icon.IconService;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.service.xmlrpc.CustomFieldUIType;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcAttributeDefResult;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcConstants;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcUtil;
import jp.co.cyrera.backlog.support.S3StorageSupport;
import jp.co.cyrera.backlog.support.UploadUserIconImageSupport;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.DigestUtil;
import jp.co.cyrera.backlog.util.IOUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.util.MailUtil;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONException;
import org.json.JSONWriter;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * Implements XmlRpcAdminService. PATTERN_USER_ID and PATTERN_PROJECT_KEY are not declared in this
 * class and come from an inherited type. Each service a method uses must be set through its setter
 * before that method is called.
 */
public class XmlRpcAdminServiceImpl extends BaseService implements XmlRpcAdminService, XmlRpcConstants {

    /**
     * Wire names for the six roles; getRoleName and getRoleTypeByName translate between them and
     * the Role group constants.
     */
    public static final String ROLE_NAME_ADMIN = "admin";
    public static final String ROLE_NAME_DEVELOPER = "normal-user";
    public static final String ROLE_NAME_REPORTER = "reporter";
    public static final String ROLE_NAME_VIEWER = "viewer";
    public static final String ROLE_NAME_GUEST_REPORTER = "guest-reporter";
    public static final String ROLE_NAME_GUEST_VIEWER = "guest-viewer";
    /**
     * Accepted role names. addUser and updateUser test requests against this set before calling
     * getRoleTypeByName, which would otherwise fall back to the developer role.
     */
    private static Set<String> SET_ROLE_NAME = new HashSet<String>(6);
    /**
     * MessageFormat pattern filled by createUserOriginalIconUrl: {0} is the user id and {1} a
     * yyyyMMddHHmmss timestamp, so each upload gives a different URL for the same icon id.
     */
    protected static final String ORIGINAL_USER_ICON_URL_FORMAT = "UserIcon.action?iconId={0}&t={1}";

    static {
        SET_ROLE_NAME.add(ROLE_NAME_ADMIN);
        SET_ROLE_NAME.add(ROLE_NAME_DEVELOPER);
        SET_ROLE_NAME.add(ROLE_NAME_REPORTER);
        SET_ROLE_NAME.add(ROLE_NAME_VIEWER);
        SET_ROLE_NAME.add(ROLE_NAME_GUEST_REPORTER);
        SET_ROLE_NAME.add(ROLE_NAME_GUEST_VIEWER);

        // The set is filled first and only then replaced by a read-only view; an add after this
        // line would throw UnsupportedOperationException.
        SET_ROLE_NAME = Collections.unmodifiableSet(SET_ROLE_NAME);
    }

    /**
     * Collaborators set through the setters below: the user and account services back the user
     * calls, projectService the project and membership calls, wikiService the text formatting
     * rule, and attributeService with issueTypeService the custom-field calls.
     */
    private AuthorizationService authorizationService;
    private ProjectService projectService;
    private CommonUserService commonUserService;
    private UserService userService;
    private IconService iconService;
    private RecordCountService recordCountService;
    private SpaceResourceLocatorService spaceResourceLocatorService;
    private IssueTypeService issueTypeService;
    private AttributeService attributeService;
    private WikiService wikiService;
    private UserOriginalDataService userOriginalDataService;
    private CyreraAccountService cyreraAccountService;

    public void setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setCommonUserService(CommonUserService commonUserService) {
        this.commonUserService = commonUserService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setIconService(IconService iconService) {
        this.iconService = iconService;
    }

    public void setRecordCountService(RecordCountService recordCountService) {
        this.recordCountService = recordCountService;
    }

    public void setSpaceResourceLocatorService(SpaceResourceLocatorService spaceResourceLocatorService) {
        this.spaceResourceLocatorService = spaceResourceLocatorService;
    }

    public void setIssueTypeService(IssueTypeService issueTypeService) {
        this.issueTypeService = issueTypeService;
    }

    public void setAttributeService(AttributeService attributeService) {
        this.attributeService = attributeService;
    }

    public void setWikiService(WikiService wikiService) {
        this.wikiService = wikiService;
    }

    public void setUserOriginalDataService(UserOriginalDataService userOriginalDataService) {
        this.userOriginalDataService = userOriginalDataService;
    }

    public void setCyreraAccountService(CyreraAccountService cyreraAccountService) {
        this.cyreraAccountService = cyreraAccountService;
    }

    /**
     * Upper bound in bytes for an uploaded original icon, by default 1024 * 1024 = 1,048,576;
     * addUser and updateUser compare the raw byte array length against it.
     */
    private long maxImageFileSize = 1024 * 1024;            // 1MB

    public void setMaxImageFileSize(long maxImageFileSize) {
        this.maxImageFileSize = maxImageFileSize;
    }

    /**
     * When true, updateOrigialIcon hands the image to s3StorageSupport instead of writing it
     * through UploadUserIconImageSupport into the local icon directory.
     */
    private boolean useS3Icon;
    private S3StorageSupport s3StorageSupport;

    public void setUseS3Icon(boolean useS3Icon) {
        this.useS3Icon = useS3Icon;
    }

    public void setS3StorageSupport(S3StorageSupport s3StorageSupport) {
        this.s3StorageSupport = s3StorageSupport;
    }

    /**
     * Lists the space's available users for a space administrator. A missing session user, a
     * missing space and a non-admin caller all get the same unauthorized message.
     */
    public Object[] getUsers() {
        Space space = getCurrentSpace();
        User user = getUserSession().getUser();

        if (user == null || space == null || !authorizationService.isAdmin(user, space)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        List<User> users = userService.getAvailableUsers(space.getId());

        // One LocaleContext and one SimpleDateFormat are built here and shared across the loop
        // instead of once per user, which is why the three-argument createUserMap exists.
        LocaleContext localeContext = LocaleUtil.createLocaleContext(getCurrentSpace(), getUserSession().getUser());
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        List<Object> objs = new ArrayList<Object>(users.size());
        for (User u : users) {
            objs.add(createUserMap(u, localeContext, dateFormat));
        }

        return objs.toArray();
    }

    /**
     * Creates a user in the current space from the request map. Checks run in a fixed order:
     * caller, required keys, format of id, name and address, role, password, role escalation, mail
     * and icon options, then the space's user limit. The first failing check decides the error.
     * Returns the stored user, read again after insert.
     */
    public Map<String, Object> addUser(Map<String, Object> map) {
        Space space = getCurrentSpace();
        User user = getUserSession().getUser();

        if (user == null || space == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        // only users allowed to create users (or permitted project leaders) can add users
        if (!authorizationService.canCreateUser(user) && !authorizationService.canCreateUserByProjectLeader(user)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        // Tested only after the authorization checks above, so an unauthorized caller gets the
        // unauthorized message even when the map is null.
        if (map == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.userMap"));
        }

        // hasNotBlankEntry treats a whitespace-only value as missing, so {"user_id": "  "} fails
        // here with the required message rather than the invalid-id one.
        if (!hasNotBlankEntry(map, "user_id")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.user.userId"));
        }

        if (!hasNotBlankEntry(map, "password_md5")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.user.password"));
        }

        if (!hasNotBlankEntry(map, "name")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.user.name"));
        }

        if (!hasNotBlankEntry(map, "mail_address")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.user.mailAddress"));
        }

        // validate for the user id
        String userId = XmlRpcUtil.getEntryToString(map, "user_id");
        // isValidUserId needs 3 to 255 characters that fully match PATTERN_USER_ID; for example
        // "ab" fails on length alone.
        if (!isValidUserId(userId)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.userId"));
        }

        // validate for the user name
        String name = XmlRpcUtil.getEntryToString(map, "name");
        if (!isValidUserName(name)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.name"));
        }

        // validate for the mail address
        String mailAddress = XmlRpcUtil.getEntryToString(map, "mail_address");
        if (!isValidMailAddress(mailAddress)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.mailAddress"));
        }

        // Second address check. isValidMailAddress above only bounds the length to 1..320, while
        // EmailValidator checks the syntax; both failures give the same message.
        EmailValidator mailValidator = EmailValidator.getInstance();
        if (!mailValidator.isValid(mailAddress)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.mailAddress"));
        }

        // validate for the role
        if (!hasNotBlankEntry(map, "role")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.user.role"));
        }
        // Role names must match SET_ROLE_NAME exactly, case included, so "Admin" is rejected.
        if (!SET_ROLE_NAME.contains(map.get("role").toString())) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.role"));
        }

        // The value is taken as an already hashed password and passed to setPassword as given. It
        // is refused when it equals the DigestUtil digest of the user id, which catches a client
        // that hashed the id itself with the same digest.
        String passwordMd5 = XmlRpcUtil.getEntryToString(map, "password_md5");
        if (passwordEqualsUserId(userId, passwordMd5)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.passwordEqualsUserId"));
        }

        // The entity is built only after every field has passed its check, so no partly filled
        // user reaches the services.
        User u = new User();
        u.setSpaceId(space.getId());
        u.setUserId(userId);
        u.setPassword(passwordMd5);
        u.setName(name);
        u.setMailAddress(mailAddress);
        // The name was already checked against SET_ROLE_NAME, so the fallback branch of
        // getRoleTypeByName is not reached from here.
        u.setRoleType(getRoleTypeByName(XmlRpcUtil.getEntryToString(map, "role")));

        // only admin can add admin role user
        if (!user.getRole().isAdmin() && u.getRole().isAdmin()) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        // validate for the mail setting
        Mail mail = MailUtil.createMailWithDefaultValues();

        // Starts from the MailUtil defaults, so an absent mail_setting leaves them as they are. A
        // present value must be a map. Inside it, mail set to false forces comment to false too,
        // and comment is read only while mail is on, so {mail: false, comment: true} ends with
        // both false.
        if (map.containsKey("mail_setting")) {
            Object obj = map.get("mail_setting");
            if (!(obj instanceof Map)) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.mailSetting"));
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> mailSetting = (Map<String, Object>) obj;
            // validate for the mail
            if (mailSetting.containsKey("mail")) {
                // Boolean.valueOf on the string form is true only for "true" in any case; any
                // other value, such as "1" or "yes", gives false.
                boolean m = Boolean.valueOf(mailSetting.get("mail").toString());

                mail.setMail(m);
                if (!m) {
                    mail.setComment(m);
                }
            }
            // validate for the mail comment
            if (mail.getMail() && mailSetting.containsKey("comment")) {
                mail.setComment(Boolean.valueOf(mailSetting.get("comment").toString()));
            }
        }
        u.setMail(mail);

        // validate for the icon
        u.setIcon(iconService.getDefault().getName());

        // Holds the uploaded bytes until the user row exists, because updateOrigialIcon and
        // createUserOriginalIconUrl both need the id that insert assigns.
        byte[] iconData = null;

        // An icon map with no type key, or with a type that is neither of the two handled values,
        // is ignored and the default icon stays.
        if (map.containsKey("icon")) {
            Object obj = map.get("icon");
            if (!(obj instanceof Map)) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.icon"));
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> icon = (Map<String, Object>) obj;

            // validate for the "type" value
            if (icon.containsKey("type")) {
                String type = icon.get("type").toString();
                if (type.equals("backlog")) {
                    String data = icon.get("data").toString();

                    List<Icon> candidates = iconService.findByPattern(data);
                    // Only an unambiguous match is applied; zero or several icons matching the
                    // pattern leave the default icon in place without an error.
                    if (candidates.size() == 1) {
                        u.setIcon(candidates.get(0).getName());
                    }
                } else if (type.equals("original")) {
                    // Anything other than a byte array under data is refused here, before the user
                    // is created.
                    Object o = icon.get("data");
                    if (!(o instanceof byte[])) {
                        throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.icon"));
                    }

                    // byte array
                    iconData = (byte[]) o;
                }
            }
        }

        // fail if the space cannot add more users
        RecordCountDto recordCount = recordCountService.getUserCount(space.getId());
        // Checked after all input validation and just before insert, so a full space reports the
        // limit error only for otherwise valid requests.
        if (!recordCount.canAddRecord()) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.cannnotAddUser"));
        }

        // register to DB
        commonUserService.insert(u);

        // The original icon is applied after insert: the length is compared with maxImageFileSize,
        // the image is stored under the new id, the icon field is replaced by the timestamped URL
        // and the row is updated a second time.
        if (iconData != null) {
            if (iconData.length > maxImageFileSize) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.icon.tooLarge"));
            }
            updateOrigialIcon(u, iconData);

            u.setIcon(createUserOriginalIconUrl(u));
            userService.update(u);
        }

        // Read again so the response shows what the services stored, including created and updated
        // times that createUserMap prints only when they are set.
        u = userService.getUser(u.getId());

        return createUserMap(u);
    }

    /**
     * True when the supplied digest equals the DigestUtil digest of the user id.
     */
    private boolean passwordEqualsUserId(String userId, String password) {
        return DigestUtil.stringToDigest(userId).equals(password);
    }

    /**
     * Changes an available user found by database id. Every field is optional; each one given is
     * validated and compared with the stored value, and only real differences set hasChange, so a
     * request that repeats current values writes nothing. Name, mail address and icon changes are
     * also copied into the user's UserOriginalData record.
     */
    public Map<String, Object> updateUser(Map<String, Object> map) {
        Space space = getCurrentSpace();
        User user = getUserSession().getUser();

        if (user == null || space == null || !authorizationService.isAdmin(user, space)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        if (map == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.userMap"));
        }

        if (!map.containsKey("id")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.user.id"));
        }

        Integer id = XmlRpcUtil.string2integer(XmlRpcUtil.getEntryToString(map, "id"));
        if (id == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.user.id"));
        }

        // A user whose isAvailable is false is reported as not found, the same as an id with no
        // user.
        User target = userService.getUser(id);
        if (target == null || !target.isAvailable()) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.userNotFound"));
        }

        // Being an admin is not enough; canEditUser must also allow the caller to edit this
        // particular id.
        if (!authorizationService.canEditUser(user, id)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        // hasChange drives the user update, hasOriginalDataChange the UserOriginalData update and
        // commentMailOff the updateProjectMailCommentOff call; all three run only after every
        // field has been processed.
        boolean hasChange = false;
        boolean hasOriginalDataChange = false;
        boolean commentMailOff = false;

        // validate for the password
        if (hasNotBlankEntry(map, "password_md5")) {
            // The new digest is set before the user-id check below, but nothing is saved until the
            // end, so a refused password leaves the stored user unchanged.
            String password = XmlRpcUtil.getEntryToString(map, "password_md5");
            if (!password.equals(target.getPassword())) {
                target.setPassword(password);
                hasChange = true;
            }

            String passwordMd5 = XmlRpcUtil.getEntryToString(map, "password_md5");
            if (passwordEqualsUserId(target.getUserId(), passwordMd5)) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.passwordEqualsUserId"));
            }
        }

        // Both records are loaded up front because name, address and icon changes need them; the
        // account record from cyreraAccountService decides whether name and address may change.
        UserOriginalData userOriginalData = userOriginalDataService.findByUserId(target.getId());
        CyreraAccount cyreraAccount = cyreraAccountService.findByUserId(target.getId());
        // validate for the user name
        if (hasNotBlankEntry(map, "name")) {
            // A synchronized account record locks the name: any non-blank name is refused, even
            // one equal to the current name.
            if (cyreraAccount != null && cyreraAccount.isSynchronize()) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.usingCyreraAccountName"));
            }

            String name = XmlRpcUtil.getEntryToString(map, "name");
            if (!isValidUserName(name)) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.name"));
            }

            // Only a differing name is stored, on both the user and its UserOriginalData.
            if (!name.equals(target.getName())) {
                target.setName(name);
                hasChange = true;

                userOriginalData.setName(name);
                hasOriginalDataChange = true;
            }
        }

        // validate for the mail address
        if (hasNotBlankEntry(map, "mail_address")) {
            String mailAddress = XmlRpcUtil.getEntryToString(map, "mail_address");
            if (!isValidMailAddress(mailAddress)) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.mailAddress"));
            }

            EmailValidator mailValidator = EmailValidator.getInstance();
            if (!mailValidator.isValid(mailAddress)) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.mailAddress"));
            }

            if (!mailAddress.equals(target.getMailAddress())) {
                // Unlike the name, the address is refused under a synchronized account only when
                // it differs from the current one, so resending the same address passes.
                if (cyreraAccount != null && cyreraAccount.isSynchronize()) {
                    throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.usingCyreraAccountEmail"));
                }

                target.setMailAddress(mailAddress);
                hasChange = true;

                userOriginalData.setMailAddress(mailAddress);
                hasOriginalDataChange = true;
            }
        }

        // validate for the role
        if (hasNotBlankEntry(map, "role")) {
            String role = XmlRpcUtil.getEntryToString(map, "role");
            // Validated before conversion; hasChange is set only when the resulting group constant
            // differs from the stored one.
            if (!SET_ROLE_NAME.contains(role)) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.role"));
            }

            int roleType = getRoleTypeByName(role);
            if (roleType != target.getRoleType()) {
                target.setRoleType(roleType);
                hasChange = true;
            }
        }

        // validate for the mail setting
        if (map.containsKey("mail_setting")) {
            // Rules match addUser but compare with the stored settings. Example: with mail and
            // comment both on, {mail: false} turns both off and sets commentMailOff; with mail on,
            // {comment: false} turns comment off and also sets commentMailOff.
            Object obj = map.get("mail_setting");
            if (!(obj instanceof Map)) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.mailSetting"));
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> mailSetting = (Map<String, Object>) obj;

            // validate for the mail
            if (mailSetting.containsKey("mail")) {
                boolean m = Boolean.valueOf(mailSetting.get("mail").toString());

                if (m != target.getMail().getMail()) {
                    target.getMail().setMail(m);
                    hasChange = true;
                }

                // Turning mail off also turns comment off, and commentMailOff is raised only if
                // comment was on before.
                if (!m && (m != target.getMail().getComment())) {
                    target.getMail().setComment(m);
                    hasChange = true;
                    commentMailOff = true;
                }
            }

            // validate for the mail comment
            if (target.getMail().getMail() && mailSetting.containsKey("comment")) {
                // Read against the mail flag as possibly just changed above, so a request that
                // turns mail off has its comment value ignored.
                boolean comment = Boolean.valueOf(mailSetting.get("comment").toString());

                if (comment != target.getMail().getComment()) {
                    target.getMail().setComment(comment);
                    hasChange = true;
                    if (!comment) {
                        commentMailOff = true;
                    }
                }
            }
        }

        // validate for the icon
        if (map.containsKey("icon")) {
            Object obj = map.get("icon");
            if (!(obj instanceof Map)) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.icon"));
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> icon = (Map<String, Object>) obj;

            // validate for the "type" value
            if (icon.containsKey("type")) {
                String type = icon.get("type").toString();
                // Pattern lookup as in addUser; only a single match that differs from the current
                // icon counts as a change.
                if (type.equals("backlog")) {
                    String data = icon.get("data").toString();

                    List<Icon> candidates = iconService.findByPattern(data);
                    if (candidates.size() == 1) {
                        String iconName = candidates.get(0).getName();
                        if (!iconName.equals(target.getIcon())) {
                            target.setIcon(iconName);
                            hasChange = true;

                            userOriginalData.setIcon(iconName);
                            hasOriginalDataChange = true;
                        }
                    }
                } else if (type.equals("original")) {
                    Object o = icon.get("data");
                    if (!(o instanceof byte[])) {
                        throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.icon"));
                    }

                    // byte array
                    byte[] iconData = (byte[]) icon.get("data");
                    // Size is checked before any file work. An empty array passes this check and
                    // is then skipped below, leaving the icon as it was.
                    if (iconData.length > maxImageFileSize) {
                        throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.user.icon.tooLarge"));
                    }

                    if (iconData.length > 0) {
                        updateOrigialIcon(target, iconData);
                        // Any non-empty upload counts as a change, even identical bytes, because
                        // the URL carries a fresh timestamp.
                        String iconUrl = createUserOriginalIconUrl(target);
                        target.setIcon(iconUrl);
                        hasChange = true;
                        userOriginalData.setIcon(iconUrl);
                        hasOriginalDataChange = true;
                    }
                }
            }
        }

        // Read again after update so createUserMap reports stored values; without a change the
        // target is returned as loaded.
        if (hasChange) {
            userService.update(target);
            target = userService.getUser(id);
        }

        // updateProjectMailCommentOff is called after the user row is saved, and only when comment
        // mail went from on to off in this request.
        if (commentMailOff) {
            userService.updateProjectMailCommentOff(id);
        }

        if (hasOriginalDataChange) {
            userOriginalDataService.update(userOriginalData);
        }

        return createUserMap(target);
    }

    /**
     * Deletes an available user by id. The space owner cannot be deleted, even by an admin allowed
     * to edit that user. The response is built from the entity loaded before deletion.
     */
    public Map<String, Object> deleteUser(Integer id) {
        Space space = getCurrentSpace();
        User user = getUserSession().getUser();

        if (user == null || space == null || !authorizationService.isAdmin(user, space)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        if (id == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.user.id"));
        }

        User u = userService.getUser(id);
        if (u == null || !u.isAvailable()) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.userNotFound"));
        }

        if (!authorizationService.canEditUser(user, id) || u.getId().equals(space.getOwnerId())) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        userService.delete(u);

        return createUserMap(u);
    }

    /**
     * Lists each project that projectService.getProjects returns for the space, without project
     * settings, sharing one locale context and formatter across the loop.
     */
    public Object[] getProjects() {
        Space space = getCurrentSpace();
        User user = getUserSession().getUser();

        if (user == null || space == null || !authorizationService.isAdmin(user, space)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        List<Project> projects = projectService.getProjects(space);

        LocaleContext localeContext = LocaleUtil.createLocaleContext(getCurrentSpace(), getUserSession().getUser());
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        List<Object> objs = new ArrayList<Object>(projects.size());
        for (Project project : projects) {
            objs.add(createProjectMap(project, Optional.empty(), localeContext, dateFormat));
        }

        return objs.toArray();
    }

    /**
     * Refuses a text formatting rule that wikiService does not accept; addProject and
     * updateProject call it before setting the rule.
     */
    private void checkTextRenderingEngine(String rule) {
        if (!(wikiService.isValidTextFormattingRule(rule))) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.text_formatting_rule"));
        }
    }

    /**
     * Creates a project after checking canCreateProject, required and valid key and name, the
     * space's project limit and key uniqueness, in that order. Optional flags are applied only
     * when given, and the licence-bound ones only when the licence has the feature; without it
     * those keys are dropped with no error.
     */
    public Map<String, Object> addProject(Map<String, Object> map) {
        Space space = getCurrentSpace();
        User user = getUserSession().getUser();

        if (user == null || space == null || !authorizationService.canCreateProject(user, space)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        if (map == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectMap"));
        }

        // containsKey only tests presence; the isBlank checks below catch present but empty values
        // with the same required message.
        if (!map.containsKey("key")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.project.key"));
        }

        if (!map.containsKey("name")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.project.name"));
        }

        // validate for the key
        String key = XmlRpcUtil.getEntryToString(map, "key");
        if (StringUtils.isBlank(key)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.project.key"));
        }
        if (!isValidProjectKey(key)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.project.key"));
        }

        // validate for the name
        String name = XmlRpcUtil.getEntryToString(map, "name");
        if (StringUtils.isBlank(name)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.project.name"));
        }
        if (!isValidProjectName(name)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.project.name"));
        }

        // The limit check follows input validation and comes before the uniqueness query, so
        // invalid input is reported before a full space is.
        RecordCountDto recordCount = recordCountService.getProjectCount(space.getId());
        if (!recordCount.canAddRecord()) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.cannnotAddProject"));
        }

        // Keys must be unique within the space; a duplicate is refused before any entity is built.
        if (projectService.existProjectByKey(space, key)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.existProjectKey"));
        }

        Project project = new Project();
        project.setKey(key);
        project.setName(name);

        // validate for the use_chart value
        if (space.getLicence().isGantt() && map.containsKey("use_chart")) {
            // Reached only under a gantt licence; otherwise use_chart is ignored without error.
            // Any value other than "true" in any case gives false.
            Boolean useChart = Boolean.valueOf(map.get("use_chart").toString());
            project.setUseChart(useChart);
        }

        // validate for the text_formatting_rule value
        if (map.containsKey("text_formatting_rule")) {
            // Validated through checkTextRenderingEngine before being set, so an unknown rule
            // fails the whole call.
            String rule = XmlRpcUtil.getEntryToString(map, "text_formatting_rule");
            checkTextRenderingEngine(rule);
            project.setTextFormattingRule(rule);
        }

        // validate for the use_parent_child_issue value
        if (space.getLicence().isParentChildIssue() && map.containsKey("use_parent_child_issue")) {
            Boolean useParentChildIssue = Boolean.valueOf(map.get("use_parent_child_issue").toString());
            project.setUseParentChildIssue(useParentChildIssue);
        }

        // Settings start from the new-project defaults; hasProjectSettingChange records whether
        // either setting key was given.
        ProjectSetting projectSetting = ProjectSetting.getDefaultSettingForNewProject();
        boolean hasProjectSettingChange = false;

        // validate for the project_leader_can_edit_project_leader
        if (map.containsKey("project_leader_can_edit_project_leader")) {
            Boolean projectLeaderCanEditProjectLeader = Boolean.valueOf(map.get("project_leader_can_edit_project_leader").toString());
            projectSetting.setProjectLeaderCanEditProjectLeader(projectLeaderCanEditProjectLeader);
            hasProjectSettingChange = true;
        }

        // validate for the use_wiki_tree_view
        if (map.containsKey("use_wiki_tree_view")) {
            Boolean useWikiTreeView = Boolean.valueOf(map.get("use_wiki_tree_view").toString());
            projectSetting.setUseWikiTreeView(useWikiTreeView);
            hasProjectSettingChange = true;
        }

        // The three-argument createProject is used only when a setting key was supplied; otherwise
        // the two-argument form is called and the defaults built above are not passed.
        if (hasProjectSettingChange) {
            projectService.createProject(space, project, projectSetting);
        } else {
            projectService.createProject(space, project);
        }

        // The response includes the settings object whether or not it went to createProject, so
        // without setting keys it shows the getDefaultSettingForNewProject values.
        return createProjectMap(project, Optional.of(projectSetting));
    }

    /**
     * Edits a project of the current space. No isAdmin check is made here; canEditProject for this
     * id decides access. Project fields go through updateProject only when hasChange is set, and
     * the settings are then loaded and saved separately.
     */
    public Map<String, Object> updateProject(Map<String, Object> map) {
        Space space = getCurrentSpace();
        User user = getUserSession().getUser();

        if (user == null || space == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        if (map == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectMap"));
        }

        if (!map.containsKey("id")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.project.id"));
        }

        Integer id = XmlRpcUtil.string2integer(XmlRpcUtil.getEntryToString(map, "id"));
        if (id == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.project.id"));
        }

        // A project belonging to another space is reported as not found, the same as a missing id.
        Project project = projectService.getProject(id);
        if (project == null || !project.getSpaceId().equals(space.getId())) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.projectNotFound"));
        }

        if (!authorizationService.canEditProject(user, id)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        boolean hasChange = false;

        // validate for the name
        if (map.containsKey("name")) {
            String name = XmlRpcUtil.getEntryToString(map, "name");
            // Unlike addProject, blank and invalid names share the invalid-name message here.
            if (StringUtils.isBlank(name) || !isValidProjectName(name)) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.project.name"));
            }

            if (!name.equals(project.getName())) {
                project.setName(name);
                hasChange = true;
            }
        }

        // validate for the key
        if (map.containsKey("key")) {
            String key = XmlRpcUtil.getEntryToString(map, "key");
            if (StringUtils.isBlank(key) || !isValidProjectKey(key)) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.project.key"));
            }

            // Keeping the current key is allowed; the uniqueness query runs only for a new key, so
            // a project is not blocked by its own key.
            if (!key.equals(project.getKey()) && projectService.existProjectByKey(space, key)) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.existProjectKey"));
            }

            if (!key.equals(project.getKey())) {
                project.setKey(key);
                hasChange = true;
            }
        }

        // validate for the use_chart value
        if (map.containsKey("use_chart") && space.getLicence().isGantt()) {
            Boolean useChart = Boolean.valueOf(map.get("use_chart").toString());
            if (useChart != project.getUseChart()) {
                project.setUseChart(useChart);
                hasChange = true;
            }
        }

        // validate for the text_formatting_rule value
        if (map.containsKey("text_formatting_rule")) {
            String rule = XmlRpcUtil.getEntryToString(map, "text_formatting_rule");
            checkTextRenderingEngine(rule);
            project.setTextFormattingRule(rule);
        }

        // validate for the use_parent_child_issue value
        if (space.getLicence().isParentChildIssue() && map.containsKey("use_parent_child_issue")) {
            Boolean useParentChildIssue = Boolean.valueOf(map.get("use_parent_child_issue").toString());
            if (useParentChildIssue != project.getUseParentChildIssue()) {
                project.setUseParentChildIssue(useParentChildIssue);
                hasChange = true;
            }
        }

        // validate for the archived value
        if (map.containsKey("archived")) {
            // Compared as primitives through booleanValue; any value other than "true" in any case
            // means not archived.
            Boolean archived = Boolean.valueOf(map.get("archived").toString());
            if (archived.booleanValue() != project.isArchived()) {
                project.setArchived(archived);
                hasChange = true;
            }
        }

        // The project is read again after update so the response carries stored values such as the
        // updated time.
        if (hasChange) {
            projectService.updateProject(project, user);
            project = projectService.getProject(id);
        }

        // Settings are read after the project update and written with updateProjectSetting only if
        // a setting key was given; the loaded settings are returned either way.
        ProjectSetting projectSetting = projectService.getProjectSetting(project.getId());
        boolean hasProjectSettingChange = false;

        // validate for the project_leader_can_edit_project_leader
        if (map.containsKey("project_leader_can_edit_project_leader")) {
            Boolean projectLeaderCanEditProjectLeader = Boolean.valueOf(map.get("project_leader_can_edit_project_leader").toString());
            projectSetting.setProjectLeaderCanEditProjectLeader(projectLeaderCanEditProjectLeader);
            hasProjectSettingChange = true;
        }

        // validate for the use_wiki_tree_view
        if (map.containsKey("use_wiki_tree_view")) {
            Boolean useWikiTreeView = Boolean.valueOf(map.get("use_wiki_tree_view").toString());
            projectSetting.setUseWikiTreeView(useWikiTreeView);
            hasProjectSettingChange = true;
        }

        if (hasProjectSettingChange) {
            projectService.updateProjectSetting(projectSetting);
        }

        return createProjectMap(project, Optional.of(projectSetting));
    }

    /**
     * Deletes a project of the current space for an admin who may also edit it. The response is
     * built from the entity loaded before deletion and carries no settings.
     */
    public Map<String, Object> deleteProject(Integer id) {
        Space space = getCurrentSpace();
        User user = getUserSession().getUser();

        if (user == null || space == null || !authorizationService.isAdmin(user, space)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        if (id == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.project.id"));
        }

        Project project = projectService.getProject(id);
        if (project == null || !project.getSpaceId().equals(space.getId())) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.projectNotFound"));
        }

        if (!authorizationService.canEditProject(user, id)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        projectService.deleteProject(project, user);

        return createProjectMap(project);
    }

    /**
     * Returns a project's members as maps of id, user_id and name, for an admin allowed to edit
     * the project.
     */
    public Object[] getProjectUsers(Integer id) {
        Space space = getCurrentSpace();
        User user = getUserSession().getUser();

        if (user == null || space == null || !authorizationService.isAdmin(user, space)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        if (id == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.projectId"));
        }

        Project project = projectService.getProject(id);
        if (project == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.projectNotFound"));
        }

        if (!authorizationService.canEditProject(user, id)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        // Each ProjectUserDto is passed to createSimpleUserMap, which takes a User, so only the
        // three basic fields appear in the result.
        List<ProjectUserDto> projectUsers = projectService.findProjectUser(id);

        List<Object> result = new ArrayList<Object>(projectUsers.size());
        for (ProjectUserDto pud : projectUsers) {
            result.add(createSimpleUserMap(pud));
        }

        return result.toArray();
    }

    /**
     * Adds one user to a project and returns the full member list. After the caller and space are
     * present, authorization rests on canEditProject for the project.
     */
    public Object[] addProjectUser(Map<String, Object> map) {
        Space space = getCurrentSpace();
        User user = getUserSession().getUser();

        if (user == null || space == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        if (map == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUserMap"));
        }

        // Either spelling of the project id key is accepted; when both are present, project_id
        // wins.
        if (!map.containsKey("project_id") && !map.containsKey("projectId")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.projectId"));
        }

        if (!map.containsKey("user_id")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.userId"));
        }

        // project_id or projectId is ok
        Integer projectId = XmlRpcUtil.string2integer(XmlRpcUtil.getEntryToString(map, map.containsKey("project_id") ? "project_id" : "projectId"));
        if (projectId == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.projectId"));
        }

        Project project = projectService.getProject(projectId);
        if (project == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.projectNotFound"));
        }

        if (!authorizationService.canEditProject(user, projectId)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        Integer userId = XmlRpcUtil.string2integer(XmlRpcUtil.getEntryToString(map, "user_id"));
        if (userId == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.userId"));
        }

        // Adding an existing member is a no-op, so repeating the call returns the same list
        // without error.
        if (!projectService.belongToProject(projectId, userId)) {
            projectService.addPermission(projectId, userId);
        }

        List<ProjectUserDto> projectUsers = projectService.findProjectUser(projectId);

        List<Object> result = new ArrayList<Object>(projectUsers.size());
        for (ProjectUserDto pud : projectUsers) {
            result.add(createSimpleUserMap(pud));
        }

        return result.toArray();
    }

    /**
     * Removes one user from a project for an admin who may edit it and returns the remaining
     * members.
     */
    public Object[] deleteProjectUser(Map<String, Object> map) {
        Space space = getCurrentSpace();
        User user = getUserSession().getUser();

        if (user == null || space == null || !authorizationService.isAdmin(user, space)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        if (map == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUserMap"));
        }

        if (!map.containsKey("project_id") && !map.containsKey("projectId")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.projectId"));
        }

        if (!map.containsKey("user_id")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.userId"));
        }

        // project_id or projectId is ok
        Integer projectId = XmlRpcUtil.string2integer(XmlRpcUtil.getEntryToString(map, map.containsKey("project_id") ? "project_id" : "projectId"));
        if (projectId == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.projectId"));
        }

        Project project = projectService.getProject(projectId);
        if (project == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.projectNotFound"));
        }

        if (!authorizationService.canEditProject(user, projectId)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        Integer userId = XmlRpcUtil.string2integer(XmlRpcUtil.getEntryToString(map, "user_id"));
        if (userId == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.userId"));
        }

        // Removing a non-member is a no-op; cancelPermission takes a list, so the single id is
        // wrapped.
        if (projectService.belongToProject(projectId, userId)) {
            projectService.cancelPermission(projectId, Arrays.asList(userId));
        }

        List<ProjectUserDto> projectUsers = projectService.findProjectUser(projectId);

        List<Object> result = new ArrayList<Object>(projectUsers.size());
        for (ProjectUserDto pud : projectUsers) {
            result.add(createSimpleUserMap(pud));
        }

        return result.toArray();
    }

    /**
     * Sets a project's membership from one id or an array of ids. Ids that are not available users
     * of this space are dropped silently before changePermissions runs. Example: user_id [5, 7,
     * 99] where 99 is not an available user passes [5, 7].
     */
    public Object[] updateProjectUsers(Map<String, Object> map) {
        Space space = getCurrentSpace();
        User user = getUserSession().getUser();

        if (user == null || space == null || !authorizationService.isAdmin(user, space)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        if (map == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUserMap"));
        }

        if (!map.containsKey("project_id") && !map.containsKey("projectId")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.projectId"));
        }
        if (!map.containsKey("user_id")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.userId"));
        }

        // project_id or projectId is ok
        Integer projectId = XmlRpcUtil.string2integer(XmlRpcUtil.getEntryToString(map, map.containsKey("project_id") ? "project_id" : "projectId"));
        if (projectId == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.projectId"));
        }

        Project project = projectService.getProject(projectId);
        if (project == null || !project.getSpaceId().equals(space.getId())) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.projectNotFound"));
        }

        // Starts empty so that a null user_id value, which matches neither branch below, ends in
        // the required-id error.
        Integer[] userId = new Integer[0];

        Object obj = map.get("user_id");
        if (obj instanceof Object[]) {
            userId = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
        } else if (obj instanceof Object) {
            // A single value is read from its string form; one that string2integer cannot turn
            // into an Integer is refused rather than dropped.
            Integer i = XmlRpcUtil.string2integer(obj.toString());
            if (i == null) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.userId"));
            }
            userId = new Integer[]{i};
        }
        // Covers objectArray2integerArray returning null as well as an empty array; both give the
        // required-id error.
        if (userId == null || userId.length == 0) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.projectUser.userId"));
        }

        // keep only ids of available users in this space
        Map<Integer, User> userMap = new HashMap<Integer, User>();
        // Lookup of the space's available users by id, so each requested id is tested with one
        // hash lookup.
        List<User> users = userService.getAvailableUsers(space.getId());

        for (User u : users) {
            userMap.put(u.getId(), u);
        }

        List<Integer> checked = new ArrayList<Integer>(userId.length);
        for (int i = 0; i < userId.length; i++) {
            if (userMap.containsKey(userId[i])) {
                checked.add(userId[i]);
            }
        }

        // Copied into an int array because changePermissions takes primitives; the list holds only
        // ids found as keys of userMap.
        int[] checkedIds = new int[checked.size()];
        for (int i = 0; i < checked.size(); i++) {
            checkedIds[i] = checked.get(i);
        }

        projectService.changePermissions(projectId, checkedIds);

        List<ProjectUserDto> projectUsers = projectService.findProjectUser(projectId);

        List<Object> result = new ArrayList<Object>(projectUsers.size());
        for (ProjectUserDto pud : projectUsers) {
            result.add(createSimpleUserMap(pud));
        }

        return result.toArray();
    }

    /**
     * Creates a custom field on a project. The project id is required first; validateCustomField
     * then checks caller, project, edit right and licence; createAttribute parses the map and
     * getIssueTypeIds resolves the issue types before attributeService stores both.
     */
    public Map<String, Object> addCustomField(Map<String, Object> map) {
        if (map == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.attributeMap"));
        }
        // projectId OR project_id is ok
        Integer projectId = XmlRpcUtil.string2integer(XmlRpcUtil.getEntryToString(map, map.containsKey("project_id") ? "project_id" : "projectId"));
        if (projectId == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.attribute.projectId"));
        }
        validateCustomField(projectId);

        // add attribute
        Attribute attribute = createAttribute(projectId, map);
        // getIssueTypeIds needs an issueTypes key even when it is empty; an empty value links the
        // field to every issue type of the project.
        Integer[] issueTypeIds = getIssueTypeIds(projectId, map);
        attributeService.createAttribute(attribute, issueTypeIds);

        return responseCustomField(attribute);
    }

    /**
     * Updates a custom field found by the map's id. mergeAttribute loads and overwrites it before
     * validateCustomField runs, because the project to check is known only from the stored
     * attribute; lookup and input errors therefore come before authorization errors.
     */
    public Map<String, Object> updateCustomField(Map<String, Object> map) {
        if (map == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.attributeMap"));
        }

        Attribute attribute = mergeAttribute(map);
        validateCustomField(attribute.getProjectId());
        Integer[] issueTypeIds = getIssueTypeIds(attribute.getProjectId(), map);
        attributeService.updateAttribute(attribute, issueTypeIds);

        return responseCustomField(attribute);
    }

    /**
     * Deletes a custom field after the same project, right and licence checks, and answers with a
     * response built from the attribute as loaded.
     */
    public Map<String, Object> deleteCustomField(Integer attributeId) {

        if (attributeId == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.attributeId"));
        }

        Attribute attribute = attributeService.getAttribute(attributeId);

        if (attribute == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attributeId", attributeId.toString()));
        }

        validateCustomField(attribute.getProjectId());

        // Loaded again for attributeService.delete; validateCustomField has already refused a
        // missing project or one from another space.
        Project project = projectService.getProject(attribute.getProjectId());

        attributeService.delete(attribute, getCurrentSpace(), project);

        return responseCustomField(attribute);
    }

    /**
     * Shorthand for a project map without settings, with a fresh locale context and formatter.
     */
    final Map<String, Object> createProjectMap(Project project) {
        return createProjectMap(project, Optional.empty());
    }

    final Map<String, Object> createProjectMap(Project project, Optional<ProjectSetting> projectSetting) {
        LocaleContext localeContext = LocaleUtil.createLocaleContext(getCurrentSpace(), getUserSession().getUser());
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        return createProjectMap(project, projectSetting, localeContext, dateFormat);
    }

    /**
     * Builds the response map shared by all project calls. url is the request's base URL plus
     * /projects/ and the key. use_chart and use_parent_child_issue appear only when the space
     * licence has the feature, created_on and updated_on only when set, and the two setting keys
     * only when projectSetting holds a value.
     */
    final Map<String, Object> createProjectMap(Project project, Optional<ProjectSetting> projectSetting,
                                               LocaleContext localeContext, DateFormat dateFormat) {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("id", project.getId());
        map.put("key", project.getKey());
        map.put("name", project.getName());
        map.put("url", getSpaceUrl() + "/projects/" + project.getKey());

        // text_formatting_rule is read from the engine that wikiService picks for the project, not
        // straight from a project field.
        TextRenderingEngine textRenderingEngine = wikiService.getTextRenderingEngine(project);
        map.put("text_formatting_rule", textRenderingEngine.getTextFormattingRule());

        if (getCurrentSpace().getLicence().isGantt()) {
            map.put("use_chart", project.getUseChart());
        }
        map.put("archived", project.isArchived());
        if (getCurrentSpace().getLicence().isParentChildIssue()) {
            map.put("use_parent_child_issue", project.getUseParentChildIssue());
        }

        // Times are shifted into the caller's zone by localeContext and written as 14 digits, from
        // year down to seconds.
        if (project.getCreated() != null) {
            map.put("created_on", dateFormat.format(localeContext.shiftTimeZone(project.getCreated())));
        }
        if (project.getUpdated() != null) {
            map.put("updated_on", dateFormat.format(localeContext.shiftTimeZone(project.getUpdated())));
        }

        projectSetting.ifPresent(ps -> {
            map.put("project_leader_can_edit_project_leader", ps.getProjectLeaderCanEditProjectLeader());
            map.put("use_wiki_tree_view", ps.getUseWikiTreeView());
        });

        return map;
    }

    /**
     * Builds one user map with a fresh locale context and formatter; callers that build many use
     * the three-argument form to share them.
     */
    final Map<String, Object> createUserMap(User user) {
        LocaleContext localeContext = LocaleUtil.createLocaleContext(getCurrentSpace(), getUserSession().getUser());
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        return createUserMap(user, localeContext, dateFormat);
    }

    /**
     * Response map for a user: ids, name, address, the role name from getRoleName, a nested
     * mail_setting map with the mail and comment flags, and formatted created_on and updated_on
     * when they are set.
     */
    final Map<String, Object> createUserMap(User user, LocaleContext localeContext, DateFormat dateFormat) {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("id", user.getId());
        map.put("user_id", user.getUserId());
        map.put("name", user.getName());
        map.put("mail_address", user.getMailAddress());
        // A role type outside the six known groups comes out as an empty string.
        map.put("role", getRoleName(user.getRoleType()));

        Map<String, Object> mailSetting = new HashMap<String, Object>();
        mailSetting.put("mail", user.getMail().getMail());
        mailSetting.put("comment", user.getMail().getComment());
        map.put("mail_setting", mailSetting);

        if (user.getCreated() != null) {
            map.put("created_on", dateFormat.format(localeContext.shiftTimeZone(user.getCreated())));
        }
        if (user.getUpdated() != null) {
            map.put("updated_on", dateFormat.format(localeContext.shiftTimeZone(user.getUpdated())));
        }

        return map;
    }

    /**
     * Minimal member map with id, user_id and name only, used by the project membership calls.
     */
    final Map<String, Object> createSimpleUserMap(User user) {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("id", user.getId());
        map.put("user_id", user.getUserId());
        map.put("name", user.getName());

        return map;
    }

    /**
     * Maps a Role group constant to its wire name; for example Role.GROUP_USER gives "reporter".
     * Any other value returns an empty string instead of failing.
     */
    final String getRoleName(int roleType) {
        if (roleType == Role.GROUP_ADMIN) {
            return ROLE_NAME_ADMIN;
        } else if (roleType == Role.GROUP_DEVELOPER) {
            return ROLE_NAME_DEVELOPER;
        } else if (roleType == Role.GROUP_USER) {
            return ROLE_NAME_REPORTER;
        } else if (roleType == Role.GROUP_VIEWER) {
            return ROLE_NAME_VIEWER;
        } else if (roleType == Role.GROUP_GUEST_REPORTER) {
            return ROLE_NAME_GUEST_REPORTER;
        } else if (roleType == Role.GROUP_GUEST_VIEWER) {
            return ROLE_NAME_GUEST_VIEWER;
        }
        return "";
    }

    /**
     * Inverse of getRoleName, except that an unknown or null name falls back to
     * Role.GROUP_DEVELOPER; addUser and updateUser check SET_ROLE_NAME first, so they never reach
     * the fallback.
     */
    final int getRoleTypeByName(String roleName) {
        if (ROLE_NAME_ADMIN.equals(roleName)) {
            return Role.GROUP_ADMIN;
        } else if (ROLE_NAME_DEVELOPER.equals(roleName)) {
            return Role.GROUP_DEVELOPER;
        } else if (ROLE_NAME_REPORTER.equals(roleName)) {
            return Role.GROUP_USER;
        } else if (ROLE_NAME_VIEWER.equals(roleName)) {
            return Role.GROUP_VIEWER;
        } else if (ROLE_NAME_GUEST_REPORTER.equals(roleName)) {
            return Role.GROUP_GUEST_REPORTER;
        } else if (ROLE_NAME_GUEST_VIEWER.equals(roleName)) {
            return Role.GROUP_GUEST_VIEWER;
        }

        // otherwise "normal-user" (GROUP_DEVELOPER)
        return Role.GROUP_DEVELOPER;
    }

    /**
     * The id is passed as a String so MessageFormat applies no number grouping, which in many
     * locales would turn 12345 into 12,345. Example: id 42 gives UserIcon.action?iconId=42&t=
     * followed by the current 14-digit timestamp.
     */
    final String createUserOriginalIconUrl(User user) {
        return MessageFormat.format(ORIGINAL_USER_ICON_URL_FORMAT,
                user.getId().toString(),
                new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }

    // --- Component lookups from the S2 container.

    private final UserSession getUserSession() {
        // Looked up from the S2 container on every call rather than kept in a field.
        return (UserSession) SingletonS2ContainerFactory.getContainer().getComponent(UserSession.class);
    }

    private final Space getCurrentSpace() {
        // The current space comes from the context component in the container; callers treat a
        // null space as unauthorized.
        return ((BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class)).getSpace();
    }

    private final String getSpaceUrl() {
        // Base URL of the container's current request, used to build project URLs.
        return ServletUtil.getBaseUrl(SingletonS2ContainerFactory.getContainer().getRequest()).toString();
    }

    private final boolean hasNotBlankEntry(Map<String, Object> map, String key) {
        // True only when the key is present and its value's string form has a non-whitespace
        // character. Example: {"name": " "} gives false, {"name": "a"} gives true.
        return map.containsKey(key) && StringUtils.isNotBlank(map.get(key).toString());
    }

    private final boolean isValidUserName(String name) {
        // Bounds count UTF-16 chars: 1 to 100 for user names.
        return name.length() >= 1 && name.length() <= 100;
    }

    private final boolean isValidUserId(String userId) {
        // The length range 3..255 is tested first, so input outside it never reaches the matcher.
        return userId.length() >= 3 && userId.length() <= 255 && PATTERN_USER_ID.matcher(userId).matches();
    }

    private final boolean isValidProjectName(String name) {
        // Project names must be 1 to 25 characters.
        return name.length() >= 1 && name.length() <= 25;
    }

    private final boolean isValidProjectKey(String key) {
        // Project keys must be 1 to 25 characters and match PATTERN_PROJECT_KEY in full, as
        // matches requires.
        return key.length() >= 1 && key.length() <= 25 && PATTERN_PROJECT_KEY.matcher(key).matches();
    }

    private final boolean isValidMailAddress(String mailAddress) {
        // Only bounds the length to 1..320; the call sites leave syntax to EmailValidator.
        return mailAddress.length() >= 1 && mailAddress.length() <= 320;
    }

    /**
     * Stores uploaded bytes as the icon of a user that already has an id. It removes the files in
     * the space's icon directory named after the id, checks that the bytes are a supported image,
     * copies them to a temp file named with the detected format and uploads that file through
     * s3StorageSupport or UploadUserIconImageSupport. Failures surface as the invalid icon data
     * error, and a temp file, once created, is deleted in the finally block.
     */
    private void updateOrigialIcon(User user, byte[] data) {
        final String imageName = user.getId().toString();
        File iconDir = spaceResourceLocatorService.getUserIconDirectory(getCurrentSpace().getId());
        // The filter deletes matching files as a side effect while listing, and the returned array
        // is not used. For id 42 it removes 42.png or 42.GIF but not 420.png, because the prefix
        // includes the dot.
        if (iconDir.exists()) {
            iconDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.toLowerCase().startsWith(imageName + ".")) {
                        if (!new File(dir.getAbsolutePath() + File.separatorChar + name).delete()) {
                            log.info("存在する画像ファイルが削除できませんでした [image path=" + dir.getAbsolutePath() + File.separatorChar + name + ", imageName=" + imageName + "]");
                        }
                    }
                    return name.toLowerCase().startsWith(imageName + ".");
                }
            });
        } else {
            // A missing directory is created; if that fails, the upload ends with the invalid icon
            // data error before any image work.
            if (!iconDir.mkdirs()) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.icon.data"));
            }
        }

        File temp = null;
        FileOutputStream outputStream = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ImageInputStream iis = ImageUtils.createImageInputStream(bais);
            // Support and format are read from the bytes alone, since no client-given file name is
            // passed, so the stored suffix follows the real image format.
            if (!ImageUtils.isSupported(iis)) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.icon.data"));
            }
            String formatName = ImageUtils.getFormatName(iis);
            if (formatName != null) {
                // A format name containing bmp, in any case, is stored with a gif suffix; other
                // names are used as reported.
                if (formatName.toLowerCase().indexOf("bmp") > -1) {
                    formatName = "gif";
                }
            } else {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.icon.data"));
            }
            bais.close();

            // The temp file's suffix carries the format name so the uploader gets a file named for
            // its type.
            temp = File.createTempFile("backlog-user-icon-upload-", "." + formatName);

            outputStream = new FileOutputStream(temp);
            outputStream.write(data);

            // Closed here so the file is complete before upload; the finally block also closes it
            // on paths that leave the try early.
            IOUtil.close(outputStream);

            // Both storage paths get the temp file, a target path of the form icon directory,
            // separator, id, dot, format, and the user id.
            if (useS3Icon) {
                String tempImageName = iconDir.getAbsolutePath() + File.separatorChar + imageName + "." + formatName;
                s3StorageSupport.setImageInfo(getCurrentSpace().getId(), temp, tempImageName, user.getId().toString());
                s3StorageSupport.store();
            } else {
                new UploadUserIconImageSupport(iconDir).uploadImage(temp, iconDir.getAbsolutePath() + File.separatorChar + imageName + "." + formatName, user.getId().toString());
            }
        } catch (Exception e) {
            // Any Exception raised in the try block is logged and replaced by the invalid icon
            // data error.
            log.warn(e, e);
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.icon.data"));
        } finally {
            IOUtil.close(outputStream);
            if (temp != null) {
                try {
                    // A failed temp file deletion is only logged, so it does not hide the outcome
                    // of the upload.
                    FileUtils.forceDelete(temp);
                } catch (IOException ioe) {
                    log.error(ioe, ioe);
                }
            }
        }

    }

    /**
     * 共通処理
     *
     * @param projectId
     */
    protected void validateCustomField(Integer projectId) {
        // Shared gate for the custom-field calls: a user and space must be present, the project
        // must exist in this space, the caller must be able to edit it and the space licence must
        // include attributes, checked in that order.
        Space space = getCurrentSpace();
        User user = getUserSession().getUser();

        // ユーザチェック
        if (user == null || space == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        Project project = projectService.getProject(projectId);
        // プロジェクトチェック
        if (project == null || !project.getSpaceId().equals(space.getId())) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.projectNotFound"));
        }

        // アクセス権限チェック
        if (!authorizationService.canEditProject(user, projectId)) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.unauthorized"));
        }

        // プランチェック
        if (!space.getLicence().isAttribute()) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.plan"));
        }

    }

    /**
     * パラメータから独自項目を生成
     *
     * @param projectId
     * @param map
     */
    protected Attribute createAttribute(Integer projectId, Map<String, Object> map) {
        // Builds an unsaved Attribute from the request. name and a type id are required; the type
        // id must be known to CustomFieldUIType, whose attribute type sets attributeTypeId, and
        // the type-specific options go into propertyJson.
        Attribute attribute = new Attribute();
        attribute.setProjectId(projectId);

        // Only a null name is refused; an empty string is accepted as the label.
        String name = XmlRpcUtil.getEntryToString(map, "name");
        if (name == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.attribute.name"));
        }

        // type_idまたはtypeIdを許容する
        Integer typeId = XmlRpcUtil.string2integer(XmlRpcUtil.getEntryToString(map, map.containsKey("type_id") ? "type_id" : "typeId"));
        // type_id takes precedence over typeId when both keys are present; a missing key, or a
        // value string2integer does not turn into an Integer, gives the required error naming the
        // field.
        if (typeId == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.attribute.typeId", name));
        }
        CustomFieldUIType uiType = CustomFieldUIType.get(typeId);
        if (uiType == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attribute.typeId", name, typeId.toString()));
        }
        Integer attributeTypeId = uiType.getAttributeType().getId();
        attribute.setAttributeTypeId(attributeTypeId);
        attribute.setLabel(name);

        String description = XmlRpcUtil.getEntryToString(map, "description");
        // An absent description becomes an empty string and an absent required flag becomes false.
        attribute.setDescription(description == null ? "" : description);

        Boolean required = XmlRpcUtil.getEntryToBoolean(map, "required");
        attribute.setRequired(required == null ? false : required);

        // useIssueType is true only for a non-empty issueTypes value; an empty one leaves it
        // false, while getIssueTypeIds then links every issue type.
        Integer[] issueTypes = XmlRpcUtil.object2integerArray(map.get("issueTypes"));
        boolean useIssueType = !ArrayUtils.isEmpty(issueTypes);
        attribute.setUseIssueType(useIssueType);

        try {
            // A JSON writing error is wrapped in XmlRpcRuntimeException; validation errors raised
            // inside the builders propagate as thrown.
            String propertyJson = getAttributePropertyJson(uiType, map);
            attribute.setPropertyJson(propertyJson);
        } catch (JSONException e) {
            throw new XmlRpcRuntimeException(e);
        }

        return attribute;
    }

    /**
     * パラメータから独自項目を上書き
     *
     * @param map
     */
    protected Attribute mergeAttribute(Map<String, Object> map) {

        // Loads the stored attribute, overwrites label, description, required, useIssueType and,
        // when given, display order, then rebuilds propertyJson. An omitted description or
        // required flag resets to empty and false instead of keeping the stored value.
        Integer id = XmlRpcUtil.string2integer(XmlRpcUtil.getEntryToString(map, "id"));
        if (id == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.attributeId"));
        }

        Attribute attribute = attributeService.getAttribute(id);
        if (attribute == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attributeId", id.toString()));
        }

        String name = XmlRpcUtil.getEntryToString(map, "name");
        if (name == null) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.attribute.name"));
        }
        attribute.setLabel(name);

        String description = XmlRpcUtil.getEntryToString(map, "description");
        attribute.setDescription(description == null ? "" : description);

        Boolean required = XmlRpcUtil.getEntryToBoolean(map, "required");
        attribute.setRequired(required == null ? false : required);

        Integer[] issueTypes = XmlRpcUtil.object2integerArray(map.get("issueTypes"));
        boolean useIssueType = !ArrayUtils.isEmpty(issueTypes);
        attribute.setUseIssueType(useIssueType);

        // The stored display order is kept when display_order is absent or not turned into an
        // Integer.
        Integer displayOrder = XmlRpcUtil.string2integer(XmlRpcUtil.getEntryToString(map, "display_order"));
        attribute.setDisplayOrder(displayOrder == null ? attribute.getDisplayOrder() : displayOrder);

        // The UI type comes from the stored attribute, not the request, so an update cannot change
        // a field's type and any type_id in the map is ignored.
        CustomFieldUIType uiType = CustomFieldUIType.create(attribute);
        try {
            String propertyJson = getAttributePropertyJson(uiType, map);
            attribute.setPropertyJson(propertyJson);
        } catch (JSONException e) {
            throw new XmlRpcRuntimeException(e);
        }

        return attribute;
    }

    /**
     * レスポンス生成
     *
     * @param attribute
     */
    protected Map<String, Object> responseCustomField(Attribute attribute) {
        // 作成された属性をレスポンスとして返却
        XmlRpcAttributeDefResult result = new XmlRpcAttributeDefResult(attributeService, issueTypeService);
        // The response describes the given attribute through AttributeDef and an
        // XmlRpcAttributeDefResult built for each call from attributeService and issueTypeService.
        AttributeDef def = AttributeDef.create(attribute);
        Map<String, Object> response = result.createResponse(def);
        return response;
    }

    /**
     * Picks the property JSON builder by UI type; an unhandled type yields null, which
     * createAttribute and mergeAttribute store as propertyJson.
     */
    protected String getAttributePropertyJson(CustomFieldUIType uiType, Map<String, Object> map) throws JSONException {
        switch (uiType) {
            case TEXT:
            case TEXTAREA:
                return getAttributeTextPropertyJson(uiType, map);
            case NUMERIC:
                return getAttributeNumericPropertyJson(uiType, map);
            case DATE:
                return getAttributeDatePropertyJson(uiType, map);
            case SINGLE_LIST:
            case MULTIPLE_LIST:
            case RADIO:
            case CHECKBOX:
                return getAttributeListPropertyJson(uiType, map);
            default:
                return null;
        }
    }

    /**
     * Writes only a uiType entry: 1 for TEXT and 2 for the other type routed here, TEXTAREA.
     */
    protected String getAttributeTextPropertyJson(CustomFieldUIType uiType, Map<String, Object> map) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter jsonWriter = new JSONWriter(writer);
        jsonWriter.object();
        int uiTypeId = uiType == CustomFieldUIType.TEXT ? 1 : 2;
        jsonWriter.key("uiType").value(uiTypeId);
        jsonWriter.endObject();
        return writer.toString();
    }

    /**
     * Writes uiType 1 plus min, max and initialValue when present, each parsed with
     * Double.parseDouble, and unit as plain text. Example: {min: "0", max: "10.5"} writes min and
     * max as the numbers 0 and 10.5, while "abc" for min fails with the invalid-min error naming
     * the field.
     */
    protected String getAttributeNumericPropertyJson(CustomFieldUIType uiType, Map<String, Object> map) throws JSONException {
        String name = XmlRpcUtil.getEntryToString(map, "name");
        StringWriter writer = new StringWriter();
        JSONWriter jsonWriter = new JSONWriter(writer);
        jsonWriter.object();
        jsonWriter.key("uiType").value(1);
        if (map.containsKey("min")) {
            String minString = map.get("min").toString();
            double min;
            try {
                min = Double.parseDouble(minString);
                jsonWriter.key("min").value(min);
            } catch (NumberFormatException e) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attribute.min", name));
            }
        }
        if (map.containsKey("max")) {
            String maxString = map.get("max").toString();
            double max;
            try {
                max = Double.parseDouble(maxString);
                jsonWriter.key("max").value(max);
            } catch (NumberFormatException e) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attribute.max", name));
            }
        }
        if (map.containsKey("initial_value")) {
            String initialString = map.get("initial_value").toString();
            double initialValue;
            try {
                initialValue = Double.parseDouble(initialString);
                jsonWriter.key("initialValue").value(initialValue);
            } catch (NumberFormatException e) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attribute.initialValue", name));
            }
        }
        if (map.containsKey("unit")) {
            String unitString = map.get("unit").toString();
            jsonWriter.key("unit").value(unitString);
        }
        jsonWriter.endObject();
        return writer.toString();
    }

    /**
     * Writes uiType 1, an optional initial value rule and optional min and max dates.
     * initial_value_type must parse to 1, 2 or 3; type 2 also needs an integer initial_shift and
     * type 3 an initial_date. Dates are read as yyyyMMdd and written as yyyy/MM/dd.
     */
    protected String getAttributeDatePropertyJson(CustomFieldUIType uiType, Map<String, Object> map) throws JSONException {
        String name = XmlRpcUtil.getEntryToString(map, "name");
        StringWriter writer = new StringWriter();
        JSONWriter jsonWriter = new JSONWriter(writer);
        jsonWriter.object();
        jsonWriter.key("uiType").value(1);

        if (map.containsKey("initial_value_type")) {
            String initialValueTypeString = map.get("initial_value_type").toString();
            int initialValueType;
            try {
                initialValueType = Integer.parseInt(initialValueTypeString);
            } catch (NumberFormatException e) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attribute.initialValueType", name));
            }
            // Out-of-range values such as 0 or 4 get the same error as values that do not parse.
            if (initialValueType < 1 || initialValueType > 3) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attribute.initialValueType", name));
            }
            jsonWriter.key("initialValueType").value(initialValueType);
            // Type 1 writes only initialValueType; types 2 and 3 add the shift or the date that
            // each one requires.
            if (initialValueType == 2) {
                if (!map.containsKey("initial_shift")) {
                    throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.attribute.initialShift", name));
                }
                try {
                    int initialShift = Integer.parseInt(map.get("initial_shift").toString());
                    jsonWriter.key("initialShift").value(initialShift);
                } catch (NumberFormatException e) {
                    throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attribute.initialShift", name));
                }
            } else if (initialValueType == 3) {
                if (!map.containsKey("initial_date")) {
                    throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.attribute.initialDate", name));
                }
                try {
                    // The date is reformatted rather than stored as sent: eight digits in yyyyMMdd
                    // order come out as yyyy/MM/dd.
                    Date initialDate = new SimpleDateFormat("yyyyMMdd").parse(map.get("initial_date").toString());
                    String systemInitialDate = new SimpleDateFormat("yyyy/MM/dd").format(initialDate);
                    jsonWriter.key("initialDate").value(systemInitialDate);
                } catch (ParseException e) {
                    throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attribute.initialDate", name));
                }
            }
        }
        // min and max go through the same yyyyMMdd to yyyy/MM/dd conversion as initial_date, each
        // with its own error key.
        if (map.containsKey("min")) {
            try {
                Date minDate = new SimpleDateFormat("yyyyMMdd").parse(map.get("min").toString());
                String systemMinDate = new SimpleDateFormat("yyyy/MM/dd").format(minDate);
                jsonWriter.key("min").value(systemMinDate);
            } catch (ParseException e) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attribute.min", name));
            }
        }
        if (map.containsKey("max")) {
            try {
                Date minDate = new SimpleDateFormat("yyyyMMdd").parse(map.get("max").toString());
                String systemMinDate = new SimpleDateFormat("yyyy/MM/dd").format(minDate);
                jsonWriter.key("max").value(systemMinDate);
            } catch (ParseException e) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attribute.max", name));
            }
        }

        jsonWriter.endObject();
        return writer.toString();
    }

    /**
     * Writes list options: a uiType code and, for types that allow several choices, multiple true;
     * then seq and the items array; then allowInput when given. Combobox types use uiType 1, RADIO
     * 2 and CHECKBOX 3.
     */
    protected String getAttributeListPropertyJson(CustomFieldUIType uiType, Map<String, Object> map) throws JSONException {
        String name = XmlRpcUtil.getEntryToString(map, "name");
        StringWriter writer = new StringWriter();
        JSONWriter jsonWriter = new JSONWriter(writer);
        jsonWriter.object();

        if (uiType.isCombobox()) {
            jsonWriter.key("uiType").value(1);
            if (uiType == CustomFieldUIType.MULTIPLE_LIST) {
                jsonWriter.key("multiple").value(true);
            }

        } else if (uiType == CustomFieldUIType.RADIO) {
            jsonWriter.key("uiType").value(2);
        } else if (uiType == CustomFieldUIType.CHECKBOX) {
            jsonWriter.key("uiType").value(3);
            jsonWriter.key("multiple").value(true);
        }

        // items may be any value that object2Array turns into an array; entries that are not maps
        // are skipped, yet they still count in seq and in the positions used as ids.
        Object[] items = XmlRpcUtil.object2Array(map.get("items"));
        Boolean required = XmlRpcUtil.getEntryToBoolean(map, "required");
        // seq is the number of raw entries, not of items written. Example: [{name: "A"}, "x",
        // {name: "B"}] gives seq 3 and items with ids and display orders 0 and 2.
        jsonWriter.key("seq").value(items.length);
        jsonWriter.key("items").array();
        int length = 0;
        for (int i = 0; i < items.length; i++) {
            Object item = items[i];
            if (item instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> itemMap = (Map<String, Object>) item;
                // A map entry without a name fails the whole call, naming the field.
                if (!itemMap.containsKey("name")) {
                    throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.attribute.items", name));
                }
                jsonWriter.object();
                jsonWriter.key("id").value(i);
                String label = itemMap.get("name").toString();
                jsonWriter.key("label").value(label);
                jsonWriter.key("displayOrder").value(i);
                jsonWriter.endObject();
                length++;
            }
        }
        jsonWriter.endArray();
        // length counts the items written; a required list field with none written is refused.
        if (required != null && required && length == 0) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.attribute.items", name));
        }

        // allow_input is refused for combobox types; for RADIO and CHECKBOX it is written as
        // getEntryToBoolean returns it.
        if (map.containsKey("allow_input")) {
            if (uiType.isCombobox()) {
                throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attribute.allowInput", name));
            }
            Boolean allowInput = XmlRpcUtil.getEntryToBoolean(map, "allow_input");
            jsonWriter.key("allowInput").value(allowInput);
        }
        jsonWriter.endObject();
        return writer.toString();
    }

    /**
     * パラメータから種別メンバー生成
     *
     * @param map
     */
    protected Integer[] getIssueTypeIds(Integer projectId, Map<String, Object> map) {
        // Resolves the issue types a field applies to. The issueTypes key must exist. An empty
        // value returns every issue type id found in the project's IssueTypeAttributes; otherwise
        // each requested id must be among them. Example: with types 10 and 11, [11] returns [11],
        // [12] fails naming 12, and [] returns both.
        String name = XmlRpcUtil.getEntryToString(map, "name");
        if (!map.containsKey("issueTypes")) {
            throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.required.attribute.issueTypes", name));
        }
        final Integer[] requestIssueTypes = XmlRpcUtil.object2integerArray(map.get("issueTypes"));
        // Loaded once and then scanned linearly for each requested id.
        List<IssueTypeAttributes> attributes = attributeService.getIssueTypeAttributes(projectId);
        if (ArrayUtils.isEmpty(requestIssueTypes)) {
            // 種別指定無しは全ての種別
            Collection<Integer> collect = CollectionUtils.collect(attributes, new Transformer() {
                public Object transform(Object input) {
                    IssueTypeAttributes attribute = (IssueTypeAttributes) input;
                    return attribute.getIssueTypeId();
                }
            });
            // The ids gathered by the Transformer are copied into an Integer array in the list's
            // order.
            return new ArrayList<Integer>(collect).toArray(new Integer[] {});
        } else {
            for (Integer requestIssueType : requestIssueTypes) {
                boolean exist = CollectionUtils.exists(attributes, new Predicate() {
                    public boolean evaluate(Object object) {
                        IssueTypeAttributes attribute = (IssueTypeAttributes) object;
                        return requestIssueType.equals(attribute.getIssueTypeId());
                    }
                });
                // The first unknown id ends the call; when all are known, the requested array is
                // returned as given, duplicates included.
                if (!exist) { throw new XmlRpcRuntimeException(XmlRpcUtil.getText("err.xmlrpc.invalid.attribute.issueTypes", name, requestIssueType.toString())); }
            }
            return requestIssueTypes;
        }
    }
}
