package jp.co.cyrera.backlog.service.impl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.CommitInfo;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.TemporaryAttachment;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.SharedFileService;
import jp.co.cyrera.backlog.service.TemporaryAttachmentService;
import jp.co.cyrera.backlog.service.WorkFlowService;
import jp.co.cyrera.backlog.service.XmlRpcRuntimeException;
import jp.co.cyrera.backlog.service.XmlRpcService;
import jp.co.cyrera.backlog.service.attachment.PullRequestAttachmentStorage;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcAttributeDefResult;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcConstants;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcUtil;
import jp.co.cyrera.backlog.support.upload.UploadValidationException;
import jp.co.cyrera.backlog.util.SQLExceptionMessage;
import org.apache.commons.lang.StringUtils;
import org.seasar.framework.exception.SQLRuntimeException;

/**
 * Each method here checks the request map and the caller's permissions, hands the work to a
 * service, and turns the result into maps or arrays for the XML-RPC response.
 */
@SuppressWarnings("unchecked")
public class XmlRpcServiceImpl extends BaseService implements XmlRpcService, XmlRpcConstants {

	private AuthorizationService authorizationService;
	private ProjectService projectService;
	private IssueService issueService;
	private IssueTypeService issueTypeService;
	private WorkFlowService workFlowService;
	private AttributeService attributeService;
	private SharedFileService sharedFileService;
	private TemporaryAttachmentService temporaryAttachmentService;
	private GitService gitService;
	private PullRequestAttachmentStorage pullRequestAttachmentStorage;

	@Override
	public Object[] getCustomFields(Map<String, Object> params) {
		if (!getCurrentSpace().getLicence().isAttribute()) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.plan"));
		}
		if (params == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.attributeMap"));
		}

		// "project_id" wins when both spellings are present.
		Integer projectId = XmlRpcUtil.string2integer(getEntryToString(params, params.containsKey("project_id")
				? "project_id"
				: "projectId"));
		if (projectId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		// A project the caller cannot read gives an empty array, not an error, so it looks the
		// same as a project without custom fields.
		if (!authorizationService.canReadProject(getUserSession().getUser(), projectId)) {
			return EMPTY_OBJECT_ARRAY;
		}

		List<AttributeDef> defs;
		if (params.containsKey("issueTypeId")) {	// 課題タイプでフィルタリングする場合
			Object obj = params.get("issueTypeId");
			// Only the first id is used even when several are sent; a failed lookup gives an empty
			// result instead of an error.
			Integer[] issueTypeId = XmlRpcUtil.object2integerArray(obj);
			if (issueTypeId.length > 0) {
				try {
					defs = attributeService.getAttributesByIssueTypeId(projectId, issueTypeId[0]);
				} catch (RuntimeException re) {
					defs = Collections.emptyList();
				}
			} else {
				defs = Collections.emptyList();
			}
		} else if (params.containsKey("issueType")) {	// 課題タイプ名でフィルタリングする場合
			Object obj = params.get("issueType");
			Integer[] issueTypeId = new Integer[0];

			List<IssueType> issueTypes = issueTypeService.getIssueTypes(projectId);
			Map<String, IssueType> issueTypeMap = new HashMap<String, IssueType>();
			// If two issue types share a name, the later one in the list replaces the earlier one
			// in this map.
			for (IssueType type : issueTypes) {
				issueTypeMap.put(type.getName(), type);
			}

			// For an array of names, unknown names are dropped and only the first matching id is
			// used below; for example ["Bug", "X", "Task"] yields the ids of Bug and Task, and
			// only Bug's attributes are returned.
			if (obj instanceof Object[]) {
				String[] issueTypeArray = XmlRpcUtil.objectArray2stringArray((Object[]) obj);

				List<Integer> issueTypeIdList = new ArrayList<Integer>();
				for (int i=0; i<issueTypeArray.length; i++) {
					if (issueTypeMap.containsKey(issueTypeArray[i])) {
						issueTypeIdList.add(issueTypeMap.get(issueTypeArray[i]).getId());
					}
				}
				issueTypeId = issueTypeIdList.toArray(new Integer[issueTypeIdList.size()]);
			} else if (obj instanceof Object) {
				String issueType = obj.toString();
				if (issueTypeMap.containsKey(issueType)) {
					issueTypeId = new Integer[]{ issueTypeMap.get(issueType).getId() };
				}
			}
			if (issueTypeId.length > 0) {
				try {
					defs = attributeService.getAttributesByIssueTypeId(projectId, issueTypeId[0]);
				} catch (RuntimeException re) {
					defs = Collections.emptyList();
				}
			} else {
				defs = Collections.emptyList();
			}
		} else {
			defs = attributeService.getAttributesByProjectId(projectId);
		}
		XmlRpcAttributeDefResult result = new XmlRpcAttributeDefResult(attributeService, issueTypeService);
		List<Map<String, Object>> attributes = result.createResponse(defs);
		return attributes.toArray();
	}

	@Override
	public Map<String, Object> updateIssueByCommit(Map<String, Object> issueMap) {
		if (issueMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}
		String commentStr = getEntryToString(issueMap, "comment");
		// A blank comment is rejected, because it becomes the content of the comment added to the
		// issue.
		if (StringUtils.isBlank(commentStr)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.commit.comment.required"));
		}
		String revision = getEntryToString(issueMap, "revision");
		// Only a missing revision is rejected; an empty or blank string is accepted.
		if (revision == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.commit.revision.required"));
		}
		String projectKey = getEntryToString(issueMap, "project_key");
		Map<String, Object> projectMap = getProject(projectKey);
		Integer projectId = (Integer)projectMap.get("id");
		// The project must resolve from project_key before the issue is loaded or changed.
		if (projectId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.commit.projectKey.required"));
		}

		Issue issue = prepareUpdateIssue(issueMap);

		Comment comment = new Comment();
		comment.setContent(commentStr);
		comment.setIssueId(issue.getId());

		CommitInfo commitInfo = new CommitInfo();
		commitInfo.setRevision(revision);
		commitInfo.setProjectId(projectId);
		commitInfo.setProjectKey(projectKey);

		String repoType = getEntryToString(issueMap, "repo_type");
		// repo_type is recorded only when it is exactly "git"; any other value leaves it unset.
		if (StringUtils.isNotBlank(repoType) && "git".equals(repoType)) {
			commitInfo.setRepoType(repoType);
		}
		String repoName = getEntryToString(issueMap, "repo_name");
		if (StringUtils.isNotBlank(repoName)) {
			commitInfo.setRepoName(repoName);
		}
		String refname = getEntryToString(issueMap, "refname");
		if (StringUtils.isNotBlank(refname)) {
			commitInfo.setRefname(refname);
		}

		// Without statusId, switchStatusId stays null; with it, the workflow service maps the
		// target status to a transition for this issue.
		Integer statusId = XmlRpcUtil.string2integer(getEntryToString(issueMap, "statusId"));
		Integer switchStatusId = null;
		if (statusId != null) {
			switchStatusId = workFlowService.getTransitionId(issue.getId(), statusId);
		}
		Space space = getCurrentSpace();
		issueService.switchStatusWithCommitInfo(space, getUserSession().getUser(), issue, switchStatusId, comment, commitInfo);

		Map<String, Object> ret = new HashMap<String, Object>();
		// Re-read after the update so the response has the stored issue state.
		issue2map(issueService.getIssueWithoutComment(issue.getId()), ret);
		return ret;
	}

	@Override
	public Map<Integer, List<Map<String, Object>>> getChildIssues(Integer parentIssueId) {
		// The single-id form turns null into an empty map before calling the array form.
		if (parentIssueId == null) {
			return Collections.emptyMap();
		} else {
			return getChildIssues(new Integer[]{ parentIssueId });
		}
	}

	@Override
	public Map<Integer, List<Map<String, Object>>> getChildIssues(Integer[] parentIssueIds) {
		// The array itself must not be null; an empty array gives an empty map without querying.
		if (parentIssueIds.length == 0) {
			return Collections.emptyMap();
		}
		// At most 100 parents are looked up; for 150 ids, the last 50 are dropped without notice.
		if (parentIssueIds.length > 100) {
			parentIssueIds = Arrays.copyOf(parentIssueIds, 100);
		}

		Map<Integer, List<Issue>> childIssueListMap = issueService.findByParentIssueIdAsMap(Arrays.asList(parentIssueIds));
		Map<Integer, List<Map<String, Object>>> result = new HashMap<Integer, List<Map<String, Object>>>();
		for (Map.Entry<Integer, List<Issue>> entry : childIssueListMap.entrySet()) {
			ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			result.put(entry.getKey(), list);

			List<Issue> childIssues = entry.getValue();
			for (Issue childIssue : childIssues) {
				Map<String, Object> map = new HashMap<String, Object>();
				issue2map(childIssue, map);
				list.add(map);
			}
		}
		return result;
	}

	@Override
	public Object[] linkSharedFile(Map<String, Object> map) {
		// The plan check comes before the argument checks, so an account without file sharing gets
		// the plan error whatever it sends.
		if (!getCurrentSpace().getLicence().isFileSharing()) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.plan"));
		}
		if (map == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}

		Integer issueId = XmlRpcUtil.getEntryToInteger(map, "issue_id");
		if (issueId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueId"));
		}
		Issue issue = issueService.getIssueWithoutCommentAndComposite(issueId);
		if (issue == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}

		Project project = projectService.getProject(issue.getProjectId());
		User loginUser = getUserSession().getUser();
		// A caller without permission gets the same not-found message as for a missing issue, and
		// the attempt is logged.
		if (!authorizationService.canCreateSharedFile(loginUser, project)) {
			log.info("権限のないユーザが共有ファイルを課題にリンクしようとしました [issueId=" + issueId
					+ ", user.id=" + loginUser.getId() + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}

		// At least one shared file id is required; an empty list is rejected before any change is
		// made.
		List<Integer> sharedFileIdList = XmlRpcUtil.getEntryToIntegerList(map, "shared_file_id");
		if (sharedFileIdList.isEmpty()) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.sharedFileId"));
		}
		List<SharedFile> sharedFiles = sharedFileService.createIssueSharedFileLink(issue, sharedFileIdList);

		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (SharedFile sharedFile : sharedFiles) {
			result.add(sharedFile2Map(sharedFile));
		}
		return result.toArray();
	}

	@Override
	public Object[] unlinkSharedFile(Map<String, Object> map) {
		if (map == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}

		Integer issueId = XmlRpcUtil.getEntryToInteger(map, "issue_id");
		if (issueId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueId"));
		}
		Issue issue = issueService.getIssueWithoutCommentAndComposite(issueId);
		if (issue == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}

		Project project = projectService.getProject(issue.getProjectId());
		User loginUser = getUserSession().getUser();
		// Unlinking needs the same permission as linking.
		if (!authorizationService.canCreateSharedFile(loginUser, project)) {
			log.info("権限のないユーザが課題から共有ファイルリンクを削除しようとしました [issueId=" + issueId
					+ ", user.id=" + loginUser.getId() + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}

		List<Integer> sharedFileIdList = XmlRpcUtil.getEntryToIntegerList(map, "shared_file_id");
		if (sharedFileIdList.isEmpty()) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.sharedFileId"));
		}
		List<SharedFile> sharedFiles = sharedFileService.deleteIssueSharedFileLink(issue, sharedFileIdList);

		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (SharedFile sharedFile : sharedFiles) {
			result.add(sharedFile2Map(sharedFile));
		}
		return result.toArray();
	}

	@Override
	public Map<String, Object> addPullRequest(Map<String, Object> params) {
		if (params == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentMap"));
		}
		Integer repositoryId = XmlRpcUtil.getEntryToInteger(params, "repositoryId");
		if (repositoryId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.repositoryId"));
		}

		User loginUser = getUserSession().getUser();
		Project project = gitService.getProjectByRepositoryId(repositoryId);
		// A missing permission is reported as "repository not found", so the caller cannot tell a
		// hidden repository from a missing one.
		if (!authorizationService.canReadGit(loginUser, project)) {
			log.warn("権限のないユーザがXML-RPCでプルリクエストを登録しようとしました [user.id=" + loginUser.getId()
					+ ", repositoryId=" + repositoryId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.repositoryNotFound"));
		}
		GitRepository repository = gitService.getRepository(project, loginUser, repositoryId);

		PullRequest pullRequest = prepareNewPullRequest(params);
		// The project always comes from the repository, replacing any project set by
		// prepareNewPullRequest.
		pullRequest.setProjectId(project.getId());
		pullRequest.setProject(project);

		Integer[] notifiedUserId = extractNotifiedUserId(params);
		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(params, loginUser);
		List<PullRequestAttachment> attachments = temporaryAttachments.stream()
				.map(PullRequestAttachment::new)
				.collect(Collectors.toList());

		// Read into a local before the lambda so each store call uses the same space id.
		Integer spaceId = getCurrentSpace().getId();

		// Database and validation failures become XmlRpcRuntimeException so the client gets a
		// message, not a server fault.
		try {
			gitService.addPullRequest(repository, pullRequest, attachments, Arrays.asList(notifiedUserId));
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (IllegalArgumentException | UploadValidationException e) {
			throw new XmlRpcRuntimeException(e.getMessage(), e);
		}

		// Files are stored only after the pull request and its attachment records are saved. If
		// one store call throws, the pull request already exists and no temporary attachment is
		// removed.
		attachments.forEach(attachment -> {
			try {
				pullRequestAttachmentStorage.store(attachment, spaceId, pullRequest.getProjectId(), pullRequest.getRepositoryId());
			} catch (Exception e) {
				throw new XmlRpcRuntimeException(e.getMessage(), e);
			}
		});
		// Temporary attachments are removed only after every file has been stored.
		temporaryAttachments.forEach(temporaryAttachmentService::remove);

		// Re-read so the response shows the stored pull request, not the object that was sent in.
		PullRequest result = gitService.getPullRequest(pullRequest.getId());
		Map<String, Object> map = pullRequest2map(result);
		return map;
	}

	@Override
	public Map<String, Object> updatePullRequest(Map<String, Object> params) {
		if (params == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.paramMap"));
		}
		Integer pullRequestId = XmlRpcUtil.getEntryToInteger(params, "id");
		if (pullRequestId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.id"));
		}

		PullRequest pullRequest = gitService.getPullRequest(pullRequestId);
		if (pullRequest == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.pullRequestNotFound"));
		}
		User loginUser = getUserSession().getUser();
		if (!authorizationService.canReadGit(loginUser, pullRequest.getProject())) {
			log.warn("権限のないユーザがXML-RPCでプルリクエストを更新しようとしました [user.id=" + loginUser.getId()
					+ ", pullRequestId=" + pullRequestId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.pullRequestNotFound"));
		}
		GitRepository repository = gitService.getRepository(pullRequest.getProject(), loginUser, pullRequest.getRepositoryId());
		// Request values are applied to the loaded pull request only after the permission check.
		prepareUpdatePullRequest(pullRequest, params);

		// The comment is optional and may be null.
		String comment = getEntryToString(params, "comment");
		Integer[] notifiedUserId = extractNotifiedUserId(params);

		try {
			gitService.updatePullRequest(repository, pullRequest, comment, Arrays.asList(notifiedUserId));
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (IllegalArgumentException e) {
			throw new XmlRpcRuntimeException(e.getMessage(), e);
		}
		PullRequest result = gitService.getPullRequest(pullRequest.getId());
		Map<String, Object> map = pullRequest2map(result);
		return map;
	}

	@Override
	public Map<String, Object> addPullRequestComment(Map<String, Object> params) {
		if (params == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentMap"));
		}

		Integer pullRequestId = XmlRpcUtil.getEntryToInteger(params, "pullRequestId");
		if (pullRequestId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.pullRequestId"));
		}

		String content = getEntryToString(params, "content");
		if (content == null || StringUtils.isBlank(content)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.content"));
		}
		PullRequest pullRequest = gitService.getPullRequest(pullRequestId);
		if (pullRequest == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.pullRequestNotFound"));
		}
		User loginUser = getUserSession().getUser();
		if (!authorizationService.canReadGit(loginUser, pullRequest.getProject())) {
			log.warn("権限のないユーザがXML-RPCでプルリクエストにコメント登録しようとしました [user.id=" + loginUser.getId()
					+ ", pullRequestId=" + pullRequestId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.pullRequestNotFound"));
		}

		Integer[] notifiedUserId = extractNotifiedUserId(params);

		PullRequestComment comment = new PullRequestComment();
		comment.setPullRequestId(pullRequest.getId());
		comment.setContent(content);

		GitRepository repository = gitService.getRepository(pullRequest.getProject(), loginUser, pullRequest.getRepositoryId());

		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(params, loginUser);
		List<PullRequestAttachment> attachments = temporaryAttachments.stream()
				.map(PullRequestAttachment::new)
				.collect(Collectors.toList());

		Integer spaceId = getCurrentSpace().getId();

		try {
			gitService.addPullRequestComment(repository, pullRequest, comment, attachments, Arrays.asList(notifiedUserId));
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (IllegalArgumentException | UploadValidationException e) {
			throw new XmlRpcRuntimeException(e.getMessage(), e);
		}

		attachments.forEach(attachment -> {
			try {
				pullRequestAttachmentStorage.store(attachment, spaceId, pullRequest.getProjectId(), pullRequest.getRepositoryId());
			} catch (Exception e) {
				throw new XmlRpcRuntimeException(e.getMessage(), e);
			}
		});
		temporaryAttachments.forEach(temporaryAttachmentService::remove);

		// The response is built from the local comment object and is not re-read from storage.
		Map<String, Object> map = pullRequestComment2map(comment);

		return map;
	}

}
