/*
 * Handles a space administrator's user management: listing users, adding a user, editing profile,
 * role, mail and group/project membership, changing a password and deleting a user. Request values
 * reach the fields through the @RequestParam setters before an action method runs. Each action
 * method first checks the login user's rights and returns a result name that picks the view;
 * "none" means the response was already written. The user, projectIds and partyIds fields hold the
 * submitted form first and are then replaced with stored or saved data for the view. Public
 * getters build the lists and JSON strings that the pages read.
 */
package jp.co.cyrera.backlog.webwork.user;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import com.opensymphony.webwork.ServletActionContext;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.dto.FindUserCondition;
import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.entity.AuthType;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectParty;
import jp.co.cyrera.backlog.entity.Role;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserOriginalData;
import jp.co.cyrera.backlog.entity.UserSetting;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.ExpiredSessionService;
import jp.co.cyrera.backlog.service.PartyService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.service.account.UserOriginalDataService;
import jp.co.cyrera.backlog.service.icon.IconService;
import jp.co.cyrera.backlog.support.S3StorageSupport;
import jp.co.cyrera.backlog.support.upload.UploadImageException;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.DigestUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.util.locale.Language;
import jp.co.cyrera.backlog.webwork.CookieHelper;
import jp.co.cyrera.backlog.webwork.XFrameOptionsConfigurable;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.UserActionMixin;
import jp.co.cyrera.backlog.webwork.util.MailUtil;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.tools.generic.DateTool;

public class EditUser extends AbstractEditUserAction
        implements UserActionMixin, XFrameOptionsConfigurable
{
    /**
     * The logger uses a fixed category string instead of this class, so messages from this action
     * are filed under that category.
     */
    private Log log = LogFactory.getLog("S3StorageSupport");
    private static final long serialVersionUID = -6413470462638145358L;
    private UserService userService;
    private IconService iconService;
    private UserOriginalDataService userOriginalDataService;
    private CyreraAccountService cyreraAccountService;
    private PartyService partyService;
    private boolean useS3Icon;
    private S3StorageSupport s3StorageSupport;
    private ExpiredSessionService expiredSessionService;
    
    /**
     * Holds the submitted form values when an action starts; display and save actions replace it
     * with the stored or saved entity, so the view shows persisted data.
     */
    private User user;
    /**
     * In update this carries the submitted name, mail address and icon; it is then replaced by the
     * stored record, with the changes applied, once that record is saved.
     */
    private UserOriginalData userOriginalData;
    /**
     * Stored inverted: add and update write its negation into UserSetting.useCollapseComment, and
     * displayUpdateInput reads it back negated.
     */
    boolean disabledCollapseComment;
    boolean useShortcutKey;
    private String confirmPassword;
    /**
     * Starts as an empty array so the loops and the containsAll check work when the request sends
     * no project ids.
     */
    private Integer[] projectIds = new Integer[0];
    private Integer roleType;
    private Integer partyId;
    /**
     * Starts as an empty array for the same reason as projectIds; an empty array means no group
     * memberships.
     */
    private Integer[] partyIds = new Integer[0];
    private Integer projectId;
    /**
     * The list search condition. listUserAsync works on a clone of it, and getQueryString
     * serialises it back into request parameters.
     */
    private FindUserCondition q;
    /**
     * When set, add returns "permission" instead of the normal result, and containsProjectIds
     * counts this id as selected.
     */
    private Integer myProjectId;
    private Project project;
    private String projectKey;
    private String previousForm;
    /**
     * Filled only by displayUpdateInput; getProjectIdsWithOnlyParties(Integer) reads it.
     */
    private List<Integer> projectIdsWithOnlyParties; // グループ経由で参加しているプロジェクトのID
    
    public void setUserService(UserService userService)
    {
        this.userService = userService;
    }
    
    public void setIconService(IconService iconService)
    {
        this.iconService = iconService;
    }
    
    public void setUserOriginalDataService(UserOriginalDataService userOriginalDataService)
    {
        this.userOriginalDataService = userOriginalDataService;
    }
    
    public void setCyreraAccountService(CyreraAccountService cyreraAccountService)
    {
        this.cyreraAccountService = cyreraAccountService;
    }
    
    public void setPartyService(PartyService partyService)
    {
        this.partyService = partyService;
    }
    
    public void setUseS3Icon(boolean useS3Icon)
    {
        this.useS3Icon = useS3Icon;
    }
    
    public void setS3StorageSupport(S3StorageSupport s3StorageSupport)
    {
        this.s3StorageSupport = s3StorageSupport;
    }
    
    public void setExpiredSessionService(ExpiredSessionService expiredSessionService)
    {
        this.expiredSessionService = expiredSessionService;
    }
    
    public User getUser()
    {
        return user;
    }
    
    @RequestParam
    public void setUser(User user)
    {
        this.user = user;
    }
    
    public UserOriginalData getUserOriginalData()
    {
        return userOriginalData;
    }
    
    @RequestParam
    public void setUserOriginalData(UserOriginalData userOriginalData)
    {
        this.userOriginalData = userOriginalData;
    }
    
    public boolean isDisabledCollapseComment()
    {
        return disabledCollapseComment;
    }
    
    @RequestParam
    public void setDisabledCollapseComment(boolean disabledCollapseComment)
    {
        this.disabledCollapseComment = disabledCollapseComment;
    }
    
    public boolean isUseShortcutKey()
    {
        return useShortcutKey;
    }
    
    @RequestParam
    public void setUseShortcutKey(boolean useShortcutKey)
    {
        this.useShortcutKey = useShortcutKey;
    }
    
    public String getConfirmPassword()
    {
        return confirmPassword;
    }
    
    @RequestParam
    public void setConfirmPassword(String confirmPassword)
    {
        this.confirmPassword = confirmPassword;
    }
    
    public Integer[] getProjectIds()
    {
        return projectIds;
    }
    
    @RequestParam
    public void setProjectIds(Integer[] projectIds)
    {
        this.projectIds = projectIds;
    }
    
    public Integer getRoleType()
    {
        return roleType;
    }
    
    @RequestParam
    public void setRoleType(Integer roleType)
    {
        this.roleType = roleType;
    }
    
    public Integer getPartyId()
    {
        return partyId;
    }
    
    @RequestParam
    public void setPartyId(Integer partyId)
    {
        this.partyId = partyId;
    }
    
    public Integer[] getPartyIds()
    {
        return partyIds;
    }
    
    @RequestParam
    public void setPartyIds(Integer[] partyIds)
    {
        this.partyIds = partyIds;
    }
    
    public Integer getProjectId()
    {
        return projectId;
    }
    
    @RequestParam
    public void setProjectId(Integer projectId)
    {
        this.projectId = projectId;
    }
    
    @RequestParam
    public void setQ(FindUserCondition q)
    {
        this.q = q;
    }
    
    public FindUserCondition getQ()
    {
        return this.q;
    }
    
    /**
     * Rebuilds the search condition as a query string so a page can link back to the same list
     * state. Limit, offset and order are always written. Sort and keyword are written only when
     * non-empty. partyId and roleTypeId are written only when positive. Example: limit 20, offset
     * 0, order true and keyword "a b" give "q.limit=20&q.offset=0&q.order=true&q.keyword=a+b",
     * because URLEncoder turns a space into "+". With no condition bound the result is the empty
     * string.
     */
    public String getQueryString()
    {
        if (this.q == null) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("q.limit=").append(this.q.getLimit());
        sb.append("&q.offset=").append(this.q.getOffset());
        sb.append("&q.order=").append((this.q.isOrder()) ? "true" : "false");
        String sort = this.q.getSort();
        if (StringUtils.isNotEmpty(sort)) {
            sb.append("&q.sort=").append(sort);
        }
        String keyword = this.q.getKeyword();
        if (StringUtils.isNotEmpty(keyword)) {
            try {
                sb.append("&q.keyword=").append(URLEncoder.encode(keyword, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Java platforms must support UTF-8, so this branch only turns the checked
                // exception into an unchecked one.
                throw new IllegalStateException(e);
            }
        }
        
        Integer partyId = this.q.getPartyId();
        // Zero and negative ids are left out of the query string, as are nulls.
        if ((partyId != null) && (partyId.intValue() > 0)) {
            sb.append("&q.partyId=").append(partyId);
        }
        
        Integer roleTypeId = this.q.getRoleTypeId();
        if ((roleTypeId != null) && (roleTypeId.intValue() > 0)) {
            sb.append("&q.roleTypeId=").append(roleTypeId);
        }
        return sb.toString();
    }
    
    public Integer getMyProjectId()
    {
        return myProjectId;
    }
    
    @RequestParam
    public void setMyProjectId(Integer myProjectId)
    {
        this.myProjectId = myProjectId;
    }
    
    public Project getProject()
    {
        return project;
    }
    
    public String getProjectKey()
    {
        return projectKey;
    }
    
    @RequestParam
    public void setProjectKey(String projectKey)
    {
        this.projectKey = projectKey;
    }
    
    public String getPreviousForm()
    {
        return previousForm;
    }
    
    @RequestParam
    public void setPreviousForm(String previousForm)
    {
        this.previousForm = previousForm;
    }
    
    public List<KeyValue> getLanguageList()
    {
        return LocaleUtil.getLanguageList();
    }
    
    public List<KeyValue> getTimezoneList()
    {
        return LocaleUtil.getTimezoneList();
    }
    
    /**
     * Looks up the label for the space's language code; the result is null when the code is not a
     * key of the language map.
     */
    public String getSpaceLanguageLabel()
    {
        Space currentSpace = getCurrentSpace();
        Map<String, String> langMap = LocaleUtil.getLanguageMap();
        return langMap.get(currentSpace.getLang());
    }
    
    public String getSpaceLanguageValue()
    {
        Space currentSpace = getCurrentSpace();
        return currentSpace.getLang();
    }
    
    public String getSpaceTimezone()
    {
        Space currentSpace = getCurrentSpace();
        Map<String, String> timezoneMap = LocaleUtil.getTimezoneMap();
        // Returns the label for the space's timezone id, or null when the id is not in the
        // timezone map.
        return timezoneMap.get(currentSpace.getTimezone());
    }
    
    public Licence getLicence()
    {
        Space currentSpace = getCurrentSpace();
        return currentSpace.getLicence();
    }
    
    public boolean isMailCharsetUtf8()
    {
        // Chooses the mail charset from the space and the bound user alone, without reading any
        // mail settings.
        return LocaleUtil.isMailCharsetUtf8WithoutMailSettings(getCurrentSpace(), this.user);
    }
    
    public Map<String, Language> getLaunguageObjectMap()
    {
        return LocaleUtil.getLanguageObjectMap();
    }
    
    private DateFormatUtil dateFormat = null;
    
    /**
     * Builds the formatter lazily, once per action instance, with the locale context current at
     * the first call. userToJson calls this for every row, so the cache avoids building a new
     * DateTool for each user.
     */
    private DateFormatUtil getDateFormat()
    {
        if (this.dateFormat == null) {
            LocaleContext locale = LocaleUtil.getCurrentLocaleContext();
            this.dateFormat = new DateFormatUtil(new DateTool(), locale);
        }
        return this.dateFormat;
    }
    
    public boolean getCanUseMultilingual()
    {
        // Whether multilingual settings are offered depends only on the space's creation date.
        return DateUtil.canUseMultilingual(getCurrentSpace().getCreated());
    }
    
    public String execute()
            throws Exception
    {
        // Only space admins may see the list. Others get the not-found result instead of a
        // permission error, and the attempt is logged at info level.
        if (!this.authorizationService.isAdmin(getLoginUser(), getCurrentSpace())) {
            this.log.info("権限のないユーザがユーザ一覧にアクセスしました [user.id=" + getLoginUserId() + "]");
            
            return "error.notfound";
        }
        clearCurrentProject();
        return "success";
    }
    
    /**
     * ユーザ一覧を非同期表示する処理
     * 
     * @return none
     * @throws Exception
     */
    public String listUserAsync() throws Exception {
    	
    	// ユーザ検索権限が無いユーザは返却値Noneで終了します。
    	if (!this.authorizationService.isAdmin(getLoginUser(), getCurrentSpace())) {
    		// AjaxHelper writes the 404 to the response itself, so "none" tells the framework not
    		// to render a view.
    		AjaxHelper.responseNotFound();
    		return "none";
    	}
    	
    	// スペースIDが無い場合は404エラーに飛ばすため、返却値Noneで終了します。
    	Integer currentSpaceId = getCurrentSpaceId();
    	if (currentSpaceId == null) {
    		AjaxHelper.responseNotFound();
    		return "none";
    	}
    	
    	// 検索条件に一致するユーザの件数
        FindUserCondition copy = q.clone();
        copy.setSpaceId(currentSpaceId);
        int count = userService.countUsersByCondition(copy);
        
        List<User> users = this.userService.getUsersByCondition(copy);
        
        // Response shape is {"count": n, "data": [user objects]}, with each element built by
        // userToJson.
        Json json = json(
        		property("count", count),
                property("data", getUsersJson(users)));

		AjaxHelper.responseJson(json);

    	return "none";
    }
    
    
    
    /**
     * When true, a successful add returns "success-dialog-mode" with a flash message instead of
     * "success".
     */
    private boolean dialogMode;
    
    
    
    public boolean getDialogMode()
    {
        return this.dialogMode;
    }
    
    @RequestParam
    public void setDialogMode(boolean dialogMode)
    {
        this.dialogMode = dialogMode;
    }
    
    
    
    public String displayAddInput()
            throws Exception
    {
        // Needs the create-user right, then prefills a blank form: developer role, default icon,
        // default mail settings, comment collapsing on and shortcut keys off.
        if (!this.authorizationService.canCreateUser(getLoginUser())) {
            this.log.info("権限のないユーザがユーザを追加しようとしました [user.id=" + getLoginUserId() + "]");
            
            return "error.notfound";
        }
        this.user = new User();
        this.user.setRoleType(Role.GROUP_DEVELOPER);
        this.user.setIcon(this.iconService.getDefault().getName());
        Mail mail = MailUtil.createMailWithDefaultValues();
        this.user.setMail(mail);
        this.disabledCollapseComment = false;
        this.useShortcutKey = false;
        clearCurrentProject();
        return "success";
    }
    
    public String displayAddInputForOnboarding()
            throws Exception
    {
        // Needs edit rights on the requested project and then loads that project's key for the
        // form. It delegates to displayAddInput, which also checks the create-user right, so both
        // checks must pass. When the project is not found, projectKey keeps its bound value.
        if (!this.authorizationService.canEditProject(getLoginUser(), getProjectId())) {
            return "error.notfound";
        }
        setCurrentProjectId(this.projectId);
        this.project = this.projectService.getProject(getProjectId());
        if (this.project != null) {
            this.projectKey = this.project.getKey();
        }
        return displayAddInput();
    }
    
    public String add()
            throws Exception
    {
        if (!this.authorizationService.canCreateUser(getLoginUser())) {
            this.log.info("権限のないユーザがユーザを追加しようとしました [user.id=" + getLoginUserId() + "]");
            
            return "error.notfound";
        }
        
        // A user id already taken in this space sends the form back with a field error on
        // user.userId.
        if (this.userService.existUserId(getCurrentSpace(), this.user.getUserId())) {
            addFieldError("user.userId", getText("err.exist.userId", this.user.getUserId()));
            
            return "input";
        }
        
        // Every selected group must belong to the current space; a single group from elsewhere
        // aborts the whole add before anything is saved.
        for (int partyId : this.partyIds) {
            Party party = this.partyService.getParty(partyId);
            if (!party.getSpaceId().equals(getCurrentSpaceId())) {
                this.log.warn("異なるスペースのグループに対してユーザを参加させようとしました [user.id=" + this.user.getId() + ", party.id=" + party.getId() + "]");
                
                return "error.notfound";
            }
        }
        // The same space check for projects runs before the user is created, so a rejected request
        // saves nothing.
        if (!isProjectsInCurrentSpace(this.projectIds)) {
            this.log.warn("異なるスペースのプロジェクトに対してユーザを参加させようとしました [loginUser.id=" + getLoginUserId() + "]");
            
            return "error.notfound";
        }
        // A fresh entity is built and only the listed fields are copied from the submitted user,
        // so other properties bound onto the submitted object are not saved.
        User user = new User();
        user.setSpaceId(getCurrentSpaceId());
        user.setUserId(this.user.getUserId());
        user.setName(this.user.getName());
        user.setMailAddress(this.user.getMailAddress());
        user.setRoleType(this.user.getRoleType());
        
        String iconName = this.user.getIcon();
        // An icon name that the icon service does not know ends the request with the generic
        // "error" result.
        if (!this.iconService.exists(iconName)) {
            return "error";
        }
        user.setIcon(iconName);
        
        copyLangAndTimezone(this.user, user);
        Mail mail = MailUtil.createMailWithDefaultValues();
        // A form that posts no mail settings leaves the new user the defaults (mail on).
        if (this.user.getMail() != null) {
            // The guard above means setupMail always takes its copy branch here, copying the
            // submitted user and locale mail settings over the defaults.
            setupMail(mail);
        }
        user.setMail(mail);
        
        // The collapse flag is the negation of disabledCollapseComment. Showing created issues is
        // always off for a new user.
        UserSetting userSetting = new UserSetting();
        userSetting.setUseCollapseComment(!this.disabledCollapseComment);
        userSetting.setUseShortcutKey(this.useShortcutKey);
        userSetting.setShowCreatedIssue(false);
        user.setUserSetting(userSetting);
        
        // Under a project-group licence, projects that the selected groups already give access to
        // are removed from the direct project list. Example: partyIds [3], where group 3 belongs
        // to project 10, and projectIds [10, 11] leave projectIds [11]. The field itself is
        // reassigned, so the session tracking and dialog mode below see the filtered list.
        if (getCurrentSpace().getLicence().isProjectGroup()) {
            List<Integer> projectsFromParties = this.projectService.findProjectsByPartyIds(this.partyIds)
                    .stream()
                        .map(Project::getId)
                        .collect(Collectors.toList());
            this.projectIds = Arrays.asList(this.projectIds).stream()
                    .filter(id -> !projectsFromParties.contains(id))
                .toArray(Integer[]::new);
        }
        // One project is fetched per remaining id, keeping the submitted order.
        List<Project> projectBelongTo = new ArrayList<>();
        for (int i = 0; i < this.projectIds.length; i++) {
            projectBelongTo.add(this.projectService.getProject(this.projectIds[i]));
        }
        this.userService.createWithProjects(user, projectBelongTo, getLoginUser());
        
        // Group membership is saved after creation, using the id read from the user passed to
        // createWithProjects.
        this.partyService.updateUserParties(this.partyIds, user.getId());
        
        this.user = user;
        storeAddedUserToSession(this, user, this.partyIds, this.projectIds);
        // When a project id was passed in, the result is "permission" with its own flash message,
        // and clearing the project and dialog handling are skipped.
        if (this.myProjectId != null) {
            setFlashMessage(getText("msg.permission.user.saved", user.getName()));
            
            return "permission";
        }
        clearCurrentProject();
        if (this.dialogMode)
        {
            setFlashMessage(getText("msg.adduser.complete"));
            // In dialog mode the first remaining project id becomes myProjectId for the next view;
            // with an empty list it keeps its current value.
            if (this.projectIds.length > 0) {
                setMyProjectId(this.projectIds[0]);
            }
            return "success-dialog-mode";
        }
        return "success";
    }
    
    /**
     * True when every id is a project of the current space. An empty array gives true, and
     * repeated ids do not matter. Example: space projects [1, 2, 3] with ids [2, 2] give true, and
     * with ids [4] give false.
     */
    private boolean isProjectsInCurrentSpace(Integer[] ids)
    {
        List<Integer> spaceProjectIds = this.projectService.getProjects(getCurrentSpace())
                .stream()
                    .map(Project::getId)
                    .collect(Collectors.toList());
        return spaceProjectIds.containsAll(Arrays.asList(ids));
    }
    
    /**
     * With no mail object submitted, the user-setting and locale-setting properties of the target
     * mail are cleared; otherwise both groups are copied from the submitted mail into the target.
     */
    private void setupMail(Mail mail)
    {
        if (this.user.getMail() == null)
        {
            MailUtil.clearUserSettingsProperties(mail);
            MailUtil.clearLocaleSettingsProperties(mail);
        }
        else
        {
            MailUtil.copyUserSettingsProperties(this.user.getMail(), mail);
            MailUtil.copyLocaleSettingsProperties(this.user.getMail(), mail);
        }
    }
    
    public String displayUpdateInput()
            throws Exception
    {
        // Only the bound id is used: the stored user and stored original data replace whatever
        // else the request carried.
        if (!this.authorizationService.canEditUser(getLoginUser(), this.user.getId())) {
            this.log.info("権限のないユーザがユーザを編集しようとしました [loginUser.id=" + getLoginUserId() + ", user.id=" + this.user.getId() + "]");
            
            return "error.notfound";
        }
        this.user = this.userService.getUser(this.user.getId());
        this.userOriginalData = this.userOriginalDataService.findByUserId(this.user.getId());
        
        String icon = this.userOriginalData.getIcon();
        // The original-icon flag is on when the stored icon is an uploaded image, recognised by
        // the "UserIcon.action?iconId=" prefix, rather than a stock icon name.
        setOriginalIcon((icon != null) && (icon.startsWith("UserIcon.action?iconId=")));
        this.disabledCollapseComment = (!this.user.getUserSetting().isUseCollapseComment());
        this.useShortcutKey = this.user.getUserSetting().isUseShortcutKey();
        this.partyIds = this.partyService.getPartyIds(this.user.getId());
        this.projectIds = this.userService.getProjectIds(this.user.getId());
        // Ids of projects the user reaches through groups; getProjectIdsWithOnlyParties(Integer)
        // answers from this list.
        this.projectIdsWithOnlyParties = this.projectService.findProjectsFromGroupByUserId(this.user.getId())
                .stream()
                    .map(Project::getId)
                    .collect(Collectors.toList());
        clearCurrentProject();
        return "success";
    }
    
    public String update()
            throws Exception
    {
        if (!this.authorizationService.canEditUser(getLoginUser(), this.user.getId())) {
            this.log.info("権限のないユーザがユーザを編集しようとしました [loginUser.id=" + getLoginUserId() + ", user.id=" + this.user.getId() + "]");
            
            return "error.notfound";
        }
        // Changes are applied to a freshly loaded entity, not to the bound user, so only the
        // fields set below change.
        User user = this.userService.getUser(this.user.getId());
        if (user == null) {
            return "error.notfound";
        }
        for (int partyId : this.partyIds) {
            Party party = this.partyService.getParty(partyId);
            if (!party.getSpaceId().equals(getCurrentSpaceId())) {
                this.log.warn("異なるスペースのグループに対してユーザを参加させようとしました [user.id=" + user.getId() + ", party.id=" + party.getId() + "]");
                
                return "error.notfound";
            }
        }
        if (!isProjectsInCurrentSpace(this.projectIds)) {
            this.log.warn("異なるスペースのプロジェクトに対してユーザを参加させようとしました [user.id=" + user.getId() + "]");
            
            return "error.notfound";
        }
        // Name, mail address and icon are edited only when the user has no linked account record
        // or that record does not synchronise; otherwise those three fields stay as stored.
        CyreraAccount cyreraAccount = this.cyreraAccountService.findByUserId(user.getId());
        if ((cyreraAccount == null) || (!cyreraAccount.isSynchronize()))
        {
            UserOriginalData userOriginalData = this.userOriginalDataService.findByUserId(user.getId());
            userOriginalData.setMailAddress(this.userOriginalData.getMailAddress());
            userOriginalData.setName(this.userOriginalData.getName());
            if (isOriginalIcon())
            {
                String originalIcon = userOriginalData.getIcon();
                // A new file is required only when the stored icon is a stock name (non-null and
                // without the upload prefix) and no file, or an empty one, was sent. The submitted
                // icon is reset to the stored value so the redisplayed form shows it.
                if ((originalIcon != null) && (!originalIcon.startsWith("UserIcon.action?iconId=")) && (
                    (getImg() == null) || (getImg().length() == 0L)))
                {
                    this.userOriginalData.setIcon(userOriginalData.getIcon());
                    addActionError(getText("err.contentLength.zero"));
                    return "input";
                }
                // The image is named after the user's numeric id, so each upload replaces the same
                // image. The timestamp query parameter added below changes the icon URL on every
                // upload; for user 42 it becomes "UserIcon.action?iconId=42&t=" followed by a
                // 14-digit yyyyMMddHHmmss value.
                String imageName = user.getId().toString();
                UploadIconDto iconDto = null;
                try
                {
                    // The storage route depends on the useS3Icon setting. Separately, when the
                    // s3.icon environment property is on and the store returned a DTO, the result
                    // is also registered with updateStorageUserIcon.
                    if (this.useS3Icon)
                    {
                        this.s3StorageSupport.setImageInfo(getCurrentSpaceId(), getImg(), getImgFileName(), imageName);
                        iconDto = this.s3StorageSupport.store();
                    }
                    else
                    {
                        iconDto = this.iconService.updateLocalUserIcon(getImg(), getImgFileName(), getCurrentSpaceId(), user.getId());
                    }
                    if ((Backlog.getEnvPropertyAsBoolean("s3.icon")) && (iconDto != null)) {
                        this.iconService.updateStorageUserIcon(iconDto, getCurrentSpaceId(), user.getId());
                    }
                }
                catch (UploadImageException e)
                {
                    this.userOriginalData.setIcon(userOriginalData.getIcon());
                    addActionError(getText(e.getTextName()));
                    return "input";
                }
                userOriginalData.setIcon("UserIcon.action?iconId=" + imageName + "&t=" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            }
            else
            {
                // Stock icon branch: the name must exist in the icon service. When the s3.icon
                // property is on, a DTO built from the local small and large icon files is handed
                // to updateStorageUserIcon.
                String iconName = this.userOriginalData.getIcon();
                if (!this.iconService.exists(iconName)) {
                    return "error";
                }
                userOriginalData.setIcon(iconName);
                if (Backlog.getEnvPropertyAsBoolean("s3.icon"))
                {
                    File localIconL = new File(this.iconService.getBacklogIconPath(iconName, true));
                    File localIconS = new File(this.iconService.getBacklogIconPath(iconName, false));
                    UploadIconDto iconDto = new UploadIconDto(localIconS, localIconL, localIconL, localIconL.getName());
                    this.iconService.updateStorageUserIcon(iconDto, getCurrentSpaceId(), user.getId());
                    if (this.log.isDebugEnabled()) {
                        this.log.debug("[S3-IMAGE]upload public bucket");
                    }
                }
            }
            // After the original data is saved, its name, mail address and icon are copied onto
            // the user entity so both records agree.
            this.userOriginalDataService.update(userOriginalData);
            this.userOriginalData = userOriginalData;
            
            user.setName(this.userOriginalData.getName());
            user.setMailAddress(this.userOriginalData.getMailAddress());
            user.setIcon(this.userOriginalData.getIcon());
        }
        // The space owner always stays an admin, whatever role was submitted; other users take the
        // submitted role.
        if (user.getId().equals(getCurrentSpace().getOwnerId())) {
            user.setRoleType(Role.GROUP_ADMIN);
        } else {
            user.setRoleType(this.user.getRoleType());
        }
        Mail mail = user.getMail();
        // If the form posted no mail object, this clears the stored user-setting and
        // locale-setting mail properties instead of keeping them.
        setupMail(mail);
        user.getUserSetting().setUseCollapseComment(!this.disabledCollapseComment);
        user.getUserSetting().setUseShortcutKey(this.useShortcutKey);
        // The language and timezone checks are the same as in add; see copyLangAndTimezone for how
        // unknown values are handled.
        copyLangAndTimezone(this.user, user);
        
        this.partyService.updateUserParties(this.partyIds, user.getId());
        this.userService.updateWithProjects(user, this.projectIds);
        
        this.user = user;
        // When users edit themselves, the logged-in user is refreshed. If they are no longer an
        // admin they get "adminRevoked" and no flash message, since admin pages would now reject
        // them.
        if (getLoginUser().equals(user))
        {
            setLoginUser(user);
            if (!user.getRole().isAdmin()) {
                return "adminRevoked";
            }
        }
        setFlashMessage(getText("msg.profile.saved"));
        clearCurrentProject();
        return "success";
    }
    
    public String displayChangePassword()
            throws Exception
    {
        // Needs the same edit right as a profile update; a missing user also gives not-found.
        if (!this.authorizationService.canEditUser(getLoginUser(), this.user.getId()))
        {
            this.log.info("権限のないユーザがユーザのパスワードを編集しようとしました [loginUser.id=" + getLoginUserId() + ", user.id=" + this.user.getId() + "]");
            
            return "error.notfound";
        }
        User user = this.userService.getUser(this.user.getId());
        if (user == null) {
            return "error.notfound";
        }
        clearCurrentProject();
        return "success";
    }
    
    public String updatePassword()
            throws Exception
    {
        if (!this.authorizationService.canEditUser(getLoginUser(), this.user.getId())) {
            this.log.info("権限のないユーザがユーザのパスワードを編集しようとしました [loginUser.id=" + getLoginUserId() + ", user.id=" + this.user.getId() + "]");
            
            return "error.notfound";
        }
        User user = this.userService.getUser(this.user.getId());
        if (user == null) {
            return "error.notfound";
        }
        // Only the digest of the submitted password is stored. validate() blanks the password when
        // its fields have errors, so this line runs only after validation passed.
        user.setPassword(DigestUtil.stringToDigest(this.user.getPassword()));
        this.userService.update(user);
        String sessionId = ServletActionContext.getRequest().getSession().getId();
        String loginAutoId = CookieHelper.getLoginAutoId(ServletActionContext.getRequest());
        // Passes the current session id, the auto-login cookie value and the current time to the
        // expiry service after the password is saved.
        this.expiredSessionService.expire(user, sessionId, System.currentTimeMillis(), loginAutoId);
        this.user = user;
        // The same self-edit handling as in update: refresh the logged-in user and leave with
        // "adminRevoked" if the admin role is gone.
        if (getLoginUser().equals(user))
        {
            setLoginUser(user);
            if (!user.getRole().isAdmin()) {
                return "adminRevoked";
            }
        }
        setFlashMessage(getText("msg.profile.passwordChanged"));
        clearCurrentProject();
        return "success";
    }
    
    public String delete()
            throws Exception
    {
        if (!this.authorizationService.canEditUser(getLoginUser(), this.user.getId())) {
            this.log.info("権限のないユーザがユーザを削除しようとしました [loginUser.id=" + getLoginUserId() + ", user.id=" + this.user.getId() + "]");
            
            return "error.notfound";
        }
        User user = this.userService.getUser(this.user.getId());
        // The space owner can never be deleted; the request gets the same not-found result as a
        // missing user.
        if ((user == null) || (user.getId().equals(getCurrentSpace().getOwnerId()))) {
            return "error.notfound";
        }
        this.userService.delete(user);
        
        clearCurrentProject();
        return "success";
    }
    
    /**
     * True when id is in projectIds or equals myProjectId. Example: projectIds [5, 7] with
     * myProjectId 9 give true for 7 and 9 and false for 8.
     */
    public boolean containsProjectIds(int id)
    {
        for (int i = 0; i < this.projectIds.length; i++) {
            if (this.projectIds[i].intValue() == id) {
                return true;
            }
        }
        if ((this.myProjectId != null) && (this.myProjectId.intValue() == id)) {
            return true;
        }
        return false;
    }
    
    @Override
    public void validate()
    {
        // After base validation, an error on either password field blanks both values so the form
        // does not send them back to the browser.
        super.validate();
        if (hasFieldErrors())
        {
            Map<?, ?> fieldsErrors = getFieldErrors();
            if ((fieldsErrors.containsKey("user.password")) || (fieldsErrors.containsKey("confirmPassword")))
            {
                this.user.setPassword("");
                this.confirmPassword = "";
            }
        }
    }
    
    /**
     * The language is copied only when it is non-blank and a key of the language map; otherwise
     * the target's language becomes null. An empty timezone sets null, and a known timezone is
     * copied. A non-empty unknown timezone leaves the target's current value unchanged: in update
     * that keeps the stored timezone, in add it keeps the new entity's initial value.
     */
    private void copyLangAndTimezone(User src, User dest)
    {
        Map<String, String> languageMap = LocaleUtil.getLanguageMap();
        String srcLang = src.getLang();
        if ((StringUtils.isNotBlank(srcLang)) && (languageMap.containsKey(srcLang))) {
            dest.setLang(srcLang);
        } else {
            dest.setLang(null);
        }
        String srcTimezone = src.getTimezone();
        if (StringUtils.isEmpty(srcTimezone))
        {
            dest.setTimezone(null);
        }
        else
        {
            Map<String, String> timezoneMap = LocaleUtil.getTimezoneMap();
            if (timezoneMap.containsKey(srcTimezone)) {
                dest.setTimezone(srcTimezone);
            }
        }
    }
    
    public CyreraAccount findCyreraAccountByUserId(Integer userId)
    {
        return this.cyreraAccountService.findByUserId(userId);
    }
    
    
    /**
     * One JSON object per user, in the order the service returned them.
     */
    private JsonArray getUsersJson(List<User> users) {
        JsonArray userArray = array();
        for (User user : users) {
            userArray.add(userToJson(user));
        }
        return userArray;
    }
    
    /**
     * Builds a row for the list. Empty language or timezone shows as "-". Last login and the
     * localized dates use the message-resource formats, while created is also given in ISO 8601.
     * The role type is unboxed with intValue, so each user needs a role type here.
     */
    private JsonBuilder userToJson(User user)
    {
        DateFormatUtil dateFormat = getDateFormat();
        return json(
                property("id", user.getId()),
                property("userId", user.getUserId()),
                property("name", user.getName()),
                property("roleType", getRoleType(user.getRoleType().intValue()).getLabel()),
                property("roleTypeId", user.getRoleType()),
                property("lang", StringUtils.isEmpty(user.getLang()) ? "-" : user.getLangLabel()),
                property("timezone", StringUtils.isEmpty(user.getTimezone()) ? "-" : user.getTimezone()),
                property("lastLogin", dateFormat.format(getText("format.datetime.2"), user.getLastLoginTime())),
                property("created", dateFormat.toIso8601Format(user.getCreated(), true)),
                property("updatedUserId", user.getUpdatedUserId()),
                property("icon", user.getIcon()),
                property("mail", user.getMailAddress()),
                property("localized", json(
                        property("created", dateFormat.format(getText("format.date.1"), user.getCreated())),
                        property("updated", dateFormat.format(getText("format.date.1"), user.getUpdated())))),
                property("authType", getAuthTypeName(user.getAuthType())));
    }
    
    /**
     * Maps each group id to the ids of its projects, e.g. {"3": [10, 12]}. Without a project-group
     * licence the object is empty. It is also empty for non-admins, because getProjectsInSpace
     * then returns no projects.
     */
    public JsonBuilder getProjectPartiesJson()
    {
        List<ProjectParty> parties;
        if (getCurrentSpace().getLicence().isProjectGroup()) {
            parties = this.partyService.findProjectPartyByProjectIds(getProjectsInSpace().stream()
                    .map(Project::getId)
                    .collect(Collectors.toList()));
        } else {
            parties = Collections.emptyList();
        }
        Map<Integer, List<ProjectParty>> projectParties = parties.stream()
                .collect(Collectors.groupingBy(ProjectParty::getPartyId));
        Json json = new Json();
        for (Map.Entry<Integer, List<ProjectParty>> entry : projectParties.entrySet()) {
            json.add(property(entry.getKey().toString(), array(entry.getValue().stream()
                    .map(ProjectParty::getProjectId)
                    .collect(Collectors.toList()))));
        }
        return json;
    }
    
    /**
     * Returns a JSON array of value/text options with a "-1" placeholder first, followed by one
     * entry per role type.
     */
    public String getRoleTypesJson()
    {
        JsonArray roleTypeArray = array();
        
        roleTypeArray.add(json(
                property("value", "-1"),
                property("text", getText("lbl.selectRole"))));
        for (Option option : getRoleTypes()) {
            roleTypeArray.add(json(
                    property("value", option.getId().toString()),
                    property("text", option.getLabel())));
        }
        return roleTypeArray.build();
    }
    
    /**
     * The same shape as the role list: a "-1" placeholder, then each group in the current space.
     */
    public String getPartiesJson()
    {
        JsonArray partiesArray = array();
        
        partiesArray.add(json(
                property("value", "-1"),
                property("text", getText("lbl.selectParty"))));
        for (Party party : getParties()) {
            partiesArray.add(json(
                    property("value", party.getId().toString()),
                    property("text", party.getName())));
        }
        return partiesArray.build();
    }
    
    public List<Party> getParties()
    {
        return this.partyService.getParties(getCurrentSpaceId());
    }
    
    /**
     * Serialises the current group ids as [{"id": 3}, ...]. For an empty partyIds it returns an
     * empty array.
     */
    public String getPartyIdsJson()
    {
        List<JsonBuilder> json = new ArrayList<>(this.partyIds.length);
        for (int partyId : this.partyIds) {
            json.add(json(property("id", Integer.valueOf(partyId))));
        }
        return array(json).build();
    }
    
    /**
     * True while the session holds a value under "AddedUserTracking"; the multiple-user variant
     * below checks its own key.
     */
    public boolean needAddedUserTracking()
    {
        return hasValueInSession("AddedUserTracking");
    }
    
    public boolean needAddedMultipleUserTracking()
    {
        return hasValueInSession("AddedMultipleUserTracking");
    }
    
    /**
     * Reads the list filled by displayUpdateInput, so it is meant for the edit page only.
     */
    public boolean getProjectIdsWithOnlyParties(Integer projectId)
    {
        return this.projectIdsWithOnlyParties.contains(projectId);
    }
    
    /**
     * Non-admins get an empty list, which also empties getProjectPartiesJson.
     */
    public List<Project> getProjectsInSpace()
    {
        if (!this.authorizationService.isAdmin(getLoginUser(), getCurrentSpace())) {
            return Collections.emptyList();
        }
        return this.projectService.getProjects(getCurrentSpace());
    }
    
    /**
     * Loads the user by id and compares the Active Directory auth type value with the user's
     * stored auth type.
     */
    public boolean isAdAuthTypeFromUserId(Integer id)
    {
        User user = this.userService.getUser(id);
        return AuthType.ACTIVE_DIRECTORY.getValue().equals(user.getAuthType());
    }
    
    public Integer getCountAll()
    {
        // The user count for the whole current space, without any search condition.
        return this.userService.getUserCount(getCurrentSpaceId());
    }
}
