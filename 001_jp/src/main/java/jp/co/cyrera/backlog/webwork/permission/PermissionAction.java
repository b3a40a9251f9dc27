/*
 * Serves a project's membership screen and its Ajax calls. It checks the login user's rights,
 * reads and changes which users and parties belong to a project or lead it through projectService,
 * and renders the results as JSON. Request parameters such as projectId, modifiedUserIds,
 * modifiedPartyIds, invitationMessage and q are bound before an action method runs. Each action
 * returns a result name; the Ajax ones write their body through AjaxHelper and return "none".
 * execute fills the users, projectUsers and projectParties fields, which the template getters such
 * as getUsersJson read afterwards in the same request.
 */
package jp.co.cyrera.backlog.webwork.permission;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.FindProjectUserCondition;
import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.dto.ProjectPartyDto;
import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.dto.SimpleUserDto;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.PartyUser;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Role;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.PartyService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.BacklogTool;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.UserActionMixin;
import jp.co.cyrera.backlog.webwork.user.RoleSupport;

import org.apache.commons.lang.ArrayUtils;
import org.apache.velocity.tools.generic.DateTool;

public class PermissionAction extends BaseAction implements UserActionMixin {

    private static final long serialVersionUID = 1713195037277057063L;

    // Project user creation dates not after this point are treated as unknown
    private static final Date START_RECORD_DATE = new Date(1364655600000L);

    private DateFormatUtil dateFormatUtil = null;
    private DateFormatUtil getDateFormatUtil() {
        if (dateFormatUtil == null) {
            LocaleContext locale = LocaleUtil.getCurrentLocaleContext();
            dateFormatUtil = new DateFormatUtil(new DateTool(), locale);
        }
        return dateFormatUtil;
    }

    /**
     * Injected by setter; execute reads the space's available users from it.
     */
    private UserService userService;
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Injected by setter; every party JSON builder call site uses it to fetch members, one
     * getUsersByPartyId query per party.
     */
    private PartyService partyService;
    public void setPartyService(PartyService partyService) {
        this.partyService = partyService;
    }

    /**
     * Bound from the request; the remove, add and list actions return error.notfound when it is
     * null.
     */
    private Integer projectId;
    @RequestParam
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }
    public Integer getProjectId() {
        return projectId;
    }

    /**
     * Filled by execute with the available users of the current space and read by getUsersJson.
     */
    private List<SimpleUserDto> users;
    public List<SimpleUserDto> getUsers() {
        return users;
    }

    /**
     * Set by execute, with created dates at or before START_RECORD_DATE replaced by null, and
     * reloaded by addProjectUser and addProjectLeader after their changes.
     */
    private List<ProjectUserDto> projectUsers;
    public List<ProjectUserDto> getProjectUsers() {
        return projectUsers;
    }

    private List<ProjectPartyDto> projectParties;
    public List<ProjectPartyDto> getProjectParties() {
        return projectParties;
    }

    private Project project;
    public Project getProject() {
        return project;
    }

    /**
     * Ids of users to add or remove; the actions treat null and an empty array alike as "no
     * users", except removeProjectLeader, which rejects only null.
     */
    private Integer[] modifiedUserIds;
    @RequestParam
    public void setModifiedUserIds(Integer[] modifiedUserIds) {
        this.modifiedUserIds = modifiedUserIds;
    }

    private Integer[] modifiedPartyIds;
    @RequestParam
    public void setModifiedPartyIds(Integer[] modifiedPartyIds) {
        this.modifiedPartyIds = modifiedPartyIds;
    }

    /**
     * Passed only to addPermission when users or parties are added.
     */
    private String invitationMessage;
    @RequestParam
    public void setInvitationMessage(String invitationMessage) {
        this.invitationMessage = invitationMessage;
    }

    private Map<Integer, Option> roleTypes;
    public Map<Integer, Option> getRoleTypes() {
        // Built once per action through RoleSupport and cached, since userToJson looks up a label
        // for every user it renders.
        if (roleTypes == null) {
            roleTypes = RoleSupport.getRoleTypes(this);
        }
        return roleTypes;
    }

    private DateFormatUtil dateFormat;

    /**
     * Lazily created formatter for the current locale context; the two builders that emit real
     * dates call this one.
     */
    public DateFormatUtil getDateFormat() {
        if (dateFormat == null) {
            LocaleContext locale = LocaleUtil.getCurrentLocaleContext();
            dateFormat = new DateFormatUtil(new DateTool(), locale);
        }
        return dateFormat;
    }

    private LocaleContext localeContext;
    /**
     * Built from the current space rather than from the current locale context, and cached after
     * the first call.
     */
    public LocaleContext getLocaleContext() {
        if (localeContext == null) {
            localeContext = LocaleUtil.createLocaleContext(getCurrentSpace(), null);
        }
        return localeContext;
    }

    /**
     * Reads the project field, so it only reflects a real project after an action has loaded it.
     */
    public boolean isCanEditProjectLeader() {
        return authorizationService.canEditProjectLeader(getLoginUser(), project);
    }

    /**
     * Search condition for listProjectUserAsync, which clones it before adding the project id.
     */
    private FindProjectUserCondition q;
    @RequestParam
    public void setQ(FindProjectUserCondition q) {
        this.q = q;
    }
    public FindProjectUserCondition getQ() {
        return q;
    }

    @Override
    public String execute() {
        // Unauthorized callers get error.notfound rather than a denial result, and the attempt is
        // logged with the login user id.
        if (!authorizationService.canEditProject(getLoginUser(), projectId)) {
            log.info("権限のないユーザがプロジェクト参加ユーザを変更しようとしました [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        this.project = projectService.getProject(projectId);
        this.users = userService.getSimpleAvailableUsers(getCurrentSpaceId());
        this.projectUsers = projectService.findProjectUserWithoutGroup(projectId);
        // A created date not strictly after START_RECORD_DATE is cleared so it is shown as
        // unknown; a date equal to the cutoff is also cleared, because after() is strict.
        for (ProjectUserDto projectUser : this.projectUsers) {
            if (!isValidCreated(projectUser)) {
                projectUser.setProjectUserCreated(null);
            }
        }

        this.projectParties = projectService.findProjectParty(projectId);
        // Records the project for later getCurrentProject calls, which projectPartyDtoToJson uses
        // for the party leader flag.
        setCurrentProjectId(projectId);

        Space space = spaceService.getSpace(getLoginUser().getSpaceId());
        // All data is loaded first; a space whose licence lacks project groups gets the "none"
        // result instead of "success".
        if (!space.getLicence().isProjectGroup()) {
            return "none";
        }
        return "success";
    }

    public String removeProjectUser() throws Exception {
        if (!authorizationService.canEditProject(getLoginUser(), projectId)) {
            log.info("権限のないユーザがプロジェクト参加ユーザを変更しようとしました [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        if (projectId == null) {
            return "error.notfound";
        }
        // A null or empty id list does nothing and returns "none" without writing a response body.
        if (ArrayUtils.isEmpty(modifiedUserIds)) {
            return "none";
        }

        this.project = projectService.getProject(projectId);
        // A missing project skips the cancellation but still answers with no content.
        if (project != null) {
            // Arrays.asList gives a fixed-size list view over the request array, which is all
            // cancelPermission is given.
            List<Integer> removedUserIds = Arrays.asList(modifiedUserIds);
            projectService.cancelPermission(projectId, removedUserIds);
        }
        AjaxHelper.responseNoContent();
        return "none";
    }

    public String removeProjectParty() throws Exception {
        if (!authorizationService.canEditProject(getLoginUser(), projectId)) {
            log.info("権限のないユーザがプロジェクト参加パーティーを変更しようとしました [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        if (projectId == null) {
            return "error.notfound";
        }
        // Same flow as removeProjectUser, applied to party ids through cancelPartyPermission.
        if (ArrayUtils.isEmpty(modifiedPartyIds)) {
            return "none";
        }

        this.project = projectService.getProject(projectId);
        if (project != null) {
            List<Integer> removedPartyIds = Arrays.asList(modifiedPartyIds);
            projectService.cancelPartyPermission(projectId, removedPartyIds);
        }
        AjaxHelper.responseNoContent();
        return "none";
    }

    public String addProjectUser() throws Exception {
        if (!authorizationService.canEditProject(getLoginUser(), projectId)) {
            log.info("権限のないユーザがプロジェクト参加ユーザを変更しようとしました [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        // Either id list may be empty, but not both; a null one becomes an empty list below.
        // Example: user ids [3] and party ids null call addPermission(projectId, [3], [],
        // invitationMessage).
        if (projectId == null || (ArrayUtils.isEmpty(modifiedUserIds) && ArrayUtils.isEmpty(modifiedPartyIds))) {
            return "error.notfound";
        }

        List<Integer> allowUserIds =
                (modifiedUserIds != null) ? Arrays.asList(modifiedUserIds) : Collections.<Integer> emptyList();
        List<Integer> allowPartyIds =
                (modifiedPartyIds != null) ? Arrays.asList(modifiedPartyIds) : Collections.<Integer> emptyList();
        projectService.addPermission(projectId, allowUserIds, allowPartyIds, invitationMessage);

        // The full member list is reloaded after the change, so the client receives the stored
        // state rather than just the ids it sent.
        projectUsers = projectService.findProjectUserWithoutGroup(projectId);
        List<JsonBuilder> projectUserJsonList = new ArrayList<JsonBuilder>(projectUsers.size());
        for (ProjectUserDto user : projectUsers) {
            JsonBuilder userJson = projectUserDtoToJson(user);
            projectUserJsonList.add(userJson);
        }

        projectParties = projectService.findProjectParty(projectId);
        List<JsonBuilder> projectPartyJsonList = new ArrayList<JsonBuilder>(projectParties.size());
        for (ProjectPartyDto party : projectParties) {
            List<PartyUser> partyMembers = partyService.getUsersByPartyId(party.getId());
            JsonBuilder partyJson = projectPartyDtoToJson(party, partyMembers);
            projectPartyJsonList.add(partyJson);
        }
        // Response shape is {"users":[...],"parties":[...]}, the same one addProjectLeader writes.
        String json = JsonBuilder.json(property("users", JsonBuilder.array(projectUserJsonList)),
                property("parties", JsonBuilder.array(projectPartyJsonList))).build();
        AjaxHelper.responseJson(json);
        return "none";
    }

    /**
     * Relies on execute having filled users earlier in the request.
     */
    public String getUsersJson() {
        JsonArray userArray = JsonBuilder.array();
        for (SimpleUserDto spaceUser : users) {
            userArray.add(userToJson(spaceUser));
        }

        return userArray.build();
    }

    /**
     * Uses projectUserDtoToJson, so every created value here is "-"; dated rows come only from
     * listProjectUserAsync.
     */
    public String getProjectUsersJson() {
        JsonArray projectUserArray = JsonBuilder.array();
        for (ProjectUserDto user : projectUsers) {
            projectUserArray.add(projectUserDtoToJson(user));
        }
        return projectUserArray.build();

    }

    /**
     * Lists every party of the current space, not only the project's, with one member query per
     * party on each call.
     */
    public String getPartiesJson() {
        List<Party> parties = partyService.getParties(getCurrentSpaceId());
        JsonArray partyArray = JsonBuilder.array();
        for (Party party : parties) {
            List<PartyUser> partyMembers = partyService.getUsersByPartyId(party.getId());
            partyArray.add(partyToJson(party, partyMembers));
        }

        return partyArray.build();
    }

    public String getProjectPartiesJson() {
        JsonArray projectPartyArray = JsonBuilder.array();
        // Relies on projectParties having been filled by execute or an add action.
        for (ProjectPartyDto party : projectParties) {
            List<PartyUser> partyMembers = partyService.getUsersByPartyId(party.getId());
            projectPartyArray.add(projectPartyDtoToJson(party, partyMembers));
        }

        return projectPartyArray.build();
    }

    /**
     * True only when the membership date is strictly later than the cutoff; the date is read
     * directly, so listProjectUserAsync tests it for null before calling.
     */
    public boolean isValidCreated(ProjectUserDto user) {
        Date created = user.getProjectUserCreated();
        return created.after(START_RECORD_DATE);
    }

    public String removeProjectLeader() throws Exception {
        // Null ids are rejected here, while an empty array passes on and returns "none" only after
        // the leader-permission check.
        if (projectId == null || modifiedUserIds == null) {
            return "error.notfound";
        }

        this.project = projectService.getProject(projectId);
        if (project == null) {
            return "error.notfound";
        }
        // Leader changes need canEditProjectLeader on the loaded project instead of
        // canEditProject, so the project must be fetched and found non-null first.
        if (!authorizationService.canEditProjectLeader(getLoginUser(), project)) {
            log.info("権限のないユーザがプロジェクト管理者を編集しようとしました [project.id=" + project.getId() + ", user.id=" + getLoginUserId()
                    + "]");
            return "error.notfound";
        }

        if (modifiedUserIds.length == 0) {
            return "none";
        }

        List<Integer> removedProjectLeaderIds = Arrays.asList(modifiedUserIds);
        projectService.cancelProjectLeader(projectId, removedProjectLeaderIds);

        AjaxHelper.responseNoContent();
        return "none";
    }

    public String removeProjectLeaderParty() throws Exception {
        // Unlike removeProjectLeader, an empty party id list is rejected with error.notfound
        // rather than answered with "none".
        if (projectId == null || ArrayUtils.isEmpty(modifiedPartyIds)) {
            return "error.notfound";
        }

        this.project = projectService.getProject(projectId);
        if (project == null) {
            return "error.notfound";
        }
        if (!authorizationService.canEditProjectLeader(getLoginUser(), project)) {
            log.info("権限のないユーザがプロジェクト管理者を編集しようとしました [project.id=" + project.getId() + ", user.id=" + getLoginUserId()
                    + "]");
            return "error.notfound";
        }

        List<Integer> removedProjectLeaderPartyIds = Arrays.asList(modifiedPartyIds);
        projectService.cancelProjectLeaderParty(projectId, removedProjectLeaderPartyIds);
        AjaxHelper.responseNoContent();
        return "none";
    }

    public String addProjectLeader() throws Exception {
        // Same input rule as addProjectUser: at least one of the two id lists must be non-empty.
        if (projectId == null || (ArrayUtils.isEmpty(modifiedUserIds) && ArrayUtils.isEmpty(modifiedPartyIds))) {
            return "error.notfound";
        }

        this.project = projectService.getProject(projectId);
        if (project == null) {
            return "error.notfound";
        }
        if (!authorizationService.canEditProjectLeader(getLoginUser(), project)) {
            log.info("権限のないユーザがプロジェクト管理者を編集しようとしました [project.id=" + project.getId() + ", user.id=" + getLoginUserId()
                    + "]");
            return "error.notfound";
        }

        // Null lists become empty ones so addProjectLeader always receives two lists.
        List<Integer> allowUserIds =
                (modifiedUserIds != null) ? Arrays.asList(modifiedUserIds) : Collections.<Integer> emptyList();
        List<Integer> allowPartyIds =
                (modifiedPartyIds != null) ? Arrays.asList(modifiedPartyIds) : Collections.<Integer> emptyList();
        projectService.addProjectLeader(projectId, allowUserIds, allowPartyIds);

        projectUsers = projectService.findProjectUserWithoutGroup(projectId);
        List<JsonBuilder> projectUserJsonList = new ArrayList<JsonBuilder>(projectUsers.size());
        for (ProjectUserDto user : projectUsers) {
            JsonBuilder userJson = projectUserDtoToJson(user);
            projectUserJsonList.add(userJson);
        }

        projectParties = projectService.findProjectParty(projectId);
        List<JsonBuilder> projectPartyJsonList = new ArrayList<JsonBuilder>(projectParties.size());
        for (ProjectPartyDto party : projectParties) {
            List<PartyUser> partyMembers = partyService.getUsersByPartyId(party.getId());
            JsonBuilder partyJson = projectPartyDtoToJson(party, partyMembers);
            projectPartyJsonList.add(partyJson);
        }

        String json = JsonBuilder.json(property("users", JsonBuilder.array(projectUserJsonList)),
                property("parties", JsonBuilder.array(projectPartyJsonList))).build();
        AjaxHelper.responseJson(json);
        return "none";
    }


    private JsonBuilder userToJson(SimpleUserDto user) {
        // The role label comes from the cached role map keyed by the user's role type; keyword and
        // icon are taken from the dto as they are.
        return JsonBuilder.json(property("type", "User"), property("id", user.getId()), property("userId",
                user.getUserId()), property("name", user.getName()), property("mail", user.getMailAddress()), property(
                "roleLabel", getRoleTypes().get(user.getRoleType()).getLabel()), property("icon", user.getIcon()),
                property("keyword", user.getKeyword()), property("roleType", user.getRoleType()));

    }

    private JsonBuilder projectUserDtoToJson(ProjectUserDto user) {
        // Writes a fixed "-" for both the raw and the localized created value, so no date
        // formatting is needed here.
        return JsonBuilder.json(property("type", "ProjectUser"), property("id", user.getId()), property("created", "-"),
                property("isProjectLeader", isProjectLeader(user)),
                property("localized", json(property("created", "-"))));
    }

    /**
     * Writes the created date as ISO 8601 and as text in the "ptn.dateFormat" pattern; a null date
     * becomes "-" in both places.
     */
    private JsonBuilder projectUserDtoToJsonWithDates(ProjectUserDto user) {
        DateFormatUtil dateFormat = getDateFormat();
        Date created = user.getProjectUserCreated();
        return JsonBuilder.json(property("type", "ProjectUser"), property("id", user.getId()),
                property("created", (created == null) ? "-" : dateFormat.toIso8601Format(created, true)),
                property("isProjectLeader", isProjectLeader(user)),
                property("localized",
                        json(property(
                                "created",
                                (created == null) ? "-" : dateFormat.format(getText("ptn.dateFormat"), created)))));
    }

    private boolean isProjectLeader(ProjectUserDto user) {
        // A user counts as leader only when the role type equals Role.GROUP_DEVELOPER and the
        // projectLeader flag is TRUE. Example: a GROUP_DEVELOPER with a null flag gives false.
        return ((user.getRoleType().intValue() == Role.GROUP_DEVELOPER) && user.getProjectLeader() != null && user
                .getProjectLeader());
    }

    private JsonBuilder partyToJson(Party party, List<PartyUser> members) {
        JsonArray memberArray = JsonBuilder.array();
        for (PartyUser member : members) {
            memberArray.add(partyUserToJson(member));
        }
        // The keyword is the name passed through BacklogTool.toMigemoKeyword, and the icon is a
        // fixed path shared with project parties.
        return json(property("type", "Party"), property("id", party.getId()), property("name", party.getName()),
                property("icon", "shared/img/icon/ico_add_group.png"),
                property("keyword", BacklogTool.toMigemoKeyword(party.getName())), property("members", memberArray));
    }

    private JsonBuilder projectPartyDtoToJson(ProjectPartyDto party, List<PartyUser> members) {
        DateFormatUtil dateFormat = getDateFormat();
        Date created = party.getProjectPartyCreated();
        JsonArray memberArray = JsonBuilder.array();
        for (PartyUser member : members) {
            memberArray.add(partyUserToJson(member));
        }

        // Like partyToJson, plus a created date in raw and localized form and a leader flag worked
        // out against getCurrentProject rather than the project field.
        return json(property("type", "ProjectParty"), property("id", party.getId()), property("name", party.getName()),
                property("created", (created == null) ? "-" : dateFormat.toIso8601Format(created, true)), property(
                        "icon", "shared/img/icon/ico_add_group.png"),
                property("keyword", BacklogTool.toMigemoKeyword(party.getName())), property("isProjectLeader",
                        isProjectLeader(party, getCurrentProject())), property("members", memberArray), property(
                        "localized",
                        json(property("created",
                                (created == null) ? "-" : dateFormat.format(getText("ptn.dateFormat"), created)))));
    }

    private JsonBuilder partyUserToJson(PartyUser user) {
        // Members carry only getUserId, written under the key "id".
        return JsonBuilder.json(property("id", user.getUserId()));
    }

    public boolean needAddedUserTracking() {
        // True while the session holds a value under "AddedUserTracking".
        return hasValueInSession("AddedUserTracking");
    }


    public String listProjectUserAsync() throws Exception {
        if (!authorizationService.canEditProject(getLoginUser(), projectId)) {
            log.info("権限のないユーザがプロジェクト参加ユーザを変更しようとしました [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        if (projectId == null) {
            return "error.notfound";
        }

        // Cloning keeps the request-bound q unchanged while the copy is pinned to the checked
        // projectId.
        FindProjectUserCondition copy = q.clone();
        copy.setProjectId(projectId);

        // The count is taken from its own query and sent next to the user list.
        int count = projectService.countProjectUserByCondition(copy);
        List<ProjectUserDto> projectUsers = projectService.findProjectUserWithoutGroupByCondition(copy);
        List<JsonBuilder> projectUserJsonList = new ArrayList<JsonBuilder>(projectUsers.size());
        for (ProjectUserDto user : projectUsers) {
            // The null check comes first because isValidCreated reads the date directly; dates at
            // or before the cutoff are cleared and render as "-".
            if (user.getProjectUserCreated() != null && !isValidCreated(user)) {
                user.setProjectUserCreated(null);
            }
            JsonBuilder userJson = projectUserDtoToJsonWithDates(user);
            projectUserJsonList.add(userJson);
        }
        // Response shape is {"count":n,"users":[...]}, and the Json object is handed to AjaxHelper
        // unbuilt.
        Json json = JsonBuilder.json(property("count", count), property("users", JsonBuilder.array(projectUserJsonList)));
        AjaxHelper.responseJson(json);

        return "none";
    }
}
