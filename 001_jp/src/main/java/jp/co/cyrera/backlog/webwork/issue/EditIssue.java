/*
 * Loads an issue for its edit form and saves edits that arrive as a full form post, an Ajax post,
 * or a status switch that may also carry a comment and uploaded files. Every save path reloads the
 * stored issue, checks that the login user may edit it, and sets the current project. It then
 * validates the dates, the parent issue and the referenced components, versions, milestones,
 * assignee, issue type and priority. Finally it copies the posted fields onto the stored copy and
 * hands that copy, with a comment, to the issue service. Posted values reach the fields through
 * the @RequestParam setters before an entry method runs, and each entry method then replaces those
 * fields with stored data. Status switching shares one routine that reports each outcome to a
 * handler: the page flow returns result names, while the Ajax flow writes HTTP responses and
 * returns NONE.
 */
package jp.co.cyrera.backlog.webwork.issue;

import com.opensymphony.webwork.ServletActionContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dto.RecordCountRuntimeException;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.WorkFlowService;
import jp.co.cyrera.backlog.service.impl.StorageLimitException;
import jp.co.cyrera.backlog.support.CacooSupport;
import jp.co.cyrera.backlog.support.upload.UploadHelper;
import jp.co.cyrera.backlog.support.upload.UploadSupport;
import jp.co.cyrera.backlog.support.upload.UploadValidator;
import jp.co.cyrera.backlog.util.BeanUtil;
import jp.co.cyrera.backlog.util.SQLExceptionMessage;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.CommentActionMixin;
import jp.co.cyrera.backlog.webwork.tracking.IssueActionMixin;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.seasar.dao.NotSingleRowUpdatedRuntimeException;
import org.seasar.framework.exception.SQLRuntimeException;

/**
 * Acts as a stateful action for one request, so fields set by the request setters, the cached
 * project and the looked-up parent issue are all shared between the entry methods and the helpers
 * they call.
 */
public class EditIssue extends AbstractEditIssueAction implements CommentActionMixin, IssueActionMixin {

	private static final long serialVersionUID = 7951929157866676359L;

	/**
	 * These values are stored in the session under this key, so the next view knows whether the
	 * save came from the edit form (update) or from a page-flow status switch (onSuccess of the
	 * basic handler).
	 */
	public final static String SOURCE_VIEW_ISSUE_KEY = "sourceViewIssue";
	public final static String SOURCE_VIEW_ISSUE_VALUE_VIEW_ISSUE = "ViewIssue";
	public final static String SOURCE_VIEW_ISSUE_VALUE_EDIT_ISSUE = "EditIssue";

	private IssueService issueService;

	private CommentService commentService;

	private WorkFlowService workFlowService;

	private AttachmentService attachmentService;

	/**
	 * Holds the issue key string that execute and getCurrentProject use when no issue id was
	 * posted.
	 */
	private String key;

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public void setCommentService(CommentService commentService) {
		this.commentService = commentService;
	}

	public void setWorkFlowService(WorkFlowService workFlowService) {
		this.workFlowService = workFlowService;
	}

	public void setAttachmentService(AttachmentService attachmentService) {
		this.attachmentService = attachmentService;
	}

	@RequestParam
	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Starts as an empty Issue so that getters such as getIssueTypeId and getProjectId can read it
	 * before any request binding. The entry methods later replace it with the stored or saved
	 * issue.
	 */
	private Issue issue = new Issue();

	/**
	 * update, updateAjax and switchStatusImpl read this comment's content without a null check, so
	 * each request to them must bind a comment. In the status-switch edit branch this same object
	 * is passed to the service and read back afterwards.
	 */
	private Comment comment;

	/**
	 * Holds the posted values for a status switch. After a successful switch it is replaced by the
	 * saved issue, and the Ajax success handler reloads the issue by that issue's id.
	 */
	private Issue switchStatusIssue;

	/**
	 * Holds the users to notify. It is passed unchanged to the issue and comment services and to
	 * the session records, and may be null when none were posted.
	 */
	private Integer[] notifiedUserIds;

	/**
	 * Holds the parent issue as the user typed it, either a full issue key or a bare number.
	 * getParentIssue rewrites a bare number into a full key in place.
	 */
	private String parentIssueName;
	private Issue parentIssue;
	/**
	 * Stays null until execute, update, updateAjax or the edit branch of switchStatusImpl decides
	 * it; execute decides it only when the project uses parent-child issues.
	 */
	private Boolean isParentIssue;

	/**
	 * Holds one uploaded file and its name. getUploadSupport adds them to the upload support found
	 * by uploadSessionToken, and clearUploadFiles deletes the file after a successful switch.
	 */
	private File Filedata;
	private String FiledataFileName;
	private String uploadSessionToken;

	/**
	 * Caches the project for getCurrentProject. It is set only once a project was found and
	 * readable, so a null result is looked up again on the next call.
	 */
	private Project project;

	private CacooSupport cacooSupport;

	@RequestParam
	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	public Issue getIssue() {
		return issue;
	}

	public Comment getComment() {
		return comment;
	}

	@RequestParam
	public void setComment(Comment comment) {
		this.comment = comment;
	}

	@RequestParam
	public void setSwitchStatusIssue(Issue switchStatusIssue) {
		this.switchStatusIssue = switchStatusIssue;
	}

	public Issue getSwitchStatusIssue() {
		return switchStatusIssue;
	}

	@Override
	public Integer[] getNotifiedUserIds() {
		return notifiedUserIds;
	}

	@RequestParam
	public void setNotifiedUserIds(Integer[] notifiedUserIds) {
		this.notifiedUserIds = notifiedUserIds;
	}

	public String getParentIssueName() {
		return parentIssueName;
	}

	@RequestParam
	public void setParentIssueName(String parentIssueName) {
		// Trimming removes surrounding spaces, so a posted value of only spaces becomes empty,
		// which checkParentIssue and getParentIssue treat as no parent. A null argument would
		// throw NullPointerException here.
		this.parentIssueName = parentIssueName.trim();
	}

	/**
	 * Each call with a non-empty name runs a fresh service lookup and overwrites the parentIssue
	 * cache. For example, with project key PRJ, the name 12 becomes PRJ-12 before the lookup;
	 * later calls keep PRJ-12 because it is no longer all digits. Any RuntimeException from the
	 * lookup gives null, while an empty name returns whatever parentIssue already holds.
	 */
	public Issue getParentIssue() {
		if (parentIssueName != null && !parentIssueName.isEmpty()) {
			if (parentIssueName.matches("^[0-9]+$")) {
				parentIssueName = getProject().getKey() + "-" + parentIssueName;
			}
			try {
				parentIssue = issueService.getIssueWithoutCommentByKeyId(
						getCurrentSpace(), parentIssueName);
			} catch (RuntimeException ex) {
				return null;
			}
		}
		return parentIssue;
	}

	/**
	 * Returns null until an entry method has set it, so callers must allow three states.
	 */
	public Boolean isParentIssue() {
		return isParentIssue;
	}

	public File getFiledata() {
		return Filedata;
	}

	@RequestParam(name = "Filedata")
	public void setFiledata(File Filedata) {
		this.Filedata = Filedata;
	}

	public String getFiledataFileName() {
		return FiledataFileName;
	}

	@RequestParam(name = "FiledataFileName")
	public void setFiledataFileName(String FileDataFileName) {
		this.FiledataFileName = FileDataFileName;
	}

	public String getUploadSessionToken() {
		return uploadSessionToken;
	}

	@RequestParam
	public void setUploadSessionToken(String uploadSessionToken) {
		this.uploadSessionToken = uploadSessionToken;
	}

	public void setCacooSupport(CacooSupport cacooSupport) {
		this.cacooSupport = cacooSupport;
	}

	public CacooSupport getCacooSupport() {
		return this.cacooSupport;
	}

	@Override
	public Integer getIssueTypeId() {
		return issue.getIssueTypeId();
	}

	@Override
	public Integer getProjectId() {
		return issue.getProjectId();
	}

	/**
	 * Looks up the project anew on every call from the bound issue's project id. Unlike
	 * getCurrentProject, it neither caches the result nor checks read or edit rights.
	 */
	@Override
	public Project getProject() {
		if (issue != null && issue.getProjectId() != null)
			return projectService.getProject(issue.getProjectId());
		else
			return null;
	}

	@Override
	public String execute() throws Exception {

		// A posted id takes precedence; the key is used only when no id was posted, and either
		// lookup may give null.
		if (issue.getId() != null)
			issue = issueService.getIssueWithoutComment(issue.getId());
		else
			issue = issueService.getIssueWithoutCommentByKeyId(
					getCurrentSpace(), key);

		if (issue == null)
			return "error.notfound";

		User loginUser = getLoginUser();
		// The login user must be allowed to edit this particular issue. Users who fail that check
		// but may edit the project get a distinct result, and everyone else gets the same result
		// as for a missing issue.
		if (!authorizationService.canEditIssue(loginUser, issue.getId()))
		{
			log.info("権限のないユーザが課題を編集しようとしました [issue.id=" + issue.getId() + ", user.id=" + getLoginUserId() + "]");
			if(authorizationService.canEditProject(loginUser, issue.getProjectId()))
			{
				return "error.notjoined";	//権限はないが、メンバーではある場合
			}
			return "error.notfound";	// 課題の存在を表示させない
		}
		// Sets the current project so that later calls such as getProject and the form's lookups
		// refer to the loaded issue's project.
		setCurrentProjectId(issue.getProjectId());

		// Attribute values are loaded and turned into a JSON array for the form only when the
		// space licence enables attributes.
		if (getCurrentSpace().getLicence().isAttribute()) {
			List<AttributeValue> attributeValues = attributeService
					.getAttributeValues(issue.getId());
			setAttributeValueJson(new JSONArray(attributeValues).toString());
		}
		// An issue without a parent counts as a parent when it has at least one child. An issue
		// that has a parent shows its parent's key and is marked as not a parent, which matches
		// the one-level rule in isValidIssue.
		if (getProject().getUseParentChildIssue()) {
			Integer parentIssueId = issue.getParentIssueId();
			if (parentIssueId == null) {
				isParentIssue = issueService.countChildIssues(issue.getId()) > 0;
			} else {
				Issue parentIssue = issueService.getIssueWithoutComment(parentIssueId);
				parentIssueName = parentIssue.getKey();
				isParentIssue = Boolean.FALSE;
			}
		}

		return SUCCESS;
	}

	/**
	 * Saves a full form post. The stored issue is reloaded and only the posted fields are copied
	 * onto it before the service saves it together with an optional comment and status transition.
	 */
	public String update() throws Exception {
		final Issue issue = issueService.getIssueWithoutComment(this.issue.getId());
		// Loaded by a second call and never modified here, previousIssue keeps the stored state
		// for the session records written after the save.
		final Issue previousIssue = issueService.getIssueWithoutComment(this.issue.getId());
		if (issue == null)
			return "error.notfound";

		User loginUser = getLoginUser();
		if (!authorizationService.canEditIssue(loginUser, issue.getId()))
		{
			log.info("権限のないユーザが課題を編集しようとしました [issue.id=" + issue.getId() + ", user.id=" + getLoginUserId() + "]");
			if(authorizationService.canEditProject(loginUser, issue.getProjectId()))
			{
				return "error.notjoined";	//権限はないが、メンバーではある場合
			}
			return "error.notfound";	// 課題の存在を表示させない
		}
		setCurrentProjectId(issue.getProjectId());

		// check input error
		if (!validateStartDateAndLimitDate(this.issue))
			return INPUT;

		// The parent check runs only when the current project uses parent-child issues; otherwise
		// isParentIssue is forced to false.
		if (getCurrentProject().getUseParentChildIssue()) {
			if (!checkParentIssue())
				return INPUT;
			isParentIssue = issueService.countChildIssues(issue.getId()) > 0;
		} else {
			isParentIssue = Boolean.FALSE;
		}

		// set update/insert values
		// A single value the form does not post keeps the stored one.
		final HttpServletRequest request = ServletActionContext.getRequest();
		// Summary, description, type, components, versions, priority and assignee are copied
		// without checking the request. A field the form leaves out therefore becomes whatever the
		// binding left in this.issue.
		issue.setSummary(this.issue.getSummary());
		issue.setDescription(this.issue.getDescription());
		issue.setIssueTypeId(this.issue.getIssueTypeId());
		issue.setComponentIds(this.issue.getComponentIds());
		issue.setAffectedVersionIds(this.issue.getAffectedVersionIds());
		issue.setFixedVersionIds(this.issue.getFixedVersionIds());
		issue.setPriority(this.issue.getPriority());
		if (request.getParameter("issue.resolutionId") != null)
			issue.setResolutionId(this.issue.getResolutionId());
		issue.setAssignerId(this.issue.getAssignerId());
		if (Boolean.TRUE.equals(getCurrentProject().getUseGantt()) && request.getParameter("issue.startDate") != null) {
			issue.setStartDate(this.issue.getStartDate());
		}
		// Both hour values are taken together, but only when the project uses burndown and the
		// estimatedHours parameter is present. A post with only actualHours leaves both stored
		// values as they are.
		if (Boolean.TRUE.equals(getCurrentProject().getUseBurndown()) && request.getParameter("issue.estimatedHours") != null) {
			issue.setEstimatedHours(this.issue.getEstimatedHours());
			issue.setActualHours(this.issue.getActualHours());
		}
		if (request.getParameter("issue.limitDate") != null)
			issue.setLimitDate(this.issue.getLimitDate());
		issue.setUpdated(this.issue.getUpdated());

		// A false result with field errors means a removed component, version or milestone and
		// goes back to the form. A false result without field errors means a reference the user
		// may not read, answered as if the issue did not exist.
		if (!checkAttributeAccess(issue)) {
			if (hasFieldErrors()){
				return INPUT;
			}
			return "error.notfound"; // 権限がアクセス権限がない場合は、課題が存在しない扱いにする。
		}

		// A Comment is always passed to the service. Its issue id and content are set only when
		// content was posted, and its changelog is read back after the save.
		Comment c = new Comment();
		if (StringUtils.isNotEmpty(comment.getContent())) {
			c.setIssueId(issue.getId());
			c.setContent(comment.getContent());
		}
		// A found parent is linked. When the parentIssueName parameter is present but yields no
		// issue, for example an empty field, the link is removed; when the parameter is absent,
		// the stored parent stays.
		if (getParentIssue() != null)
			issue.setParentIssueId(getParentIssue().getId());
		else if (request.getParameter("parentIssueName") != null)
			issue.setParentIssueId(null);

		Integer switchStatusId = null;
		// A status change counts only when a status was posted and it differs from the stored
		// status. The workflow service then maps the target status to a transition id, which may
		// come back null.
		boolean changeStatus = (this.issue.getStatusId() != null && !this.issue.getStatusId().equals(issue.getStatus().getId()));
		if (changeStatus) {
			//find correspondence transition ID
			switchStatusId = workFlowService.getTransitionId(issue.getId(), this.issue.getStatusId());
		}

		Space space = getCurrentSpace();
		boolean isAttribute = space.getLicence().isAttribute();

		try
		{
			// update issue
			if (isAttribute) {
				List<AttributeValue> attributes = getAttributeValues();
				issueService.updateIssueWithAttributes(space, issue, c, attributes, notifiedUserIds, switchStatusId);
			} else {
				issueService.updateIssueAndComment(space, issue, c, notifiedUserIds, switchStatusId);
			}
		}
		catch (SQLRuntimeException e)
		{
			// The incorrect-string action error is added here only when hasSurrogate returns
			// false; either way the form is shown again.
			if(!hasSurrogate(issue, getAttributeValues()))
			{
				addActionError(getText("err.incorrectString", StringUtil.getIncorrectString(e)));
			}
			return INPUT;
		}
		// The saved copy replaces the posted issue, so the views and session records that follow
		// see the stored values.
		this.issue = issue;

		// If the changelog is still empty after the save and no comment text was posted, nothing
		// changed. A flash message is set and the noUpdate result skips the session records.
		if (c.getChangelog().getProperties().size() == 0 && (c==null || StringUtils.isEmpty(c.getContent())) ) {
			setFlashMessage(getText("msg.issue.switchStatus.noUpdate"));
			return "noUpdate";
		} else {
			// The source marker tells the next view that the change came from the edit form. A
			// comment record is stored when text was posted, otherwise an issue-update record,
			// each built from previousIssue and the saved issue.
			putSourceViewIssueToSession(SOURCE_VIEW_ISSUE_VALUE_EDIT_ISSUE);
			if(!StringUtils.isEmpty(c.getContent())) {
				storeAddedCommentToSession(this, previousIssue, this.issue, notifiedUserIds);
			} else {
				storeUpdatedIssueToSession(this, previousIssue, this.issue);
			}
			return SUCCESS;
		}
	}

	/**
	 * Saves an Ajax edit. It follows the same steps as update, but every failure is written as an
	 * HTTP response (403, 400 with field errors as JSON, or 409 for a conflict), and the method
	 * itself always returns NONE.
	 */
	public String updateAjax() throws Exception {
		final Issue toSave = issueService.getIssueWithoutComment(issue.getId());
		final Issue previousIssue = issueService.getIssueWithoutComment(issue.getId());
		if (toSave == null)
			return "error.notfound";

		User loginUser = getLoginUser();
		if (!authorizationService.canEditIssue(loginUser, toSave.getId())) {
			log.info("権限のないユーザが課題を編集しようとしました [issue.id=" + toSave.getId() + ", user.id=" + getLoginUserId() + "]");
			AjaxHelper.responseForbidden();
			return NONE;
		}

		// Runs the issue's own field validation before the project is set and before any other
		// check; any resulting field error ends the request with 400.
		issue.validate(this);
		if (hasFieldErrors()) {
			AjaxHelper.responseBadRequest(errorsToJson(getFieldErrors()).build());
			return NONE;
		}

		setCurrentProjectId(toSave.getProjectId());

		// check input error
		if (!validateStartDateAndLimitDate(issue)) {
			AjaxHelper.responseBadRequest(errorsToJson(getFieldErrors()).build());
			return NONE;
		}

		if (getCurrentProject().getUseParentChildIssue()) {
			if (!checkParentIssue()) {
				AjaxHelper.responseBadRequest(errorsToJson(getFieldErrors()).build());
				return NONE;
			}
			isParentIssue = issueService.countChildIssues(toSave.getId()) > 0;
		} else {
			isParentIssue = Boolean.FALSE;
		}

		// set update/insert values
		toSave.setSummary(issue.getSummary());
		toSave.setDescription(issue.getDescription());
		toSave.setIssueTypeId(issue.getIssueTypeId());
		toSave.setComponentIds(issue.getComponentIds());
		toSave.setAffectedVersionIds(issue.getAffectedVersionIds());
		toSave.setFixedVersionIds(issue.getFixedVersionIds());
		toSave.setPriority(issue.getPriority());
		// Unlike update, the resolution, limit date, start date and hours are copied without
		// checking whether the request carried them, so an Ajax post must send every field it
		// wants to keep.
		toSave.setResolutionId(issue.getResolutionId());
		toSave.setAssignerId(issue.getAssignerId());
		if (Boolean.TRUE.equals(getCurrentProject().getUseGantt())) {
			toSave.setStartDate(issue.getStartDate());
		}
		if (Boolean.TRUE.equals(getCurrentProject().getUseBurndown())) {
			toSave.setEstimatedHours(issue.getEstimatedHours());
			toSave.setActualHours(issue.getActualHours());
		}
		toSave.setLimitDate(issue.getLimitDate());
		toSave.setUpdated(issue.getUpdated());

		if (!checkAttributeAccess(toSave)) {
			if (hasFieldErrors()){
				AjaxHelper.responseBadRequest(errorsToJson(getFieldErrors()).build());
				return NONE;
			}
			log.info("カスタム属性へのアクセス権限がありません。");
			AjaxHelper.responseBadRequest();
			return NONE;
		}

		Comment c = new Comment();
		if (StringUtils.isNotEmpty(comment.getContent())) {
			c.setIssueId(toSave.getId());
			c.setContent(comment.getContent());
		}
		// Any parent that is not found, including an empty name, clears the parent link. This
		// differs from update, which keeps the stored parent when the parameter is absent.
		if (getParentIssue() != null)
			toSave.setParentIssueId(getParentIssue().getId());
		else
			toSave.setParentIssueId(null);

		Integer switchStatusId = null;
		boolean changeStatus = (issue.getStatusId() != null && !issue.getStatusId().equals(toSave.getStatus().getId()));
		if (changeStatus) {
			//find correspondence transition ID
			switchStatusId = workFlowService.getTransitionId(toSave.getId(), issue.getStatusId());
		}
		Space space = getCurrentSpace();
		boolean isAttribute = space.getLicence().isAttribute();
		try {
			// update issue
			if (isAttribute) {
				List<AttributeValue> attributes = getAttributeValues();
				issueService.updateIssueWithAttributes(space, toSave, c, attributes, notifiedUserIds, switchStatusId);
			} else {
				issueService.updateIssueAndComment(space, toSave, c, notifiedUserIds, switchStatusId);
			}
		} catch (SQLRuntimeException e) {
			if(!hasSurrogate(toSave, getAttributeValues())) {
				addFieldError("anyfield", getText("err.incorrectString", StringUtil.getIncorrectString(e)));
			}
			AjaxHelper.responseBadRequest(errorsToJson(getFieldErrors()));
			return NONE;
		} catch (NotSingleRowUpdatedRuntimeException nsrue) {
			AjaxHelper.responseConflictJson(JsonBuilder
					.json(JsonBuilder.property("errorSummary", getText("err.issue.update.conflicted.title")),
							JsonBuilder.property("errorDescription", getText("err.issue.update.conflicted.content2")))
					.build(false));
			return NONE;
		}
		this.issue = toSave;

		// When nothing changed, a 409 is answered with an empty summary and the no-update text as
		// the description, and no session record is written.
		if (c.getChangelog().getProperties().size() == 0 && (c==null || StringUtils.isEmpty(c.getContent())) ) {
			AjaxHelper.responseConflictJson(JsonBuilder
					.json(JsonBuilder.property("errorSummary", ""),
							JsonBuilder.property("errorDescription", getText("msg.issue.switchStatus.noUpdate")))
					.build(false));
			return NONE;
		}

		// The response carries the saved issue as JSON together with a fresh upload session token
		// for the next upload from the page.
		IssueToJsonConverter2 issueToJsonConverter = IssueToJsonConverter2.create(attributeService, wikiService, this);
		Json issueJson = issueToJsonConverter.convertIssue(toSave);

		Json response = JsonBuilder.json(
				JsonBuilder.property("issue", issueJson),
				JsonBuilder.property("uploadSessionToken", UploadHelper.createUploadSupport())
        );

        // setup response
        AjaxHelper.responseJson(response);

		// The session record is written after the JSON response has been set up; its
		// comment-or-update choice is the same as in update.
		if(!StringUtils.isEmpty(c.getContent())) {
			storeAddedCommentToSession(this, previousIssue, this.issue, notifiedUserIds);
		} else {
			storeUpdatedIssueToSession(this, previousIssue, this.issue);
		}

		return NONE;
	}

	private void putSourceViewIssueToSession(String value) {
		getSessionMap().put(SOURCE_VIEW_ISSUE_KEY, value);
	}

	/**
	 * Runs the shared status-switch routine with a handler that returns page result names and uses
	 * flash messages.
	 */
	public String switchStatus() throws Exception {
		BasicSwitchStatusHandler handler = new BasicSwitchStatusHandler();
		return switchStatusImpl(handler);
	}

	/**
	 * Field errors here come from request binding. Only the first entry of each list is used, and
	 * it is treated as a message key. For example, a key containing .switchStatusIssue.limitDate
	 * is looked up as .issue.limitDate, and all found texts are joined with <br /> into one 400
	 * response.
	 */
	public String switchStatusAjax() throws Exception {
		if (hasFieldErrors()) {
			StringBuilder description = new StringBuilder();
			for (Object o : getFieldErrors().values()) {
				String key = null;
				if (o instanceof java.util.List) {
					java.util.List list = (java.util.List) o;
					if (!list.isEmpty()) {
						key = list.get(0).toString();
					}
				} else if (o instanceof String) {
					key = (String) o;
				}
				if (key != null) {
					key = key.replace(".switchStatusIssue.", ".issue.");
					description.append(getText(key)).append("<br />");
				}
			}
			String summary = getText("msg.issue.switch.status.failed");
			AjaxHelper.responseBadRequest(JsonBuilder
					.json(JsonBuilder.property("errorSummary", summary),
							JsonBuilder.property("errorDescription", description.toString()))
					.build(false));
			return NONE;
		}

		// The first of the posted fixed version ids is also set as the single fixed version; for
		// example, [5, 7] sets 5. The full array is still copied later.
		Integer[] fixedVersionIds = switchStatusIssue.getFixedVersionIds();
		if (fixedVersionIds != null && fixedVersionIds.length > 0) {
			switchStatusIssue.setFixedVersionId(fixedVersionIds[0]);
		}

		AjaxSwitchStatusHandler handler = new AjaxSwitchStatusHandler();
		return switchStatusImpl(handler);
	}

	/**
	 * Reloads the issue named by switchStatusIssue, checks rights, and then takes one of two
	 * paths. It adds only a comment when no tracked field changed and no file is pending;
	 * otherwise it saves the changed fields, the attachments, an optional transition and the
	 * comment in one service call. Each exit goes through the handler, so the caller decides
	 * between result names and HTTP responses.
	 */
	private String switchStatusImpl(SwitchStatusHandler handler) throws Exception {
		Issue origIssue = issueService.getIssueWithoutComment(switchStatusIssue.getId());
		if (origIssue == null)
			return handler.onNotFound();
		User loginUser = getLoginUser();
		UploadSupport support = null;
		UploadValidator uploadValidator = null;

		// An upload token requires the right to add attachments to this issue. An unknown token is
		// answered as an expired session and a new token is stored in uploadSessionToken for the
		// next try.
		if (StringUtils.isNotBlank(this.uploadSessionToken)) {
			if (!authorizationService.canCreateAttachment(getLoginUser(), getCurrentProjectId(), origIssue.getId())) {
				log.info("権限のないユーザが添付ファイルを追加しようとしました [issueId=" + this.issue.getId()
						+ ", user.id=" + getLoginUser().getId() + "]");
				return handler.onNotFound();
			}

			support = getUploadSupport(uploadSessionToken);
			if (support == null) {
				uploadSessionToken = UploadHelper.createUploadSupport();

				return handler.onSessionExpired();
			} else {
				uploadValidator = getUploadValidator(support, origIssue);
			}
		}

		setCurrentProjectId(origIssue.getProjectId());

		// if there are parameters to be updated
		boolean hasChange = hasChangedProperty(origIssue, switchStatusIssue);

		// hasChange includes a posted status that differs from the stored one, while changeStatus
		// alone decides whether a workflow transition is looked up later.
		boolean changeStatus = (switchStatusIssue.getStatusId() != null && !switchStatusIssue.getStatusId().equals(origIssue.getStatus().getId()));
		// Counts as an upload only when a support was found and it holds at least one file.
		boolean uploadFile = support != null && !support.isEmpty();
		// This path adds only a comment. A blank comment ends with a no-update message, and the
		// message text depends on whether the user's role is developer.
		if (!hasChange && !uploadFile) {
			switchStatusIssue = origIssue;
			if (StringUtils.isBlank(this.comment.getContent())) {
				String message;
				if(loginUser.getRole().isDeveloper()) {
					message = getText("msg.issue.switchStatus.noUpdate");
				} else {
					message = getText("err.required.content");
				}
				return handler.onNoUpdated(message);
			}
			// Adding a comment requires only the right to read the project, not the right to edit
			// the issue.
			if (!authorizationService.canReadProject(loginUser, origIssue.getProjectId())) {
				return handler.onNotFound();	// 課題の存在を表示させない
			}
			// insert comment
			Comment comment = new Comment();
			// This local comment hides the comment field only inside this branch. Once it is
			// saved, its generated id is copied to the field, which the session record later
			// reads.
			comment.setIssueId(origIssue.getId());
			comment.setContent(this.comment.getContent());
			comment.setProjectId(origIssue.getProjectId());

			try {
				commentService.insertAndSendCommentMail(getCurrentSpace(), comment, notifiedUserIds);
			} catch (SQLRuntimeException e) {
				// For database failures, the error names any surrogate characters found in the
				// comment text; otherwise the message comes from SQLExceptionMessage.
				String surrogates = StringUtil.containSurrogate(comment.getContent());
				if(StringUtils.isNotEmpty(surrogates))
				{
					return handler.onInvalidated(getText("err.comment.incorrectString", surrogates));
				}
				return handler.onInvalidated(SQLExceptionMessage.get(e));
			}
			this.comment.setId(comment.getId());
		} else {
			// set parameters to be updated
			Issue issue;
			// Changing fields needs edit rights on the issue. An upload without field changes
			// skips this check and relies on the attachment right checked earlier.
			if (hasChange) {
				if (!authorizationService.canEditIssue(loginUser, origIssue.getId())) {
					log.info("権限のないユーザが課題の状態を変更しようとしました [issue.id=" + origIssue.getId()
							+ ", user.id=" + getLoginUserId() + "]");
					if(authorizationService.canEditProject(loginUser, origIssue.getProjectId()))
					{
						return handler.onNotJoined();	//権限はないが、メンバーではある場合
					}
					return handler.onNotFound();	// 課題の存在を表示させない
				}

				if (!validateStartDateAndLimitDate(switchStatusIssue)) {
					return handler.onInvalidated(getText("err.invalid.startDateAndLimitDate"));
				}
				isParentIssue = issueService.countChildIssues(origIssue.getId()) > 0;

				// The edits go to a new Issue filled from origIssue by BeanUtil.copyProperties, so
				// origIssue can still serve as the before-state for the session record. Only the
				// fields set below are taken from the post.
				issue = new Issue();
				BeanUtil.copyProperties(issue, origIssue);

				// set update/insert values
				issue.setResolutionId(switchStatusIssue.getResolutionId());
				issue.setAssignerId(switchStatusIssue.getAssignerId());
				issue.setFixedVersionIds(switchStatusIssue.getFixedVersionIds());
				if (Boolean.TRUE.equals(getCurrentProject().getUseGantt())) {
					issue.setStartDate(switchStatusIssue.getStartDate());
				}
				if (Boolean.TRUE.equals(getCurrentProject().getUseBurndown())) {
					issue.setEstimatedHours(switchStatusIssue.getEstimatedHours());
					issue.setActualHours(switchStatusIssue.getActualHours());
				}
				issue.setLimitDate(switchStatusIssue.getLimitDate());
				issue.setUpdated(switchStatusIssue.getUpdated());

				// The result of checkAttributeAccess is handled as in update, except that field
				// errors go to onInvalidListItem.
				if (!checkAttributeAccess(issue)) {
					if (hasFieldErrors()){
						return handler.onInvalidListItem(getFieldErrors());
					}
					return handler.onNotFound(); // 権限がアクセス権限がない場合は、課題が存在しない扱いにする。
				}
			} else {
				// With only an upload, the stored issue instance itself receives the attachments.
				issue = origIssue;
			}

			// create attachment information
			try {
				// Attachments are validated only when there are some. The validator reports
				// through the flash error message, which is moved into the handler response and
				// then cleared so the page does not show it a second time.
				if (support != null) {
					List<Attachment> attachments = support.getAttachments();
					if (attachments.size() > 0) {
						if(!uploadValidator.isValid()){
							String message = getFlashErrorMessage();
							setFlashErrorMessage(null);
						    return handler.onInvalidated(message);
						}
					}
					issue.getAttachments().addAll(attachments);
				}
			} catch (StorageLimitException e) {
				String message = getTextByObject("err.noEnoughStorage",
						e.getLimit(), e.getUsage());

				return handler.onInvalidated(message);
			} catch (BacklogRuntimeException e) {
				String message = getText(e.getMessageKey(), e.getArgs());

				return handler.onError(message);
			}

			// update issue
			try {
				// When the status changed but the workflow has no transition to the requested
				// status, the failure is raised as NotSingleRowUpdatedRuntimeException. The
				// handler then treats it like a concurrent-update conflict: a 409 for Ajax, a
				// rethrow for the page flow.
				Integer transitionId = null;
				if(changeStatus)
				{
					//find correspondence transition ID
					transitionId = workFlowService.getTransitionId(issue.getId(), switchStatusIssue.getStatusId());
					if (transitionId == null)
					{
						throw new NotSingleRowUpdatedRuntimeException(issue, 0);	// no transition to the requested status
					}
				}
				// The comment passed here is the comment field holding the posted text, because
				// the local comment from the comment-only branch is out of scope.
				issueService.switchStatus(getCurrentSpace(), issue, transitionId, comment, notifiedUserIds);
			} catch(NotSingleRowUpdatedRuntimeException e) {
				return handler.onNotSingleRowUpdatedRuntimeException(e);
			} catch (SQLRuntimeException e) {
				String surrogates = StringUtil.containSurrogate(comment.getContent());
				if(StringUtils.isNotEmpty(surrogates))
				{
					return handler.onInvalidated(getText("err.comment.incorrectString", surrogates));
				}
				return handler.onInvalidated(SQLExceptionMessage.get(e));
			} catch (RecordCountRuntimeException e) {
				return handler.onInvalidated(getText(e.getMessageKey(), e.getArgs()));
			}

			switchStatusIssue = issue;
			// An empty changelog together with no comment text means the switch changed nothing,
			// and the routine exits before the upload files are cleared.
			if (comment.getChangelog().getProperties().size() == 0 && (comment==null || StringUtils.isEmpty(comment.getContent())) ) {
				String message = getText("msg.issue.switchStatus.noUpdate");
				return handler.onNoUpdated(message);
			}
			// Temporary files and the upload support are removed only after a save that changed
			// something; every earlier return leaves them in place.
			clearUploadFiles(support);
		}

		// Both branches end here. The session gets a comment record when the comment field has
		// text, otherwise an issue-update record comparing origIssue with the saved issue.
		if(comment!=null && !StringUtils.isEmpty(comment.getContent())) {
			storeAddedCommentToSession(this, origIssue, switchStatusIssue, notifiedUserIds);
		} else {
			storeUpdatedIssueToSession(this, origIssue, switchStatusIssue);
		}

		// set route
		return handler.onSuccess();
	}

	/**
	 * Deletes the single posted file and every file held by the support, then drops the support
	 * from UploadHelper so its token can no longer be used.
	 */
	private void clearUploadFiles(UploadSupport support) {
		if (Filedata != null)
			Filedata.delete();
		if (support != null)
			support.deleteFiles();
		if (StringUtils.isNotBlank(uploadSessionToken))
			UploadHelper.removeUploadSupport(uploadSessionToken);
	}

	/**
	 * Compares the fields that a status switch may change. The start date counts only under Gantt
	 * and the hours only under burndown, and a status counts only when one was posted. Fixed
	 * versions are compared with Arrays.equals, so [3] versus [3] is unchanged, while null versus
	 * an empty array counts as a change.
	 */
	private boolean hasChangedProperty(Issue oldIssue, Issue newIssue) {
		boolean hasChanged = !ObjectUtils.equals(oldIssue.getResolutionId(),
				newIssue.getResolutionId())
				|| !ObjectUtils.equals(oldIssue.getAssignerId(),
						newIssue.getAssignerId())
				|| !Arrays.equals(oldIssue.getFixedVersionIds(),
						newIssue.getFixedVersionIds())
				|| !compareDate(oldIssue.getLimitDate(), newIssue.getLimitDate())
				|| (newIssue.getStatusId()!=null && !ObjectUtils.equals(oldIssue.getStatusId(), newIssue.getStatusId()));
		if (Boolean.TRUE.equals(getCurrentProject().getUseGantt())) {
			hasChanged = hasChanged
					|| !compareDate(oldIssue.getStartDate(),
							newIssue.getStartDate());
		}
		if (Boolean.TRUE.equals(getCurrentProject().getUseBurndown())) {
			hasChanged = hasChanged
					|| !ObjectUtils.equals(oldIssue.getEstimatedHours(),
							newIssue.getEstimatedHours())
					|| !ObjectUtils.equals(oldIssue.getActualHours(),
							newIssue.getActualHours());
		}
		return hasChanged;
	}

	/**
	 * Two nulls or the same reference are equal, and exactly one null is unequal. Otherwise two
	 * dates are equal when compareTo returns 0, that is, when they represent the same instant.
	 */
	private boolean compareDate(Date d1, Date d2) {
		if(d1 == d2) return true;
		if(d1 == null || d2 == null) return false;
		return d1.compareTo(d2) == 0;
	}

	@Override
	protected Integer getLoadProjectId() {
		return issue != null ? issue.getProjectId() : getCurrentProjectId();
	}

	@Override
	protected List<User> loadProjectUsers() {
		// The assignee list contains the project users plus the defaults returned for the bound
		// issue's current assignee.
		return issueService.getProjectUsersAndDefaultUsers(getLoadProjectId(),
				issue.getAssignerId());
	}

    /**
     * Checks each reference in turn and returns false at the first failure. Only a component,
     * version or milestone that no longer exists adds a field error; other failures are merely
     * logged, which callers read as no access. An assignee the user may not read, or who may not
     * read the project, is still accepted when it matches the stored issue's current assignee; for
     * example, a stored assignee 7 posted again as 7 passes. Priority must lie from 2 to 4
     * inclusive.
     */
    private final boolean checkAttributeAccess(Issue issue) {
        if (issue.getComponentIds() != null) {
            for (final Integer id : issue.getComponentIds()) {
            	final Component component = componentService.getComponent(id);

        		if(component == null)
                {
                    addFieldError("issue.componentIds",
                			getText("err.removed.identities", getText("lbl.component")));
                    return false;
                }

            	// check authorization of the target component
                if (!authorizationService.canReadComponent(getLoginUser(), component) || !component.getProjectId().equals(issue.getProjectId())) {
                    log.info("アクセス権限のないコンポーネントを指定しようとしました [component.id=" + id + ", user.id=" + getLoginUserId() + "]");
                    return false;
                }
            }
        }

        if (issue.getAssignerId() != null) {
        	final User user = userService.getUser(issue.getAssignerId());
        	if(user == null)
        	{
                log.info("存在しないユーザを指定しようとしました [assignerId=" + issue.getAssignerId() + ", user.id=" + getLoginUserId() + "]");
                return false;
        	}

        	// check authorization of the target user
            if (!authorizationService.canReadUser(getLoginUser(), user.getId()) ||
            		!authorizationService.canReadProject(user, issue.getProjectId())) {

            	// The stored issue is reloaded here to compare its assignee with the posted one,
            	// because the issue passed in already carries the posted assignee.
            	final Issue currentIssue = issueService.getIssueWithoutComment(issue.getId());

                if (currentIssue == null || currentIssue.getAssignerId() == null || !currentIssue.getAssignerId().equals(user.getId())) {
                    log.info("アクセス権限のないユーザを指定しようとしました [assignerId=" + issue.getAssignerId() + ", user.id=" + getLoginUserId() + "]");
                    return false;
                }
            }
        }

        if (issue.getAffectedVersionIds() != null) {
            for (final Integer id : issue.getAffectedVersionIds()) {
            	final Version version = versionService.getVersion(id);

        		if(version == null)
                {
                    addFieldError("issue.affectedVersionIds",
                    		getText("err.removed.identities", getText("lbl.affectedVersion")));
                    return false;
                }
            	// check authorization of the target version
                if (!authorizationService.canReadVersion(getLoginUser(), version) || !version.getProjectId().equals(issue.getProjectId())) {
                    log.info("アクセス権限のない発生バージョンを指定しようとしました [affectedVersionId=" + id + ", user.id=" + getLoginUserId() + "]");
                    return false;
                }
            }
        }

        if (issue.getFixedVersionIds() != null) {
            for (final Integer id : issue.getFixedVersionIds()) {
            	final Version milestone = milestoneService.getMilestone(id);

        		if(milestone == null)
                {
                    addFieldError("issue.fixedVersionIds",
                    		getText("err.removed.identities", getText("lbl.fixedVersion")));
                    return false;
                }

            	// check authorization of the target milestone
                if (!authorizationService.canReadVersion(getLoginUser(), milestone) || !milestone.getProjectId().equals(issue.getProjectId())) {
                    log.info("アクセス権限のないマイルストーンを指定しようとしました [fixedVersionId=" + id + ", user.id=" + getLoginUserId() + "]");
                    return false;
                }
            }
        }

        if (issue.getIssueTypeId() != null) {
        	final IssueType issueType = issueTypeService.getIssueType(issue.getIssueTypeId());

        	// check authorization of the target issue type
            if (!authorizationService.canReadIssueType(getLoginUser(), issueType) || !issueType.getProjectId().equals(issue.getProjectId())) {
                log.info("アクセス権限のない課題種別を指定しようとしました [issueTypeId=" + issue.getIssueTypeId() + ", user.id=" + getLoginUserId() + "]");
                return false;
            }
        }

        if (issue.getPriority() != null) {
        	if(issue.getPriority() < 2 || issue.getPriority() > 4)
        	{
                log.info("変な優先度を指定しようとしました [priority=" + issue.getPriority() + ", user.id=" + getLoginUserId() + "]");
                return false;
        	}
        }

        return true;
    }

	/**
	 * The checks run in order and the first failure adds its field error under parentIssueName.
	 * The first check must run first because the later checks dereference the parent issue. A
	 * blank name passes, meaning no parent.
	 */
	private boolean checkParentIssue() {
		if (parentIssueName != null && !parentIssueName.isEmpty()) {
			if (!isValidParentIssueName()) {
				addFieldError("parentIssueName",
						getText("err.editIssue.parentChildIssue.4"));
				return false;
			}

			if (isParentIssueOwn()) {
				addFieldError("parentIssueName",
						getText("err.editIssue.parentChildIssue.1"));
				return false;
			}

			if (!isParentIssueInSameProject()) {
				addFieldError("parentIssueName", getText("err.editIssue.parentChildIssue.2"));
				return false;
			}

			if(!isValidIssue()){
				addFieldError("parentIssueName", getText("err.editIssue.parentChildIssue.3"));
				return false;
			}
		}

		return true;
	}

	private boolean isValidParentIssueName() {
		return getParentIssue() != null;
	}

	/**
	 * Compares with the posted issue's project id, not the stored one.
	 */
	private boolean isParentIssueInSameProject() {
		return getParentIssue() != null ? getProjectId().equals(getParentIssue().getProjectId()) : true;
	}

	/**
	 * Allows only one level of nesting: the chosen parent must not have a parent of its own.
	 */
	private boolean isValidIssue() {
		return getParentIssue().getParentIssueId() == null;
	}

	private boolean isParentIssueOwn() {
		// Compares the parent's id with the posted issue id, so an issue cannot be its own parent.
		return issue.getId().equals(getParentIssue().getId());
	}

	public boolean isParentChildIssueEnable() {
		return isParentChildIssueEnable(issue.getProject(), issue);
	}

	/**
	 * Returns null when the token is unknown. Otherwise the single posted file is added to the
	 * support only when it exists and is not empty, so a zero-length upload is ignored.
	 */
	private UploadSupport getUploadSupport(String uploadSessionToken) {
		UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
		if (support != null && Filedata != null
				&& Filedata.length() > 0) {
			support.addFile(Filedata, FiledataFileName);
		}
		return support;
	}

	private UploadValidator getUploadValidator(UploadSupport support,
			final Issue issue) {
		// The total size check asks the attachment service whether the space still has storage for
		// this issue's project. The file is required, and errors are reported through flash
		// messages.
		UploadValidator uploadValidator = new UploadValidator(this, support) {
			@Override
			protected boolean isTotalSizeValid(long totalSize) {
				return attachmentService.hasMoreStorage(getCurrentSpace(),
						issue.getProject(), totalSize);
			}
		};
		uploadValidator.setRequired(true);
		uploadValidator.setUseFlash(true);
		return uploadValidator;
	}

	public List<Version> getAffectedVersions() {
		return getVersions();
	}

	/**
	 * Archived versions are left out unless the bound issue already refers to them as affected or
	 * fixed. For example, an archived version 4 still appears when fixedVersionIds contains 4, so
	 * the form keeps showing the current selection.
	 */
	public List<Version> getFixedVersions() {
		List<Version> notArchivedVersions = new ArrayList<Version>();
		List<Version> versions = getVersions();
		for (Version version : versions) {
			if (!version.isArchived()
					|| ArrayUtils.contains(issue.getAffectedVersionIds(),
							version.getId())
					|| ArrayUtils.contains(issue.getFixedVersionIds(),
							version.getId())) {
				notArchivedVersions.add(version);
			}
		}
		return notArchivedVersions;
	}

	/**
	 * Lists every outcome of switchStatusImpl so that one routine can serve both the page flow and
	 * the Ajax flow.
	 */
	private interface SwitchStatusHandler {

		String onNotFound() throws Exception;
		String onNotJoined() throws Exception;
		String onError() throws Exception;
		String onError(String message) throws Exception;
		String onNoUpdated(String message) throws Exception;
		String onSessionExpired() throws Exception;
		String onInvalidated(String message) throws Exception;
		String onNotSingleRowUpdatedRuntimeException(Exception e)
				throws Exception;
		String onSuccess() throws Exception;
		String onInvalidListItem(Map fieldErrors) throws Exception;

	}

	/**
	 * Maps outcomes to page results; messages go into flash storage so the next page shows them.
	 */
	private class BasicSwitchStatusHandler implements SwitchStatusHandler {

		public String onNotFound() {
			return "error.notfound";
		}

		public String onNotJoined() {
			return "error.notjoined";
		};

		public String onError() {
			return "error";
		}

		public String onError(String message) throws Exception {
			setFlashErrorMessage(message);
			return "error";
		}

		public String onNoUpdated(String message) {
			setFlashMessage(message);
			return "noUpdate";
		}

		public String onSessionExpired() {
			return INPUT;
		}

		public String onInvalidated(String message) throws Exception {
			setFlashErrorMessage(message);
			return INPUT;
		}

		public String onNotSingleRowUpdatedRuntimeException(Exception e) throws Exception {
			// Rethrows the conflict exception unchanged, so in the page flow it leaves the action.
			throw e;
		}

		public String onSuccess() {
			// Records the view source as the view page before the success result is returned.
			EditIssue.this
					.putSourceViewIssueToSession(SOURCE_VIEW_ISSUE_VALUE_VIEW_ISSUE);
			return SUCCESS;
		}

		public String onInvalidListItem(Map fieldErrors) {
			return INPUT;
		}
	}

	/**
	 * Writes an HTTP response for each outcome and returns NONE so that no page is rendered. Most
	 * failures become 400 with an errorSummary and errorDescription JSON body.
	 */
	private class AjaxSwitchStatusHandler implements SwitchStatusHandler {

		public String onNotFound() throws Exception {
			AjaxHelper.responseNotFound();
			return NONE;
		}

		public String onNotJoined() throws Exception {
			AjaxHelper.responseForbidden();
			return NONE;
		};

		public String onError() throws Exception {
			AjaxHelper.responseBadRequest();
			return NONE;
		}

		public String onError(String message) throws Exception {
			AjaxHelper.responseBodRequestJson(JsonBuilder
					.json(JsonBuilder.property("errorSummary", message),
							JsonBuilder.property("errorDescription", ""))
					.build(false));
			return NONE;
		}

		public String onNoUpdated(String message) throws Exception {
			AjaxHelper.responseBodRequestJson(JsonBuilder
					.json(JsonBuilder.property("errorSummary", message),
							JsonBuilder.property("errorDescription", ""))
					.build(false));
			return NONE;
		}

		public String onSessionExpired() throws Exception {
			AjaxHelper.responseBadRequest();
			return NONE;
		}

		public String onInvalidated(String message) throws Exception {
			AjaxHelper.responseBodRequestJson(JsonBuilder
					.json(JsonBuilder.property("errorSummary", message),
							JsonBuilder.property("errorDescription", ""))
					.build(false));
			return NONE;
		}

		public String onNotSingleRowUpdatedRuntimeException(Exception e)
				throws Exception {
			AjaxHelper.responseConflictJson(JsonBuilder
					.json(JsonBuilder.property("errorSummary", getText("err.issue.update.conflicted.title")),
							JsonBuilder.property("errorDescription", getText("err.issue.update.conflicted.content2")))
					.build(false));

			// set route
			return NONE;
		}

		public String onSuccess() throws Exception {
			// get updated issue
			Issue updatedIssue = issueService.getIssueWithCompositeAndAttachmentAndSharedFile(switchStatusIssue.getId());

			IssueToJsonConverter2 converter =
					IssueToJsonConverter2.create(attributeService, wikiService, EditIssue.this);
			Json json = converter.convertIssue(updatedIssue);
	        AjaxHelper.responseJson(json);

			return NONE;
		}

		public String onInvalidListItem(Map fieldErrors) throws Exception {
			// Joins every field error message with no separator into one summary, expecting each
			// map value to be a list of strings.
			StringBuffer sb = new StringBuffer();
			for (Object o : fieldErrors.entrySet()) {
				Map.Entry<String, java.util.List<String>> entry = (Map.Entry<String, java.util.List<String>>) o;
				for (String msg : entry.getValue()) {
					sb.append(msg);
				}
			}
			AjaxHelper.responseBodRequestJson(JsonBuilder
					.json(JsonBuilder.property("errorSummary", sb.toString()),
							JsonBuilder.property("errorDescription", ""))
					.build(false));
			return NONE;
		}
	}

	/**
	 * Resolves the project id from the bound issue first, then from the switch issue's stored
	 * copy, then from the key. It returns null when no id is found or when the user can neither
	 * read nor edit that project, and caches only a found project.
	 */
	@Override
	public Project getCurrentProject() {
		if (project != null) {
			return project;
		} else {
			Integer prjId = null;
			if (this.issue != null && this.issue.getProjectId() != null) {
				prjId = this.issue.getProjectId();
			} else if (switchStatusIssue != null && switchStatusIssue.getId() != null) {
				Issue issue = issueService.getIssueWithoutComment(switchStatusIssue.getId());
				if (issue != null)
					prjId = issue.getProjectId();
			} else if (StringUtils.isNotEmpty(key)) {
				Issue issue = issueService.getIssueWithoutCommentByKeyId(getCurrentSpace(), key);
				if (issue != null)
					prjId = issue.getProjectId();
			}
			if (prjId == null || !(authorizationService.canReadProject(getLoginUser(), prjId) || authorizationService.canEditProject(getLoginUser(), prjId))) {
				return null;
			}
			project = projectService.getProject(prjId);
			return project;
		}
	}

	@Override
	public Integer getCurrentProjectId() {
		Project prj = getCurrentProject();
		return prj != null ? prj.getId() : null;
	}

	@Override
	public boolean hasErrors() {
		HttpServletRequest request = ServletActionContext.getRequest();
		if (AjaxHelper.isAjaxRequest(request)) {
			return false;
		}
		return super.hasErrors();
	}
}
