package jp.co.cyrera.backlog.service.impl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.TemporaryAttachment;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.TemporaryAttachmentService;
import jp.co.cyrera.backlog.service.WorkFlowService;
import jp.co.cyrera.backlog.service.XmlRpcRuntimeException;
import jp.co.cyrera.backlog.service.XmlRpcService;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcConstants;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcUtil;
import jp.co.cyrera.backlog.util.OperationInfoThreadLocal;
import jp.co.cyrera.backlog.util.SQLExceptionMessage;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.seasar.framework.exception.SQLRuntimeException;

/**
 * XML-RPC entry points for issue operations. Each public method reports every failure as an
 * XmlRpcRuntimeException carrying a localized message.
 */
public class XmlRpcServiceImpl extends BaseService implements XmlRpcService, XmlRpcConstants {

	private AuthorizationService authorizationService;

	private ProjectService projectService;

	private IssueService issueService;

	private StatusService statusService;

	private WorkFlowService workFlowService;

	private TemporaryAttachmentService temporaryAttachmentService;

	private AttachmentService attachmentService;

	@Override
	public Object[] findIssue(Map<String, Object> condition) {
		if (condition == null || condition.keySet().size() == 0 || !condition.containsKey("projectId")
				|| condition.get("projectId") == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		// The id is checked as numeric first so that new Integer below cannot fail on text input.
		if (!NumberUtils.isNumber(condition.get("projectId").toString())) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.projectId"));
		}
		User user = getUserSession().getUser();
		Integer projectId = new Integer(condition.get("projectId").toString());
		// A caller who may not read the project gets an empty result, not an error, so an
		// unreadable project looks the same as one with no matching issues.
		if (!authorizationService.canReadProject(user, projectId)) {
			return EMPTY_OBJECT_ARRAY;
		}
		FindIssueCondition findIssueCondition = createFindIssueCondition(condition);
		List<Issue> issues = issueService.findByCondition(user, findIssueCondition);
		// 表示件数を無視して全件のIDを再取得
		int[] resultId = issueService.findByConditionAsIdAll(user, findIssueCondition);
		findIssueCondition.setResultId(resultId);
		findIssueCondition.setProjectIdForResultId(new Integer[] { projectId });
		List<Object> objs = new ArrayList<Object>(issues.size());
		for (Issue issue : issues) {
			Map<String, Object> hash = new HashMap<String, Object>();
			issue2map(issue, hash);
			objs.add(hash);
		}

		return objs.toArray();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jp.co.cyrera.backlog.service.XmlRpcService#createIssue(java.util.Map)
	 */
	@Override
	public Map<String, Object> createIssue(Map<String, Object> issueMap) {
		if (issueMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}
		if (!issueMap.containsKey("projectId")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		Integer projectId = XmlRpcUtil.string2integer(issueMap.get("projectId").toString());
		if (!authorizationService.canCreateIssue(getUserSession().getUser(), projectId)) {
			log.warn("権限のないユーザがXML-RPCで課題を追加しようとしました。[user.id="
					+ getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
			// Lack of permission is reported as "project not found", so callers cannot tell a
			// forbidden project from a missing one.
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		Project project = projectService.getProject(projectId);
		Integer[] notifiedUserId = extractNotifiedUserId(issueMap);
		Issue issue = prepareNewIssue(issueMap, project);
		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(issueMap, getUserSession().getUser());
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			issue.getAttachments().add(temporaryAttachment.asAttachment());
		}
		Space space = getCurrentSpace();
		try {
			// The licence decides whether custom attributes from the request are stored. Without
			// the attribute feature they are never read.
			if (space.getLicence().isAttribute()) {
				List<AttributeValue> attributes = convertAttributeValues(issue, issueMap);
				issueService.insertWithAttributes(space, issue, attributes, notifiedUserId);
			} else {
				issueService.insert(getCurrentSpace(), issue, notifiedUserId);
			}
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (StorageLimitException e) {
			throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
		} catch (BacklogRuntimeException e) {
			String message = getText(e.getMessageKey(), e.getArgs());
			throw new XmlRpcRuntimeException(message);
		}

		// Temporary uploads are removed only after the insert succeeded. Any exception above
		// leaves them in place.
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			temporaryAttachmentService.remove(temporaryAttachment);
		}

		// The issue is reloaded by the id set during the insert, so the returned map shows the
		// stored state rather than the request fields.
		issue = issueService.getIssueWithoutComment(issue.getId());
		Map<String, Object> hash = new HashMap<String, Object>();
		issue2map(issue, hash);
		return hash;
	}

	@Override
	public Map<String, Object> importIssue(Map<String, Object> issueMap) {
		if (issueMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}
		if (!issueMap.containsKey("projectId")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		Integer projectId = XmlRpcUtil.string2integer(issueMap.get("projectId").toString());
		if (!authorizationService.canCreateIssue(getUserSession().getUser(), projectId)) {
			log.warn("権限のないユーザがXML-RPCで課題を追加しようとしました。[user.id="
					+ getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		Space space = getCurrentSpace();
		// Import needs both the right to create issues in the project and space administrator
		// rights.
		if (!authorizationService.isAdmin(getUserSession().getUser(), space)) {
			log.warn("管理者以外のユーザーがXML-RPCインポートメソッドで課題を追加しようとしました。[user.id="
					+ getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		Project project = projectService.getProject(projectId);
		Integer[] notifiedUserId = extractNotifiedUserId(issueMap);
		Issue issue = prepareNewIssue(issueMap, project);
		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(issueMap, getUserSession().getUser());
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			issue.getAttachments().add(temporaryAttachment.asAttachment());
		}
		try {
			// This is set inside the try so the finally block always clears the thread-local, even
			// when the insert fails. Otherwise a pooled thread would carry this operation info
			// into a later request.
			setOperationInfoThreadLocal(issueMap, projectId);
			if (space.getLicence().isAttribute()) {
				List<AttributeValue> attributes = convertAttributeValues(issue, issueMap);
				issueService.insertWithAttributesForImport(space, issue, attributes, notifiedUserId);
			} else {
				issueService.insertForImport(getCurrentSpace(), issue, notifiedUserId);
			}
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (StorageLimitException e) {
			throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
		} catch (BacklogRuntimeException e) {
			String message = getText(e.getMessageKey(), e.getArgs());
			throw new XmlRpcRuntimeException(message);
		} finally {
			OperationInfoThreadLocal.remove();
		}

		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			temporaryAttachmentService.remove(temporaryAttachment);
		}

		issue = issueService.getIssueWithoutComment(issue.getId());
		Map<String, Object> hash = new HashMap<String, Object>();
		issue2map(issue, hash);
		return hash;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jp.co.cyrera.backlog.service.XmlRpcService#updateIssue(java.util.Map)
	 */
	@Override
	public Map<String, Object> updateIssue(Map<String, Object> issueMap) {
		if (issueMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}
		// statusId is read from the raw map before prepareUpdateIssue builds the issue.
		Integer statusId = null;
		if (issueMap.containsKey("statusId")) {
			Object obj = issueMap.get("statusId");
			if (hasValue(obj)) {
				statusId = XmlRpcUtil.string2integer(obj.toString());
			}
		}
		Issue issue = prepareUpdateIssue(issueMap);
		Integer[] notifiedUserId = extractNotifiedUserId(issueMap);
		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(issueMap, getUserSession().getUser());
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			issue.getAttachments().add(temporaryAttachment.asAttachment());
		}
		Integer switchStatusId = null;
		if (statusId != null) {
			// A status id that is not available is ignored, and the issue keeps its status. Null
			// switchStatusId means no transition is requested.
			if (isStatusIdAvailable(statusId)) {
				switchStatusId = workFlowService.getTransitionId(issue.getId(), statusId);
				// The status is available, but the workflow has no transition from the current
				// status to it, so the whole update is refused with both status labels.
				if (switchStatusId == null) {
					String oldStatus = statusService.getStatus(issue.getStatusId()).getLocalizedLabel();
					String newStatus = statusService.getStatus(statusId).getLocalizedLabel();
					throw new XmlRpcRuntimeException(
							getText("err.multipleissue.cannotSwitchStatus", oldStatus, newStatus));
				}
			}
		}

		String comment = getEntryToString(issueMap, "comment");
		Comment c = null;
		// A blank comment adds no comment entry.
		if (comment != null && StringUtils.isNotBlank(comment)) {
			c = new Comment();
			c.setContent(comment);
		}
		Space space = getCurrentSpace();
		try {
			if (space.getLicence().isAttribute()) {
				List<AttributeValue> attributes = convertAttributeValues(issue, issueMap);
				issueService.updateIssueWithAttributes(space, issue, c, attributes, notifiedUserId, switchStatusId);
			} else {
				issueService.updateIssueAndComment(getCurrentSpace(), issue, c, notifiedUserId, switchStatusId);
			}
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (StorageLimitException e) {
			throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
		} catch (BacklogRuntimeException e) {
			String message = getText(e.getMessageKey(), e.getArgs());
			throw new XmlRpcRuntimeException(message);
		}

		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			temporaryAttachmentService.remove(temporaryAttachment);
		}

		Map<String, Object> updatedIssueMap = new HashMap<String, Object>();
		issue2map(issueService.getIssueWithoutComment(issue.getId()), updatedIssueMap);
		return updatedIssueMap;
	}

	@Override
	public Map<String, Object> importUpdateIssue(Map<String, Object> issueMap) {
		if (issueMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}
		Integer statusId = null;
		if (issueMap.containsKey("statusId")) {
			Object obj = issueMap.get("statusId");
			if (hasValue(obj)) {
				statusId = XmlRpcUtil.string2integer(obj.toString());
			}
		}
		Issue issue = prepareUpdateIssue(issueMap);
		// The project id comes from the issue as loaded, not from the request. It is used for the
		// log entry and the operation info.
		Integer projectId = issue.getProjectId();
		Space space = getCurrentSpace();
		// Only space administrators may use the import update.
		if (!authorizationService.isAdmin(getUserSession().getUser(), space)) {
			log.warn("管理者以外のユーザーがXML-RPCインポートメソッドで課題を追加しようとしました。[user.id="
					+ getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		Integer[] notifiedUserId = extractNotifiedUserId(issueMap);
		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(issueMap, getUserSession().getUser());
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			issue.getAttachments().add(temporaryAttachment.asAttachment());
		}
		Integer switchStatusId = null;
		if (statusId != null) {
			if (isStatusIdAvailable(statusId)) {
				switchStatusId = workFlowService.getTransitionId(issue.getId(), statusId);
				if (switchStatusId == null) {
					String oldStatus = statusService.getStatus(issue.getStatusId()).getLocalizedLabel();
					String newStatus = statusService.getStatus(statusId).getLocalizedLabel();
					throw new XmlRpcRuntimeException(
							getText("err.multipleissue.cannotSwitchStatus", oldStatus, newStatus));
				}
			}
		}

		String comment = getEntryToString(issueMap, "comment");
		Comment c = null;
		if (comment != null && StringUtils.isNotBlank(comment)) {
			c = new Comment();
			c.setContent(comment);
		}
		try {
			// Cleared in the finally block below, for the same reason as in importIssue.
			setOperationInfoThreadLocal(issueMap, projectId);
			if (space.getLicence().isAttribute()) {
				List<AttributeValue> attributes = convertAttributeValues(issue, issueMap);
				issueService.updateIssueWithAttributesForImport(space, issue, c, attributes, notifiedUserId, switchStatusId);
			} else {
				issueService.updateIssueAndCommentForImport(getCurrentSpace(), issue, c, notifiedUserId, switchStatusId);
			}
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (StorageLimitException e) {
			throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
		} catch (BacklogRuntimeException e) {
			String message = getText(e.getMessageKey(), e.getArgs());
			throw new XmlRpcRuntimeException(message);
		} finally {
			OperationInfoThreadLocal.remove();
		}

		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			temporaryAttachmentService.remove(temporaryAttachment);
		}

		Map<String, Object> updatedIssueMap = new HashMap<String, Object>();
		issue2map(issueService.getIssueWithoutComment(issue.getId()), updatedIssueMap);
		return updatedIssueMap;
	}

	@Override
	public Map<String, Object> deleteIssueAttachment(Integer id) {
		if (id == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.attachmentId"));
		}
		Attachment attachment = attachmentService.getAttachment(id);
		if (attachment == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.attachmentNotFound"));
		}
		User loginUser = getUserSession().getUser();
		// A caller without edit rights gets the same "not found" message as for a missing
		// attachment.
		if (!authorizationService.canEditAttachment(loginUser, attachment.getId())) {
			log.info("権限のないユーザが課題添付ファイルを削除しようとしました " + "[attachmentId=" + id + ", " + "user.id=" + loginUser.getId()
					+ "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.attachmentNotFound"));
		}
		attachmentService.delete(getCurrentSpace(), attachment);
		// The result is built from the object loaded before deletion.
		return attachment2Map(attachment);
	}

	@Override
	public Map<String, Object> deleteIssue(Integer id) {
		if (id == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueId"));
		}
		Issue issue = issueService.getIssueWithoutCommentAndComposite(id);
		if (issue == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}
		Space space = getCurrentSpace();
		if (!authorizationService.canDeleteIssue(getUserSession().getUser(), space, issue.getProjectId())) {
			log.warn("権限のないユーザがXML-RPCで課題を削除しようとしました。[user.id="
					+ getUserSession().getUser().getId() + ", issue.id=" + issue.getId() + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}
		// An issue that still has child issues is never deleted. The children must be removed or
		// detached first.
		int childCount = issueService.countChildIssues(issue.getId());
		if (childCount > 0) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.exists.childIssue"));
		}

		issueService.deleteIssue(space, issue);

		Map<String, Object> deleteIssueMap = new HashMap<String, Object>();
		// The map describes the issue as loaded before deletion.
		issue2map(issue, deleteIssueMap);
		return deleteIssueMap;
	}

	@Override
	public Map<String, Object> switchStatus(Map<String, Object> switchStatusMap) {
		String issueKey = getEntryToString(switchStatusMap, "key");
		Integer statusId = XmlRpcUtil.string2integer(getEntryToString(switchStatusMap, "statusId"));

		// The key is validated before the status id, so a request missing both reports the key.
		if (issueKey == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueKey"));
		} else if (!isValidIsueKey(issueKey)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.issueKey"));
		}
		if (statusId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.statusId"));
		} else if (!isValidStatusId(statusId)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.statusId"));
		}

		User loginUser = getUserSession().getUser();

		// The issue is looked up by key within the current space only.
		Issue issue = issueService.getIssueWithoutCommentByKeyId(getCurrentSpace(), issueKey);
		if (issue == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}
		if (!authorizationService.canEditIssue(loginUser, issue.getId())) {
			log.warn("権限のないユーザがXML-RPCで課題の状態を変更しようとしました [user.id=" + loginUser.getId() + "issueKey=" + issueKey
					+ "]");
			// Lack of edit rights is reported as "issue not found", as for a missing issue.
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}

		/* ステータスの変更が可能かチェック */
		Integer transitionId = workFlowService.getTransitionId(issue.getId(), statusId);
		if (transitionId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.statusId.cannotSwitch"));
		}

		Integer resolutionId = XmlRpcUtil.string2integer(getEntryToString(switchStatusMap, "resolutionId"));
		Integer assignerId = XmlRpcUtil.string2integer(getEntryToString(switchStatusMap, "assignerId"));
		String comment = getEntryToString(switchStatusMap, "comment");

		// Resolution is changed only when the request supplies one. Otherwise the stored value
		// stays.
		if (resolutionId != null) {
			issue.setResolutionId(resolutionId);
		}
		// A requested assignee is applied only if the caller may see that user and the user
		// belongs to the issue's project. Otherwise the assignee is left unchanged without an
		// error.
		if (assignerId != null && authorizationService.canReadUser(getUserSession().getUser(), assignerId)
				&& projectService.belongToProject(issue.getProjectId(), assignerId)) {
			issue.setAssignerId(assignerId);
		}
		Integer[] notifiedUserId = extractNotifiedUserId(switchStatusMap);
		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(switchStatusMap, loginUser);
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			issue.getAttachments().add(temporaryAttachment.asAttachment());
		}

		Comment c = null;
		if (StringUtils.isNotBlank(comment)) {
			c = new Comment();
			c.setContent(comment);
		}
		try {
			issueService.switchStatus(getCurrentSpace(), issue, transitionId, c, notifiedUserId);
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (StorageLimitException e) {
			throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
		} catch (BacklogRuntimeException e) {
			String message = getText(e.getMessageKey(), e.getArgs());
			throw new XmlRpcRuntimeException(message);
		}
		// Runs only after switchStatus succeeded. On failure the temporary uploads stay.
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			temporaryAttachmentService.remove(temporaryAttachment);
		}

		Map<String, Object> updatedIssueMap = new HashMap<String, Object>();
		issue2map(issueService.getIssueWithoutComment(issue.getId()), updatedIssueMap);
		return updatedIssueMap;
	}

}
