/*
 * Lets the login user view and save email notification settings, both global and per project.
 * execute checks access and loads the user's Subversion and Git repositories into per-project
 * maps, which hasInternalRepository later reads. getMailsJson builds one JSON document from the
 * stored global Mail, one entry per project in recent-use order, and label texts. saveAjax reads a
 * JSON body with a "mail" object and a "projectMails" array, turns them into entities, stores them
 * through userService.updateMail and puts the updated user back into the session.
 */
package jp.co.cyrera.backlog.webwork.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Git;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectMail;
import jp.co.cyrera.backlog.entity.Subversion;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.SubversionService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.UserActionMixin;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditMail extends BaseAction implements UserActionMixin {
	private static final long serialVersionUID = -3839606768726635446L;

	private UserService userService;
	private SubversionService subversionService;
	private GitService gitService;

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setSubversionService(SubversionService subversionService) {
		this.subversionService = subversionService;
	}

	public void setGitService(GitService gitService) {
		this.gitService = gitService;
	}

	/**
	 * Request parameter. When it is non-null, every project entry in getMailsJson gets a "focus"
	 * flag that is true only for the project whose key equals it; when it is null, no entry has
	 * the flag.
	 */
	public String focusProjectKey;

	@RequestParam
	public void setFocusProjectKey(String focusProjectKey) {
		this.focusProjectKey = focusProjectKey;
	}

	/**
	 * Both maps are keyed by project id, so a later repository for the same project replaces an
	 * earlier one. Only execute fills them; on an instance where execute has not run they are
	 * empty and hasInternalRepository answers false.
	 */
	private Map<Integer, Subversion> subversionMap = new HashMap<>();
	private Map<Integer, Git> gitMap = new HashMap<>();

	@Override
	public String execute() throws Exception {
		User loginUser = this.getLoginUser();
		// A missing login user is answered as not found before the permission check runs.
		if (loginUser == null) {
			return "error.notfound";
		}

		if (!authorizationService.canEditProfile(loginUser)) {
			return "error.cannotEditProfile";
		}

		List<Subversion> subversions = subversionService.getSubversionByUser(loginUser);
		for (Subversion subversion : subversions) {
			subversionMap.put(subversion.getProjectId(), subversion);
		}

		List<Git> gitList = gitService.getGitByUser(loginUser);
		for (Git git : gitList) {
			gitMap.put(git.getProjectId(), git);
		}

		clearCurrentProject();

		return SUCCESS;
	}

	/**
	 * Every outcome, failure or success, writes its HTTP response through AjaxHelper and returns
	 * NONE, so no view is rendered. The body is validated fully before anything is stored; any
	 * rejection ends with a 400 and leaves the database unchanged.
	 */
	public String saveAjax() throws Exception {
		User loginUser = this.getLoginUser();
		if (!authorizationService.canEditProfile(loginUser)) {
			AjaxHelper.responseNotFound();
			return NONE;
		}

		JSONObject requestJson = AjaxHelper.getRequestJson();

		// Both top-level keys must be present; missing either gives a 400 before any parsing.
		if (!requestJson.has("mail")) {
			AjaxHelper.responseBadRequest();
			return NONE;
		}
		if (!requestJson.has("projectMails")) {
			AjaxHelper.responseBadRequest();
			return NONE;
		}

		Mail mail;

		// Mail JSONのStructure          --->{"mail":{<Mail>}}
		Object o = requestJson.get("mail");
		if (o instanceof JSONObject) {
			// <Mail> parse.
			JSONObject jsonObject = (JSONObject) o;
			try {
				// setupMail fills in the login user's existing Mail object and returns that same
				// object. Because it reads every key before setting any field, a missing key
				// throws here with that object still unchanged.
				mail = setupMail(jsonObject, loginUser.getMail());
			} catch (JSONException e) {
				log.error("bad request.", e);
				AjaxHelper.responseBadRequest();
				return NONE;
			}
		} else {
			AjaxHelper.responseBadRequest();
			return NONE;
		}

		List<ProjectMail> projectMails = new ArrayList<>();

		// ProjectMail JSON Array Structure --> {"projectMails":[{<ProjectMail>},{<ProjectMail>},,,]   }
		o = requestJson.get("projectMails");
		if (o instanceof JSONArray) {
			// ArrayごとにProjectMailを解析
			JSONArray jsonArray = (JSONArray) o;
			for (int i = 0, len = jsonArray.length(); i < len; i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				try {
					// The user id always comes from the session, never from the body. The first
					// entry that fails to parse aborts the whole request, including the already
					// parsed global settings.
					ProjectMail projectMail = setupProjectMail(jsonObj, getLoginUserId());
					projectMails.add(projectMail);
				} catch (JSONException e) {
					log.error("bad request.", e);
					AjaxHelper.responseBadRequest();
					return NONE;
				}
			}
		} else {
			AjaxHelper.responseBadRequest();
			return NONE;
		}

		// The store happens first; only then is the user's Mail replaced, the user written back as
		// login user and the session updated. The flash message is set after the JSON answer
		// {"result":"success"} has been written.
		userService.updateMail(loginUser, mail, projectMails);
		loginUser.setMail(mail);
		setLoginUser(loginUser);
		storeUpdatedUserMailToSession(this, loginUser);
		Json response = JsonBuilder.json(
				JsonBuilder.property("result", "success")
		);
		AjaxHelper.responseJson(response.build());
		setFlashMessage(getText("msg.editMail.saved"));
		return NONE;
	}

	/**
	 * Takes every flag from jsonToMap, which throws JSONException when any key is missing, so a
	 * partly filled entry is never returned.
	 */
	private ProjectMail setupProjectMail(JSONObject jsonObj, Integer loginUserId) throws JSONException {
		Map<String, Object> map = jsonToMap(jsonObj);
		ProjectMail projectMail = new ProjectMail();
		projectMail.setUserId(loginUserId);
		projectMail.setProjectId((Integer) map.get("projectId"));
		projectMail.setIssue((Boolean) map.get("issue"));
		projectMail.setComment((Boolean) map.get("comment"));
		projectMail.setAllIssue((Boolean) map.get("allIssue"));
		projectMail.setAssignedIssue((Boolean) map.get("assignedIssue"));
		projectMail.setCreatedIssue((Boolean) map.get("createdIssue"));
		projectMail.setWiki((Boolean) map.get("wiki"));
		projectMail.setNotified((Boolean) map.get("notified"));
		projectMail.setSummary((Boolean) map.get("summary"));
		projectMail.setSubversion((Boolean) map.get("subversion"));
		projectMail.setGit((Boolean) map.get("subversion"));
		return projectMail;
	}

	/**
	 * Requires "projectId" and nine boolean keys; org.json's getBoolean also accepts the strings
	 * "true" and "false", any case, while other values throw JSONException. For example
	 * {"projectId":5,"issue":true,...} maps projectId to Integer 5.
	 */
	private Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
		Map<String, Object> map = new HashMap<>();
		Integer projectId = json.getInt("projectId");
		map.put("projectId", projectId);

		Boolean issue = json.getBoolean("issue");
		map.put("issue", issue);

		Boolean comment = json.getBoolean("comment");
		map.put("comment", comment);

		Boolean allIssue = json.getBoolean("allIssue");
		map.put("allIssue", allIssue);

		Boolean assignedIssue = json.getBoolean("assignedIssue");
		map.put("assignedIssue", assignedIssue);

		Boolean createdIssue = json.getBoolean("createdIssue");
		map.put("createdIssue", createdIssue);

		Boolean wiki = json.getBoolean("wiki");
		map.put("wiki", wiki);

		Boolean notified = json.getBoolean("notified");
		map.put("notified", notified);

		Boolean summary = json.getBoolean("summary");
		map.put("summary", summary);

		Boolean subversion = json.getBoolean("subversion");
		map.put("subversion", subversion);
		return map;
	}

	/**
	 * Requires all fourteen boolean keys. All are read into locals before the first setter, so
	 * either every field of mailObj is updated or, on the first missing or non-boolean key, none
	 * is.
	 */
	private Mail setupMail(JSONObject json, Mail mailObj) throws JSONException {
		Boolean mail = json.getBoolean("mail");
		Boolean myReport = json.getBoolean("myReport");
		Boolean htmlMail = json.getBoolean("htmlMail");
		Boolean excludeMailTypeInSubject = json.getBoolean("excludeMailTypeInSubject");
		Boolean announcement = json.getBoolean("announcement");
		Boolean issue = json.getBoolean("issue");
		Boolean comment = json.getBoolean("comment");
		Boolean allIssue = json.getBoolean("allIssue");
		Boolean assignedIssue = json.getBoolean("assignedIssue");
		Boolean createdIssue = json.getBoolean("createdIssue");
		Boolean wiki = json.getBoolean("wiki");
		Boolean notified = json.getBoolean("notified");
		Boolean summary = json.getBoolean("summary");
		Boolean subversion = json.getBoolean("subversion");
		mailObj.setMail(mail);
		mailObj.setMyReport(myReport);
		mailObj.setHtmlMail(htmlMail);
		mailObj.setExcludeMailTypeInSubject(excludeMailTypeInSubject);
		mailObj.setAnnouncement(announcement);
		mailObj.setIssue(issue);
		mailObj.setComment(comment);
		mailObj.setAllIssue(allIssue);
		mailObj.setAssignedIssue(assignedIssue);
		mailObj.setCreatedIssue(createdIssue);
		mailObj.setWiki(wiki);
		mailObj.setNotified(notified);
		mailObj.setSummary(summary);
		mailObj.setSubversion(subversion);
		mailObj.setGit(subversion);
		return mailObj;
	}

	/**
	 * Produces {"mail":{...},"projectMails":[...],"template":{...}}. The global part is read from
	 * the user loaded again through userService, not from the session copy.
	 */
	public String getMailsJson() {
		Json mailJson = mailToJson();
		JsonArray<JsonBuilder> projectMailArray = projectMailsToJsonArray();
		Json templateJson = templateToJson();

		return JsonBuilder.json(
				JsonBuilder.property("mail", mailJson),
				JsonBuilder.property("projectMails", projectMailArray),
				JsonBuilder.property("template", templateJson)
		).build();
	}

	/**
	 * One entry per project from findByUserIdOrderRecent, with its list index as "order". Stored
	 * ProjectMail rows for projects outside that list are left out; a null list gives an empty
	 * array. Example: projects [A, B] with a row only for B give [{A, hasProjectMail:false,
	 * order:0}, {B with all flags, hasProjectMail:true, order:1}].
	 */
	private JsonArray<JsonBuilder> projectMailsToJsonArray() {
		JsonArray<JsonBuilder> projectMailArray = JsonBuilder.array();
		List<ProjectMail> projectMails = userService.getProjectMails(getLoginUser());
		Map<Integer, ProjectMail> projectMailMap = projectMailsToMap(projectMails);
		List<Project> recentOrderProjects = projectService.findByUserIdOrderRecent(getLoginUserId());
		if (recentOrderProjects != null) {
			for (int recentOrder = 0; recentOrder < recentOrderProjects.size(); recentOrder++) {
				Project project = recentOrderProjects.get(recentOrder);
				ProjectMail projectMail = projectMailMap.get(project.getId());
				if (projectMail != null) {
					projectMailArray.add(projectMailToJson(projectMail, recentOrder, focusProjectKey));
				} else {
					projectMailArray.add(usingBaseProjectMailToJson(project, recentOrder, focusProjectKey));
				}
			}
		}
		return projectMailArray;
	}

	private Json mailToJson() {
		User user = userService.getUser(getLoginUserId());
		Mail mail = user.getMail();
		Json json = JsonBuilder.json(
				JsonBuilder.property("mail", mail.getMail()),
				JsonBuilder.property("issue", mail.getIssue()),
				JsonBuilder.property("comment", mail.getComment()),
				JsonBuilder.property("allIssue", mail.getAllIssue()),
				JsonBuilder.property("assignedIssue", mail.getAssignedIssue()),
				JsonBuilder.property("createdIssue", mail.getCreatedIssue()),
				JsonBuilder.property("wiki", mail.getWiki()),
				JsonBuilder.property("notified", mail.getNotified()),
				JsonBuilder.property("summary", mail.getSummary()),
				JsonBuilder.property("subversion", mail.getSubversion()),
				JsonBuilder.property("git", mail.getGit()),
				JsonBuilder.property("myReport", mail.getMyReport()),
				JsonBuilder.property("htmlMail", mail.getHtmlMail()),
				JsonBuilder.property("excludeMailTypeInSubject", mail.getExcludeMailTypeInSubject()),
				JsonBuilder.property("announcement", mail.getAnnouncement())
		);
		return json;
	}

	/**
	 * Null input gives an empty map; if two rows share a project id, the later one wins.
	 */
	private Map<Integer, ProjectMail> projectMailsToMap(List<ProjectMail> projectMails) {
		Map<Integer, ProjectMail> map = new HashMap<>();
		if (projectMails != null) {
			for (ProjectMail projectMail : projectMails) {
				map.put(projectMail.getProjectId(), projectMail);
			}
		}
		return map;
	}

	private Json projectMailToJson(ProjectMail projectMail, int order, String focusProjectKey) {
		// The project data comes from the ProjectMail's own project, not from the list entry that
		// matched it by id.
		Project project = projectMail.getProject();
		Json projectJson = projectToJson(project, focusProjectKey);

		Json json = JsonBuilder.json(
				JsonBuilder.property("project", projectJson),
				JsonBuilder.property("issue", projectMail.getIssue()),
				JsonBuilder.property("comment", projectMail.getComment()),
				JsonBuilder.property("allIssue", projectMail.getAllIssue()),
				JsonBuilder.property("assignedIssue", projectMail.getAssignedIssue()),
				JsonBuilder.property("createdIssue", projectMail.getCreatedIssue()),
				JsonBuilder.property("wiki", projectMail.getWiki()),
				JsonBuilder.property("notified", projectMail.getNotified()),
				JsonBuilder.property("summary", projectMail.getSummary()),
				JsonBuilder.property("subversion", projectMail.getSubversion()),
				JsonBuilder.property("git", projectMail.getGit()),
				JsonBuilder.property("hasProjectMail", true),
				JsonBuilder.property("order", order)
		);
		return json;
	}

	/**
	 * Entries without a stored row carry no flag values, only the project, hasProjectMail false
	 * and the order.
	 */
	private Json usingBaseProjectMailToJson(Project project, int order, String focusProjectKey) {
		Json projectJson = projectToJson(project, focusProjectKey);
		Json json = JsonBuilder.json(
				JsonBuilder.property("project", projectJson),
				JsonBuilder.property("hasProjectMail", false),
				JsonBuilder.property("order", order)
		);
		return json;
	}

	/**
	 * "archived" is sent as 1 or 0 instead of a boolean, and "subname" wraps the key in
	 * parentheses, so key "DEMO" gives "(DEMO)".
	 */
	private Json projectToJson(Project project, String focusProjectKey) {
		Json json = JsonBuilder.json(
				JsonBuilder.property("id", project.getId()),
				JsonBuilder.property("key", project.getKey()),
				JsonBuilder.property("icon", getProjectIconPath(project)),
				JsonBuilder.property("iconAlt", getProjectIconAlt(project)),
				JsonBuilder.property("name", project.getName()),
				JsonBuilder.property("subname", "(" + project.getKey() + ")"),
				JsonBuilder.property("hasInternalRepository", hasInternalRepository(project)),
				JsonBuilder.property("displayOrder", project.getDisplayOrder()),
				JsonBuilder.property("archived", project.isArchived() ? 1 : 0)
		);

		if (focusProjectKey != null) {
			json.add(JsonBuilder.property("focus", project.getKey().equals(focusProjectKey)));
		}

		return json;
	}

	/**
	 * Label texts are looked up through getText, so they follow the action's message resources.
	 */
	private Json templateToJson() {
		Json json = JsonBuilder.json(
				JsonBuilder.property("issueTitle", getText("msg.editmail.receive.when.issue.registered")),
				JsonBuilder.property("commentTitle", getText("msg.editmail.receive.when.comment.added")),
				JsonBuilder.property("allIssueTitle", getText("msg.editmail.receive.issue.all")),
				JsonBuilder.property("assignedIssueTitle", getText("msg.editmail.receive.issue.assigned.to.me")),
				JsonBuilder.property("createdIssueTitle", getText("msg.editmail.receive.issue.registered.by.me")),
				JsonBuilder.property("wikiTitle", getText("msg.editmail.receive.wiki")),
				JsonBuilder.property("notifiedTitle", getText("msg.editmail.receive.notified")),
				JsonBuilder.property("summaryTitle", getText("msg.editmail.receive.project.report")),
				JsonBuilder.property("subversionTitle", getText("msg.editmail.receive.commit.mail"))
		);
		return json;
	}

	/**
	 * Chosen in this order: the project's own non-empty icon, then the space image action when the
	 * space has an image, else the bundled default icon.
	 */
	private String getProjectIconPath(Project project) {
		if (project != null && StringUtils.isNotEmpty(project.getIcon())) {
			return project.getIcon();
		} else if (getCurrentSpace().isImg()) {
			return "SpaceImage.action";
		} else {
			return "images/_newUI/icon/project_icons/01.png";
		}
	}

	/**
	 * Mirrors getProjectIconPath case by case: only the default-icon case has alt text, "logo".
	 */
	private String getProjectIconAlt(Project project) {
		if (project != null && StringUtils.isNotEmpty(project.getIcon())) {
			return null;
		} else if (getCurrentSpace().isImg()) {
			return null;
		} else {
			return "logo";
		}
	}

	/**
	 * True when the project's Subversion or its Git repository, as held in the maps execute
	 * filled, is internal.
	 */
	private boolean hasInternalRepository(Project project) {
		Integer projectId = project.getId();
		return (subversionMap.containsKey(projectId) && subversionMap.get(projectId).isInternal()) || (gitMap.containsKey(projectId) && gitMap.get(projectId).isInternal());
	}

	/**
	 * True when the session holds a value under "UpdatedUserMailTracking".
	 */
	public boolean needUpdatedUserMailTracking() {
		return hasValueInSession("UpdatedUserMailTracking");
	}
}
