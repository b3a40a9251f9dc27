/*
 * Answers yes-or-no permission questions for a logged-in User against spaces, projects, users,
 * issues, comments, attachments, wiki pages, custom attributes, components, versions, issue types,
 * groups, Subversion, shared files, Git, pull requests, SSH keys and project settings. A typical
 * check runs in a fixed order. It rejects null arguments with a warning, loads the target entity
 * by id through a DAO or service when only an id is given, and requires project membership through
 * isProjectMember. It then tests a Role flag or project-leader status. Many checks delegate to one
 * another, so a change to isProjectMember, isProjectLeader or canReadGit changes several answers
 * at once. A denial is returned as false, not thrown.
 */
package jp.co.cyrera.backlog.security.impl;

import java.util.List;

import jp.co.cyrera.backlog.dao.AttachmentDao;
import jp.co.cyrera.backlog.dao.CommentDao;
import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.PageAttachmentDao;
import jp.co.cyrera.backlog.dao.PageDao;
import jp.co.cyrera.backlog.dao.PartyDao;
import jp.co.cyrera.backlog.dao.PartyUserDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.ProjectPartyDao;
import jp.co.cyrera.backlog.dao.ProjectUserDao;
import jp.co.cyrera.backlog.dao.PullRequestDao;
import jp.co.cyrera.backlog.dao.SpaceDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.dao.UserSshKeyDao;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Attribute;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageAttachment;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectSetting;
import jp.co.cyrera.backlog.entity.ProjectUser;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.Role;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserSshKey;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.VersionService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no per-request state. Each check reads what it needs from the passed User (id, space id,
 * role, role type) and from the injected collaborators, so one instance can answer checks for any
 * user.
 */
public class AuthorizationServiceImpl implements AuthorizationService {

	/**
	 * Null arguments and cross-space attempts are logged at warn level. Role denials are logged at
	 * debug level where they are logged at all; many denials return false silently.
	 */
	private final static Log LOG = LogFactory.getLog(AuthorizationServiceImpl.class);

	/**
	 * The collaborators below are set only through the setters and are never null-checked before
	 * use. A check that reaches an unset one fails with a NullPointerException instead of
	 * returning false.
	 */
	private SpaceDao spaceDao;
	private ProjectDao projectDao;
	/**
	 * Backs isProjectMember, both user-level leader checks, isProjectLeaderOfAnyProject and the
	 * shared-project lookups, so it is reached by a large share of the checks.
	 */
	private ProjectUserDao projectUserDao;
	/**
	 * Read only by isProjectLeader(Party, Integer), the one group-level check here.
	 */
	private ProjectPartyDao projectPartyDao;
	private ComponentService componentService;
	private AttributeService attributeService;
	private VersionService versionService;
	private IssueTypeService issueTypeService;
	private IssueDao issueDao;
	private CommentDao commentDao;
	private AttachmentDao attachmentDao;
	private PageDao pageDao;
	private PageAttachmentDao pageAttachmentDao;
	private UserDao userDao;
	private UserSshKeyDao userSshKeyDao;
	private PartyDao partyDao;
	private PartyUserDao partyUserDao;
	private PullRequestDao pullRequestDao;
	/**
	 * Used only by canEditProjectLeader to read the ProjectSetting that decides whether project
	 * leaders may change leader assignments.
	 */
	private ProjectService projectService;

	/**
	 * Setter injection. Each setter just stores its argument, so the wiring order does not matter,
	 * but every collaborator a check touches must be set before that check runs.
	 */
	public void setSpaceDao(SpaceDao spaceDao) {
		this.spaceDao = spaceDao;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setProjectUserDao(ProjectUserDao projectUserDao) {
		this.projectUserDao = projectUserDao;
	}

	public void setProjectPartyDao(ProjectPartyDao projectPartyDao) {
		this.projectPartyDao = projectPartyDao;
	}

	public void setComponentService(ComponentService componentService) {
		this.componentService = componentService;
	}

	public void setAttributeService(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}

	public void setIssueTypeService(IssueTypeService issueTypeService) {
		this.issueTypeService = issueTypeService;
	}

	public void setIssueDao(IssueDao issueDao) {
		this.issueDao = issueDao;
	}

	public void setCommentDao(CommentDao commentDao) {
		this.commentDao = commentDao;
	}

	public void setAttachmentDao(AttachmentDao attachmentDao) {
		this.attachmentDao = attachmentDao;
	}

	public void setPageDao(PageDao pageDao) {
		this.pageDao = pageDao;
	}

	public void setPageAttachmentDao(PageAttachmentDao pageAttachmentDao) {
		this.pageAttachmentDao = pageAttachmentDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setUserSshKeyDao(UserSshKeyDao userSshKeyDao) {
		this.userSshKeyDao = userSshKeyDao;
	}

	public void setPartyDao(PartyDao partyDao) {
		this.partyDao = partyDao;
	}

	public void setPartyUserDao(PartyUserDao partyUserDao) {
		this.partyUserDao = partyUserDao;
	}

	public void setPullRequestDao(PullRequestDao pullRequestDao) {
		this.pullRequestDao = pullRequestDao;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	/**
	 * ユーザがスペースの owner かチェック
	 *
	 * @param user
	 * @return
	 */
	@Override
	public boolean isSpaceOwner(User user) {
		// A null user is refused before the DAO is queried, because user.getId() would otherwise
		// throw.
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}

		// Any space that records this user id as its owner makes the answer true. Which space it
		// is is not checked here, so canCreateRemoteAddress compares the space id separately.
		Space space = spaceDao.getSpaceByOwnerId(user.getId());
		if (space != null) {
			return true;
		}

		return false;
	}

	/**
	 * ログインユーザのスペースにたいする管理者権限チェック
	 *
	 * 対象スペースがログインユーザのスペースかどうかをチェックします
	 *
	 * @param user
	 * @param space
	 * @return
	 */
	@Override
	public boolean isAdmin(User user, Space space) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (space == null) {
			LOG.warn("space is null.");
			return false;
		}

		// Both conditions are required, because the admin role alone is not tied to a space.
		// Example: a user with the admin role and space id 3, asked about space 7, gets false; the
		// same user asked about space 3 gets true.
		if (user.getRole().isAdmin() && user.getSpaceId().equals(space.getId())) {
			return true;
		}

		return false;
	}

	/**
	 * ユーザがスペースを編集可能かチェック
	 *
	 * @param user
	 * @param space
	 * @return
	 */
	@Override
	public boolean canEditSpace(User user, Space space) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (space == null) {
			LOG.warn("space is null.");
			return false;
		}

		// ログインユーザのスペースではない場合はNG
		if (user.getRole().isAdmin() && user.getSpaceId().equals(space.getId())) {
			return true;
		}

		return false;
	}

	/**
	 * 使用許諾情報を編集可能かチェック
	 *
	 * @param user
	 * @param space
	 * @return
	 */
	@Override
	public boolean canEditLicence(User user, Space space) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (space == null) {
			LOG.warn("space is null.");
			return false;
		}

		// Only the space owner passes. An admin of the same space who is not the owner gets false.
		// The owner id is read from the passed Space object as the caller loaded it.
		if (space.getOwnerId().equals(user.getId())) {
			return true;
		}

		return false;
	}

	/**
	 * 問い合わせサマリ情報を編集可能かチェック
	 *
	 * @param user
	 * @param space
	 * @return
	 */
	@Override
	public boolean canEditSpaceContact(User user, Space space) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (space == null) {
			LOG.warn("space is null.");
			return false;
		}

		// Same rule as isAdmin with the operands swapped. Short-circuiting means the space id
		// comparison runs first, and the role is consulted only for a user of this space.
		if (user.getSpaceId().equals(space.getId()) && user.getRole().isAdmin()) {
			return true;
		}

		return false;
	}

	/**
	 * スペースを削除可能かチェック（owner権限）
	 *
	 * @param user
	 * @param space
	 * @return
	 */
	@Override
	public boolean canDeleteSpace(User user, Space space) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (space == null) {
			LOG.warn("space is null.");
			return false;
		}

		// A Space with no licence loaded is taken as only partly loaded and is re-read by id, so
		// the owner id compared below comes from the stored record and not from the caller's
		// object.
		if (space.getLicence() == null) {
			space = spaceDao.getSpace(space.getId());
		}

		if (space.getOwnerId().equals(user.getId())) {
			return true;
		}

		return false;
	}

	/**
	 * プロジェクトを取得可能かチェック
	 *
	 * @param user - ログインユーザ
	 * @param project - 対象プロジェクト
	 * @return
	 */
	public boolean canReadProject(User user, Project project) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		// 管理者でプロジェクトメンバじゃない場合は取得不可
		if (isProjectMember(user.getId(), project.getId())) {
			return true;
		}
		return false;
	}

	/**
	 * プロジェクトを取得可能かチェック
	 *
	 * @param user
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean canReadProject(User user, Integer projectId) {
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		// The project is loaded only so that an unknown id gives false before the delegate runs. A
		// null user is handled inside the Project overload.
		Project project = projectDao.getProject(projectId);
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		return canReadProject(user, project);
	}

	/**
	 * プロジェクトの追加可能かチェック
	 *
	 * @param user
	 * @param space
	 * @return
	 */
	@Override
	public boolean canCreateProject(User user, Space space) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (space == null) {
			LOG.warn("space is null.");
			return false;
		}

		// ログインユーザのスペース以外のプロジェクト作成系はNG
		if (!space.getId().equals(user.getSpaceId())) {
			LOG.warn("他スペースのプロジェクトを作成権限をチェックしようとしました [user.id=" + user.getId()
					+ ", space.id=" + space.getId() + "]");
			return false;
		}

		// Project creation depends only on the space match above and this role flag. Project
		// membership does not apply because no project exists yet.
		if (!user.getRole().hasRole(Role.ROLE_CREATE_PROJECT)) {
			LOG.debug("プロジェクトの作成権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}

		return true;
	}

	/**
	 * プロジェクト情報の編集可能かチェック
	 *
	 * @param user - ログインユーザ
	 * @param projectId - 対象プロジェクト
	 * @return
	 */
	@Override
	public boolean canEditProject(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		Project project = projectDao.getProject(projectId);
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		// ログインユーザのスペース以外のプロジェクト編集はNG
		if (!project.getSpaceId().equals(user.getSpaceId())) {
			LOG.warn("他のスペースのプロジェクトを編集しようとしました [user.id=" + user.getId() + ", projectId=" + projectId + "]");
			return false;
		}

		// Either the space-wide create-project role or leadership of this particular project is
		// enough. Example: a user without the role who leads project 12 passes for 12 but is
		// refused for 13.
		if (!user.getRole().hasRole(Role.ROLE_CREATE_PROJECT) && !isProjectLeader(user, projectId)) {
			LOG.debug("プロジェクトの編集権限がありませんでした [user.id=" + user.getId() + ", projectId=" + projectId + "]");
			return false;
		}

		return true;
	}

	/**
	 * ユーザ情報の参照可能かチェック
	 *
	 * ログインユーザが他のユーザ情報を参照する場合にチェックします
	 *
	 * @param user - ログインユーザ
	 * @param userId - 対象ユーザID
	 * @return
	 */
	@Override
	public boolean canReadUser(User user, Integer userId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (userId == null) {
			LOG.warn("userId is null.");
			return false;
		}

		// 本人の場合は参照可能
		if (user.getId().equals(userId)) {
			return true;
		}

		// プロジェクトが同じの場合は取得可能
		if (projectUserDao.belongToSameProject(user.getId(), userId)) {
			return true;
		}

		// ユーザ編集者権限を持っている場合は、同じスペースのユーザ情報を参照可能
		if (user.getRole().hasRole(Role.ROLE_EDIT_USER)) {
			// The lookup is keyed by the viewer's space id. A user id from another space finds
			// nothing, so the edit-user role reaches only users of the same space.
			User targetUser = userDao.getUser(user.getSpaceId(), userId);
			if (targetUser != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * ユーザ情報の参照可能かチェック
	 *
	 * ログインユーザが他のユーザ情報を参照する場合にチェックします
	 *
	 * @param loginUser - ログインユーザ
	 * @param userId - 対象ユーザID（userId）
	 * @return
	 */
	@Override
	public boolean canReadUser(User loginUser, String userId) {
		if (loginUser == null) {
			LOG.warn("loginUser is null.");
			return false;
		}
		if (userId == null) {
			LOG.warn("userId is null.");
			return false;
		}

		// Unlike the Integer overload, this one resolves the string user id within the login
		// user's space first. An id that is unknown there gives false before any other rule runs,
		// and the numeric id found is then used for the self and shared-project tests.
		User user = userDao.findByUserId(loginUser.getSpaceId(), userId);
		if (user == null) {
			return false;
		}

		// 本人の場合は参照可能
		if (loginUser.getId().equals(user.getId())) {
			return true;
		}

		// プロジェクトが同じの場合は取得可能
		if (projectUserDao.belongToSameProject(loginUser.getId(), user.getId())) {
			return true;
		}

		// ユーザ編集者権限を持っている場合は、同じスペースのユーザ情報を参照可能
		if (loginUser.getRole().hasRole(Role.ROLE_EDIT_USER) && user.getSpaceId().equals(loginUser.getSpaceId())) {
			return true;
		}

		return false;
	}

	/**
	 * ユーザの追加可能かチェック
	 *
	 * @param user - ログインユーザ
	 * @return
	 */
	@Override
	public boolean canCreateUser(User user) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}

		// ユーザ編集者権限を持っている場合は、ユーザを追加可能
		if (user.getRole().hasRole(Role.ROLE_EDIT_USER)) {
			return true;
		}

		return false;
	}

	/**
	 * ユーザの編集可能かチェック
	 *
	 * @param user - ログインユーザ
	 * @param userId - 対象ユーザID
	 * @return
	 */
	@Override
	public boolean canEditUser(User user, Integer userId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (userId == null) {
			LOG.warn("userId is null.");
			return false;
		}

		// ユーザ編集者権限を持っている場合は、同じスペースのユーザ情報を編集可能
		if (user.getRole().hasRole(Role.ROLE_EDIT_USER)) {
			// As in canReadUser, the lookup keyed by the editor's space id confines editing to
			// users of the same space. Unlike reading, there is no rule for one's own record or
			// for shared projects.
			User targetUser = userDao.getUser(user.getSpaceId(), userId);
			if (targetUser != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 課題の参照可能かチェック
	 *
	 * @param user - ログインユーザ
	 * @param issueId - 対象課題
	 * @return
	 */
	@Override
	public boolean canReadIssue(User user, Integer issueId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (issueId == null) {
			LOG.warn("issueId is null.");
			return false;
		}

		// The issue is loaded only to learn its project id. Membership of that project then
		// decides access.
		Issue issue = issueDao.getIssue(issueId);
		if (issue == null) {
			LOG.warn("issue is null. [issueId=" + issueId + "]");
			return false;
		}

		// プロジェクトメンバーでない場合は取得不可
		if (!isProjectMember(user.getId(), issue.getProjectId())) {
			return false;
		}

		return true;
	}

	/**
	 * 課題の追加可能かチェック
	 *
	 * @param user
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean canCreateIssue(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		// Membership is tested before the role, so a user who has post-issue rights but does not
		// belong to the project is refused.
		if (!isProjectMember(user.getId(), projectId)) {
			return false;
		}

		// The project itself is never loaded here. The membership query is the only thing tying
		// the project id to the user.
		if (!user.getRole().hasRole(Role.ROLE_POST_ISSUE)) {
			return false;
		}
		return true;
	}

	/**
	 * 課題を編集可能かチェック
	 *
	 * @param user - ログインユーザ
	 * @param issueId - 対象課題ID
	 * @return
	 */
	@Override
	public boolean canEditIssue(User user, Integer issueId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (issueId == null) {
			LOG.warn("issueId is null.");
			return false;
		}

		Issue issue = issueDao.getIssue(issueId);
		if (issue == null) {
			LOG.warn("issue is null. [issueId=" + issueId + "]");
			return false;
		}

		// The project is taken from the stored issue, not from the caller, so an issue id cannot
		// be paired with a project the issue does not belong to.
		if (!isProjectMember(user.getId(), issue.getProjectId())) {
			return false;
		}

		// Editing needs the edit-issue role. There is no check on who created the issue, unlike
		// canEditComment.
		if (!user.getRole().hasRole(Role.ROLE_EDIT_ISSUE)) {
			return false;
		}
		return true;
	}

	/**
	 * コメントの追加可能かチェック
	 *
	 * @param user - ログインユーザ
	 * @param issueId - 対象課題ID
	 * @return
	 */
	@Override
	public boolean canCreateComment(User user, Integer issueId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (issueId == null) {
			LOG.warn("issueId is null.");
			return false;
		}

		// The issue is loaded so that comments can only be added where the user is a member of the
		// issue's own project.
		Issue issue = issueDao.getIssue(issueId);
		if (issue == null) {
			LOG.warn("issue is null. [issueId=" + issueId + "]");
			return false;
		}

		if (!isProjectMember(user.getId(), issue.getProjectId())) {
			return false;
		}

		// Commenting uses its own role flag, separate from the flags for posting and editing
		// issues.
		if (!user.getRole().hasRole(Role.ROLE_POST_COMMENT)) {
			LOG.debug("コメントの登録権限がありませんでした [user.id=" + user.getId() + ", issueId=" + issueId + "]");
			return false;
		}

		return true;
	}

	/**
	 * コメントを編集可能かチェック
	 *
	 * @param user - ログインユーザ
	 * @param commentId - 対象コメントID
	 * @return
	 */
	@Override
	public boolean canEditComment(User user, Integer commentId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (commentId == null) {
			LOG.warn("commentId is null.");
			return false;
		}

		// The comment's project is reached through its issue. comment.getIssue() is dereferenced
		// directly, so the DAO must return the comment with its issue attached.
		Comment comment = commentDao.getComment(commentId);
		if (comment == null) {
			LOG.warn("comment is null. [commentId=" + commentId + "]");
			return false;
		}

		if (!isProjectMember(user.getId(), comment.getIssue().getProjectId())) {
			return false;
		}
		// 登録者以外は編集できない
		if (!user.getId().equals(comment.getCreatedUserId())) {
			return false;
		}

		// Editing one's own comment still needs the post-comment role. An author who later loses
		// that flag can no longer edit.
		if (!user.getRole().hasRole(Role.ROLE_POST_COMMENT)) {
			LOG.debug("コメントの編集権限がありませんでした [user.id=" + user.getId() + ", commentId=" + commentId + "]");
			return false;
		}
		return true;
	}

	/**
	 * 添付ファイルが参照可能かチェック
	 *
	 * @param user
	 * @param attachment
	 * @return
	 */
	@Override
	public boolean canReadAttachment(User user, Attachment attachment) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}

		if (attachment == null) {
			LOG.warn("attachment is null.");
			return false;
		}

		// An issue already attached to the attachment is used as is. Otherwise it is fetched by
		// issue id, and a missing issue gives false.
		Issue issue = attachment.getIssue();
		if (issue == null) {
			issue = issueDao.getIssue(attachment.getIssueId());
			if (issue == null) {
				return false;
			}
		}

		if (!isProjectMember(user.getId(), issue.getProjectId())) {
			return false;
		}

		return true;
	}

	/**
	 * 添付ファイルの追加可能かチェック
	 *
	 * @param user
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean canCreateAttachment(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		if (!isProjectMember(user.getId(), projectId)) {
			return false;
		}

		// Attaching files reuses the post-issue role rather than a dedicated flag.
		if (!user.getRole().hasRole(Role.ROLE_POST_ISSUE)) {
			LOG.debug("添付ファイルの追加権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * 添付ファイルの追加可能かチェック
	 *
	 * @param user
	 * @param projectId
	 * @param issueId
	 * @return
	 */
	@Override
	public boolean canCreateAttachment(User user, Integer projectId, Integer issueId) {
		// Delegating first guarantees that user and projectId are non-null and that the project
		// checks passed, which makes projectId.equals below safe.
		if (!canCreateAttachment(user, projectId)) {
			return false;
		}

		if (issueId == null) {
			LOG.warn("issueId is null.");
			return false;
		}

		Issue issue = issueDao.getIssue(issueId);
		if (issue == null) {
			return false;
		}

		// Ties the issue to the project that was checked. Example: a member of project 4 passing
		// projectId 4 with an issue of project 9 gets false, even when the role allows attaching
		// in project 4.
		if (!projectId.equals(issue.getProjectId())) {
			return false;
		}

		return true;
	}

	/**
	 * 添付ファイルを編集可能かチェック
	 *
	 * @param user
	 * @param attachmentId
	 * @return
	 */
	@Override
	public boolean canEditAttachment(User user, Integer attachmentId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (attachmentId == null) {
			LOG.warn("attachmentId is null.");
			return false;
		}

		// The attachment is loaded without its content because only its issue and project are
		// needed. The returned attachment must carry its issue, which is dereferenced below.
		Attachment attachment = attachmentDao.getAttachmentWithoutContent(attachmentId);
		if (attachment == null) {
			return false;
		}

		if (!isProjectMember(user.getId(), attachment.getIssue().getProjectId())) {
			return false;
		}

		// Changing an attachment needs the edit-issue role, the same flag that editing the issue
		// itself needs.
		if (!user.getRole().hasRole(Role.ROLE_EDIT_ISSUE)) {
			LOG.debug("添付ファイルの編集権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * Wiki添付ファイルの参照可能かチェック
	 *
	 * @param user
	 * @param attachment
	 * @return
	 */
	@Override
	public boolean canReadPageAttachment(User user, PageAttachment attachment) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}

		if (attachment == null) {
			LOG.warn("page attachment is null.");
			return false;
		}

		// Same fallback as canReadAttachment: a Page already attached is used, otherwise the page
		// is fetched by page id, and a missing page gives false.
		Page page = attachment.getPage();
		if (page == null) {
			page = pageDao.getPage(attachment.getPageId());
			if (page == null) {
				return false;
			}
		}

		if (!isProjectMember(user.getId(), page.getProjectId())) {
			return false;
		}

		return true;
	}

	/**
	 * Wiki添付ファイルの追加可能かチェック
	 *
	 * @param user
	 * @param projectId
	 * @return
	 */
	private final boolean canCreatePageAttachment(User user, Integer projectId) {
		// Private helper with the same rules as the two-argument canCreateAttachment. It is
		// reached only through the three-argument overload below.
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		if (!isProjectMember(user.getId(), projectId)) {
			return false;
		}

		if (!user.getRole().hasRole(Role.ROLE_POST_ISSUE)) {
			LOG.debug("添付ファイルの追加権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * Wiki添付ファイルの追加可能かチェック
	 *
	 * @param user
	 * @param projectId
	 * @param pageId
	 * @return
	 */
	@Override
	public boolean canCreatePageAttachment(User user, Integer projectId, Integer pageId) {
		// The helper rejects a null user or projectId, so projectId is non-null when compared
		// below.
		if (!canCreatePageAttachment(user, projectId)) {
			return false;
		}

		if (pageId == null) {
			LOG.warn("pageId is null.");
			return false;
		}

		Page page = pageDao.getPage(pageId);
		if (page == null) {
			return false;
		}

		// The page must belong to the project that was checked, so membership in one project
		// cannot be used to attach to another project's page.
		if (!projectId.equals(page.getProjectId())) {
			return false;
		}

		return true;
	}

	/**
	 * Wiki添付ファイルを編集可能かチェック
	 *
	 * @param user
	 * @param attachmentId
	 * @return
	 */
	@Override
	public boolean canEditPageAttachment(User user, Integer attachmentId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (attachmentId == null) {
			LOG.warn("pageAttachmentId is null.");
			return false;
		}

		// Loads the page attachment without its content. getPage() is dereferenced below, so the
		// page must come attached.
		PageAttachment attachment = pageAttachmentDao.getAttachmentWithoutContent(attachmentId);
		if (attachment == null) {
			return false;
		}

		if (!isProjectMember(user.getId(), attachment.getPage().getProjectId())) {
			return false;
		}

		// Wiki attachments share the edit-issue role with issue attachments.
		if (!user.getRole().hasRole(Role.ROLE_EDIT_ISSUE)) {
			LOG.debug("添付ファイルの編集権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * カスタム属性の参照可能かチェック
	 *
	 * @param user
	 * @param attribute
	 * @return
	 */
	@Override
	public boolean canReadAttribute(User user, Attribute attribute) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (attribute == null) {
			LOG.warn("component is null.");
			return false;
		}

		// The project is read from the Attribute object the caller passes, not reloaded, so it is
		// only as accurate as that object.
		if (!isProjectMember(user.getId(), attribute.getProjectId())) {
			return false;
		}

		return true;
	}

	/**
	 * カスタム属性の追加可能かチェック
	 *
	 * @param user
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean canCreateAttribute(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		if (!isProjectMember(user.getId(), projectId)) {
			return false;
		}

		// Either the create-attribute role or leadership of this project is enough, after
		// membership.
		if (!user.getRole().hasRole(Role.ROLE_CREATE_ATTRIBUTE) && !isProjectLeader(user, projectId)) {
			LOG.debug("カスタム属性の追加権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * カスタム属性を編集可能かチェック
	 *
	 * @param user
	 * @param attributeId
	 * @return
	 */
	@Override
	public boolean canEditAttribute(User user, Integer attributeId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (attributeId == null) {
			LOG.warn("componentId is null.");
			return false;
		}

		// Loaded through attributeService, so the project used for the membership and leader tests
		// is the stored attribute's project, not a caller-supplied one.
		Attribute attribute = attributeService.getAttribute(attributeId);
		if (attribute == null) {
			return false;
		}

		if (!isProjectMember(user.getId(), attribute.getProjectId())) {
			return false;
		}

		// Leadership is tested against the attribute's own project. A leader of some other project
		// gains nothing here.
		if (!user.getRole().hasRole(Role.ROLE_CREATE_ATTRIBUTE) && !isProjectLeader(user, attribute.getProjectId())) {
			LOG.debug("カスタム属性の編集権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * カスタム属性の選択項目を編集可能かチェック
	 *
	 * @param user
	 * @param attributeId
	 * @return
	 */
	@Override
	public boolean canCreateListAttributeItem(User user, Integer attributeId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (attributeId == null) {
			LOG.warn("componentId is null.");
			return false;
		}

		Attribute attribute = attributeService.getAttribute(attributeId);
		if (attribute == null) {
			return false;
		}

		if (!isProjectMember(user.getId(), attribute.getProjectId())) {
			return false;
		}

		// カスタム属性を編集可能な場合はOK
		// 開発者である場合はOK
		Role role = user.getRole();
		// Unlike canEditAttribute, project leadership is not an alternative here. The developer
		// flag is, so any developer who is a member may add list items without the
		// create-attribute role.
		if (!role.hasRole(Role.ROLE_CREATE_ATTRIBUTE) && !role.isDeveloper()) {
			LOG.debug("カスタム属性の編集権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * コンポーネントが参照可能かチェック
	 *
	 * @param user
	 * @param component
	 * @return
	 */
	@Override
	public boolean canReadComponent(User user, Component component) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (component == null) {
			LOG.warn("component is null.");
			return false;
		}

		// Reading a component needs membership only, based on the project id of the passed object.
		if (!isProjectMember(user.getId(), component.getProjectId())) {
			return false;
		}
		return true;
	}

	/**
	 * コンポーネントの追加可能かチェック
	 *
	 * @param user
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean canCreateComponent(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		if (!isProjectMember(user.getId(), projectId)) {
			return false;
		}

		// Components, versions and issue types are all gated by this same component role.
		if (!user.getRole().hasRole(Role.ROLE_CREATE_COMPONENT)) {
			LOG.debug("コンポーネントの追加権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * コンポーネントを編集可能かチェック
	 *
	 * @param user
	 * @param componentId
	 * @return
	 */
	@Override
	public boolean canEditComponent(User user, Integer componentId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (componentId == null) {
			LOG.warn("componentId is null.");
			return false;
		}

		// The component is re-read by id so that its stored project decides membership.
		Component component = componentService.getComponent(componentId);
		if (component == null) {
			return false;
		}

		if (!isProjectMember(user.getId(), component.getProjectId())) {
			return false;
		}

		if (!user.getRole().hasRole(Role.ROLE_CREATE_COMPONENT)) {
			LOG.debug("コンポーネントの編集権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * 発生バージョン・マイルストーンの追加可能かチェック
	 *
	 * @param user
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean canCreateVersion(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		if (!isProjectMember(user.getId(), projectId)) {
			return false;
		}

		// Versions and milestones reuse the component role. Granting or removing it affects both
		// kinds of setting at once.
		if (!user.getRole().hasRole(Role.ROLE_CREATE_COMPONENT)) {
			LOG.debug("発生バージョン/マイルストーンの追加権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * 発生バージョン・マイルストーンを参照可能かチェック
	 *
	 * @param user
	 * @param version
	 * @return
	 */
	@Override
	public boolean canReadVersion(User user, Version version) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (version == null) {
			LOG.warn("version is null.");
			return false;
		}

		// Reading needs membership only, taken from the passed Version object's project id.
		if (!isProjectMember(user.getId(), version.getProjectId())) {
			return false;
		}
		return true;
	}

	/**
	 * 発生バージョン・マイルストーンを編集可能かチェック
	 *
	 * @param user
	 * @param versionId
	 * @return
	 */
	@Override
	public boolean canEditVersion(User user, Integer versionId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (versionId == null) {
			LOG.warn("versionId is null.");
			return false;
		}

		// Loaded through versionService so that the stored project id is the one checked.
		Version version = versionService.getVersion(versionId);
		if (version == null) {
			return false;
		}

		if (!isProjectMember(user.getId(), version.getProjectId())) {
			return false;
		}

		if (!user.getRole().hasRole(Role.ROLE_CREATE_COMPONENT)) {
			LOG.debug("発生バージョン/マイルストーンの編集権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * Wikiを参照可能かチェック
	 *
	 * @param user
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean canReadWiki(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		// Reading a wiki needs membership only; no role flag is checked.
		if (!isProjectMember(user.getId(), projectId)) {
			return false;
		}
		return true;
	}

	/**
	 * Wikiの追加可能かチェック
	 *
	 * @param user
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean canCreateWiki(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		if (!isProjectMember(user.getId(), projectId)) {
			return false;
		}

		// Creating wiki pages is gated by the edit-issue role, not by a wiki-specific flag.
		if (!user.getRole().hasRole(Role.ROLE_EDIT_ISSUE)) {
			LOG.debug("Wikiの追加権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * Wikiを編集可能かチェック
	 *
	 * @param user
	 * @param projectId
	 * @param page
	 * @return
	 */
	@Override
	public boolean canEditWiki(User user, Integer projectId, Page page) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		if (!isProjectMember(user.getId(), projectId)) {
			return false;
		}

		if (!user.getRole().hasRole(Role.ROLE_EDIT_ISSUE)) {
			LOG.debug("Wikiの編集権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}

		// The page is checked only after membership and role. A null page is therefore refused,
		// but only for a user who would otherwise have passed.
		if (page == null) {
			return false;
		}

		// Ties the page to the checked project. Example: a member of project 2 passing projectId 2
		// with a page of project 5 gets false.
		if (!page.getProjectId().equals(projectId)) {
			return false;
		}

		return true;
	}

	/**
	 * リモートIPアドレスの追加可能かチェック（owner権限）
	 *
	 * @param user - ログインユーザ
	 * @param spaceId - 対象スペースID
	 * @return
	 */
	@Override
	public boolean canCreateRemoteAddress(User user, Integer spaceId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (spaceId == null) {
			LOG.warn("space is null.");
			return false;
		}

		// isSpaceOwner only shows that the user owns some space; the second test ties the request
		// to the user's own space id. Both must hold, so the owner of space 3 asking about space 8
		// gets false.
		if (!isSpaceOwner(user) || !user.getSpaceId().equals(spaceId)) {
			return false;
		}

		return true;
	}

	/**
	 * グループの追加可能かチェック
	 *
	 * @param user
	 * @return
	 */
	@Override
	public boolean canCreateParty(User user) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}

		// Creating a group depends on the edit-user role alone. canEditParty builds on this test.
		if (!user.getRole().hasRole(Role.ROLE_EDIT_USER)) {
			return false;
		}

		return true;
	}

	/**
	 * グループを編集可能かチェック
	 *
	 * @param user
	 * @param partyId
	 * @return
	 */
	@Override
	public boolean canEditParty(User user, Integer partyId) {
		// Reuses the create check, so a null user or a missing edit-user role is refused before
		// the DAO lookup.
		if (!canCreateParty(user)) {
			return false;
		}

		Party party = partyDao.getParty(partyId);
		if (party == null) {
			return false;
		}
		// スペースが異なる場合は、編集権限はない
		if (!party.getSpaceId().equals(user.getSpaceId())) {
			return false;
		}

		return true;
	}

	/**
	 * プロフィールを編集可能かチェック
	 *
	 * @param user
	 * @return
	 */
	@Override
	public boolean canEditProfile(User user) {
		if (user == null) {
			LOG.warn("user is null");
			return false;
		}

		// Profile editing depends only on this role flag. There is no target-user argument, so it
		// concerns the logged-in user.
		if (!user.getRole().hasRole(Role.ROLE_EDIT_PROFILE)) {
			return false;
		}

		return true;
	}

	/**
	 * Subversion情報を参照可能かチェック
	 *
	 * @param user
	 * @param project
	 * @return
	 */
	@Override
	public boolean canReadSubversion(User user, Project project) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		if (!isProjectMember(user.getId(), project.getId())) {
			return false;
		}

		// Subversion information is shown only to members who also carry the developer flag.
		if (!user.getRole().isDeveloper()) {
			return false;
		}

		return true;
	}

	/**
	 * Subversion情報を編集可能かチェック
	 *
	 * @param user
	 * @param project
	 * @return
	 */
	@Override
	public boolean canEditSubversion(User user, Project project) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		if (!isProjectMember(user.getId(), project.getId())) {
			return false;
		}

		// 管理者 or プロジェクト管理者の場合にのみ、編集可能
		if (!user.getRole().isAdmin() && !isProjectLeader(user, project.getId())) {
			return false;
		}

		return true;
	}

	/**
	 * 共有ファイルを参照可能かチェック
	 *
	 * @param user
	 * @param project
	 * @return
	 */
	@Override
	public boolean canReadSharedFile(User user, Project project) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		if (!isProjectMember(user.getId(), project.getId())) {
			return false;
		}

		if (!user.getRole().isDeveloper()) {
			return false;
		}

		return true;
	}

	/**
	 * 共有ファイルを追加可能かチェック
	 *
	 * @param user
	 * @param project
	 * @return
	 */
	@Override
	public boolean canCreateSharedFile(User user, Project project) {
		// Creating a shared file applies exactly the read rule: member and developer.
		return canReadSharedFile(user, project);
	}

	/**
	 * 共有ファイルを編集可能かチェック
	 *
	 * @param user
	 * @param project
	 * @return
	 */
	@Override
	public boolean canEditSharedFile(User user, Project project) {
		// Editing a shared file also applies the read rule unchanged, so read, create and edit
		// always give the same answer.
		return canReadSharedFile(user, project);
	}

	/**
	 * 課題種別を参照可能かチェック
	 *
	 * @param user
	 * @param issueType
	 * @return
	 */
	@Override
	public boolean canReadIssueType(User user, IssueType issueType) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (issueType == null) {
			LOG.warn("issueType is null.");
			return false;
		}

		// Reading needs membership of the issue type's project only.
		if (!isProjectMember(user.getId(), issueType.getProjectId())) {
			return false;
		}
		return true;
	}

	/**
	 * 課題種別の追加可能かチェック
	 *
	 * @param user
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean canCreateIssueType(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		if (!isProjectMember(user.getId(), projectId)) {
			return false;
		}

		// Issue types share the component role with components and versions.
		if (!user.getRole().hasRole(Role.ROLE_CREATE_COMPONENT)) {
			LOG.debug("課題種別の追加権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * 課題種別を編集可能かチェック
	 *
	 * @param user
	 * @param issueTypeId
	 * @return
	 */
	@Override
	public boolean canEditIssueType(User user, Integer issueTypeId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (issueTypeId == null) {
			LOG.warn("issueTypeId is null.");
			return false;
		}

		// Re-read by id so that the stored issue type's project decides membership.
		IssueType issueType = issueTypeService.getIssueType(issueTypeId);
		if (issueType == null) {
			return false;
		}

		if (!isProjectMember(user.getId(), issueType.getProjectId())) {
			return false;
		}

		if (!user.getRole().hasRole(Role.ROLE_CREATE_COMPONENT)) {
			LOG.debug("課題種別の編集権限がありませんでした [user.id=" + user.getId() + "]");
			return false;
		}
		return true;
	}

	/**
	 * Payment details follow the same owner-only rule as canEditLicence: an admin of the space who
	 * is not its owner is refused.
	 */
	@Override
	public boolean canEditPayment(User user, Space space) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (space == null) {
			LOG.warn("space is null.");
			return false;
		}

		// 支払い情報はスペースのオーナーのみ編集可能
		return space.getOwnerId().equals(user.getId());
	}

	/**
	 * 指定されたプロジェクトのGit情報を編集可能かチェック
	 *
	 * @param user ログインユーザ
	 * @param projectId 対象プロジェクトID
	 * @return true: 編集可、false: 編集不可
	 */
	public boolean canEditGit(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		// プロジェクトのメンバー以外は編集不可
		if (!isProjectMember(user.getId(), projectId)) {
			return false;
		}

		// 管理者かプロジェクト管理者のみ編集可能
		if (!user.getRole().isAdmin() && !isProjectLeader(user, projectId)) {
			return false;
		}

		return true;
	}

	/**
	 * 指定されたプロジェクトのGit情報を参照可能かチェック
	 *
	 * @param user ログインユーザ
	 * @param projectId 対象プロジェクトID
	 * @return true: 参照可、false: 参照不可
	 */
	public boolean canReadGit(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		// プロジェクトのメンバー以外は参照不可
		if (!isProjectMember(user.getId(), projectId)) {
			return false;
		}

		// 開発者でない場合は参照不可
		if (!user.getRole().isDeveloper()) {
			return false;
		}

		return true;
	}

	/**
	 * 指定されたプロジェクトのGit情報を編集可能かチェック
	 *
	 * @param user ログインユーザ
	 * @param project 対象プロジェクト
	 * @return true: 編集可、false: 編集不可
	 */
	@Override
	public boolean canEditGit(User user, Project project) {
		// Only the project null check is done here. A null user is handled by the Integer overload
		// reached below.
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		return canEditGit(user, project.getId());
	}

	/**
	 * 指定されたプロジェクトのGit情報を参照可能かチェック
	 *
	 * @param user ログインユーザ
	 * @param project 対象プロジェクト
	 * @return true: 参照可、false: 参照不可
	 */
	@Override
	public boolean canReadGit(User user, Project project) {
		// Reads the project's id and applies the same rules as the Integer overload.
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		return canReadGit(user, project.getId());
	}

	/**
	 * 指定されたプロジェクトのプルリクエストを編集可能かチェック
	 *
	 * @param user ログインユーザ
	 * @param projectId 対象プロジェクトID
	 * @return true: 編集可、false: 編集不可
	 */
	@Override
	public boolean canEditPullRequest(User user, Integer projectId) {

		// Editing a pull request applies the Git read rule, so any member developer may edit.
		// Editing Git settings needs admin or leader status instead.
		return canReadGit(user, projectId);
	}

	/**
	 * 指定されたプロジェクトのプルリクエストを参照可能かチェック
	 *
	 * @param user ログインユーザ
	 * @param projectId 対象プロジェクトID
	 * @return true: 参照可、false: 参照不可
	 */
	@Override
	public boolean canReadPullRequest(User user, Integer projectId) {

		// Reading pull requests applies the Git read rule unchanged.
		return canReadGit(user, projectId);
	}

	@Override
	public boolean canCreatePullRequestAttachment(User user, Integer projectId) {

		// Attaching files to pull requests also applies the Git read rule, so read, edit and
		// attach give the same answer for a project.
		return canReadGit(user, projectId);
	}

	/**
	 * プルリクエストに添付されたファイルを参照可能かチェック
	 *
	 * @param user ログインユーザ
	 * @param attachment 対象添付ファイル
	 * @return true: 参照可、false: 参照不可
	 */
	@Override
	public boolean canReadPullRequestAttachment(User user, PullRequestAttachment attachment) {
		if (attachment == null) {
			LOG.warn("attachment is null.");
			return false;
		}

		// The pull request is looked up to learn its project, so access follows the stored project
		// and not anything on the attachment itself.
		PullRequest pullRequest = pullRequestDao.find(attachment.getPullRequestId());
		if (pullRequest == null) {
			return false;
		}
		return canReadGit(user, pullRequest.getProjectId());
	}

	/**
	 * SSHキーを編集可能かチェック
	 *
	 * @param user
	 * @return true: 編集可、false: 編集不可
	 */
	@Override
	public boolean canEditSshKey(User user) {
		if (user == null) {
			LOG.warn("user is null");
			return false;
		}

		// Developers alone may manage SSH keys. There is no project or membership test because
		// keys belong to the user, not to a project.
		if (!user.getRole().isDeveloper()) {
			return false;
		}

		return true;
	}

	/**
	 * SSHキーの削除可能かチェック
	 */
	@Override
	public boolean canDeleteSshKey(User user, Integer userSshKeyId) {
		// Reuses the edit rule, so a null user or a non-developer is refused before the key is
		// looked up.
		if (!canEditSshKey(user)) {
			return false;
		}

		UserSshKey sshKey = userSshKeyDao.getUserSshKey(userSshKeyId);
		if (sshKey == null) {
			return false;
		}

		// Only the key's owner may delete it. Example: a developer with user id 10 deleting a key
		// whose user id is 11 gets false.
		return sshKey.getUserId().equals(user.getId());
	}

	/**
	 * 課題投稿メールの編集可能かチェック
	 *
	 * @param user
	 * @param project
	 * @return true: 編集可、false: 編集不可
	 */
	@Override
	public boolean canEditIssuePostMail(User user, Project project) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		if (!isProjectMember(user.getId(), project.getId())) {
			return false;
		}

		// 管理者 or プロジェクト管理者の場合にのみ、編集可能
		if (!user.getRole().isAdmin() && !isProjectLeader(user, project.getId())) {
			return false;
		}

		return true;
	}

	/**
	 * プロジェクトテーマの編集可能かチェック
	 *
	 * @param user
	 * @param project
	 * @return true: 編集可、false: 編集不可
	 */
	@Override
	public boolean canEditProjectTheme(User user, Project project) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		if (!isProjectMember(user.getId(), project.getId())) {
			return false;
		}

		// 管理者 or プロジェクト管理者の場合にのみ、編集可能
		if (!user.getRole().isAdmin() && !isProjectLeader(user, project.getId())) {
			return false;
		}

		return true;
	}

	/**
	 * ユーザがプロジェクトの管理者かチェック
	 *
	 * @param user
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean isProjectLeader(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("project is null.");
			return false;
		}

		// 閲覧ユーザの場合は、管理者にはならない
		if (user.getRoleType().intValue() != Role.GROUP_DEVELOPER) {
			return false;
		}

		// The final answer comes from the project-user records for this project and user.
		return projectUserDao.isProjectLeader(projectId, user.getId());
	}

	/**
	 * ユーザがプロジェクトの管理者かチェック（グループ考慮しない）
	 *
	 * @param user
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean isProjectLeaderIgnoreParty(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("project is null.");
			return false;
		}

		// 閲覧ユーザの場合は、管理者にはならない
		if (user.getRoleType().intValue() != Role.GROUP_DEVELOPER) {
			return false;
		}

		// Same role-type gate as isProjectLeader. The two methods differ only in which DAO query
		// decides the result.
		return projectUserDao.isProjectLeaderIgnoreParty(projectId, user.getId());
	}

	/**
	 * グループがプロジェクトの管理者かチェック
	 *
	 * @param party
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean isProjectLeader(Party party, Integer projectId) {
		if (party == null) {
			LOG.warn("party is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("project is null.");
			return false;
		}

		// Group leadership has no role-type gate. It is answered purely from the project-group
		// records.
		return projectPartyDao.isProjectLeader(projectId, party.getId());
	}

	/**
	 * プロジェクトのプロジェクト管理者権限を編集可能かチェック
	 *
	 * @param user
	 * @param project
	 * @return true: 編集可、false: 編集不可
	 */
	@Override
	public boolean canEditProjectLeader(User user, Project project) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		// ログインユーザのスペース以外の場合はNG
		if (!project.getSpaceId().equals(user.getSpaceId())) {
			LOG.warn("他のスペースのプロジェクト管理者を編集しようとしました [user.id=" + user.getId() + ", projectId=" + project.getId() + "]");
			return false;
		}

		// A same-space admin passes at once, without reading the project setting or checking
		// membership or leadership.
		if (user.getRole().isAdmin()) {
			return true;
		}

		// ユーザが管理者ではない場合
		{
			// The setting is read only for non-admins. A null ProjectSetting would throw on the
			// next line.
			ProjectSetting projectSetting = projectService.getProjectSetting(project.getId());
			// プロジェクト管理者が権限変更可能ではない場合、
			// またはログインユーザがプロジェクト管理者ではない場合はNG
			if (projectSetting.getProjectLeaderCanEditProjectLeader() == Boolean.FALSE
					|| !isProjectLeader(user, project.getId())) {
				LOG.debug("プロジェクト管理者の編集権限がありませんでした [user.id=" + user.getId() + ", projectId=" + project.getId() + "]");
				return false;
			}

		}

		return true;
	}

	/**
	 * ユーザがプロジェクト管理者かチェック
	 *
	 * @param user
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean canCreateUserByProjectLeader(User user, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		// The project is loaded to compare its space with the user's, which isProjectLeader alone
		// does not do.
		Project project = projectDao.getProject(projectId);
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		// ログインユーザのスペース以外のユーザ追加はNG
		if (!project.getSpaceId().equals(user.getSpaceId())) {
			LOG.warn("他のスペースにユーザを追加しようとしました [user.id=" + user.getId() + ", projectId=" + projectId + "]");
			return false;
		}

		// ログインユーザがプロジェクト管理者かチェック
		if (!isProjectLeader(user, projectId)) {
			LOG.debug("プロジェクト管理者ではないため、ユーザの追加権限がありませんでした [user.id=" + user.getId() + ", projectId=" + projectId + "]");
			return false;
		}

		return true;
	}

	/**
	 * ユーザがプロジェクト管理者かチェック
	 *
	 * @param user
	 * @return
	 */
	@Override
	public boolean canCreateUserByProjectLeader(User user) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}

		// Gathers the projects the user has project-user records for, and each is then checked
		// with the full per-project rule, which reloads the project each time.
		List<ProjectUser> projectUsers = projectUserDao.findByUserId(user.getId());
		if (projectUsers == null) {
			return false;
		}

		// Stops at the first project that passes. Example: records for projects 5 and 9 with
		// leadership only in 9 check 5 (false) and then 9 (true). An empty list falls through to
		// false.
		for (ProjectUser projectUser : projectUsers) {
			if (canCreateUserByProjectLeader(user, projectUser.getProjectId())) {
				return true;
			}
		}

		LOG.debug("任意のプロジェクトのプロジェクト管理者ではないため、ユーザの追加権限がありませんでした [user.id=" + user.getId());

		return false;
	}

	/**
	 * 課題を削除可能かチェック
	 *
	 * @param user
	 * @param space
	 * @param projectId
	 * @return
	 */
	@Override
	public boolean canDeleteIssue(User user, Space space, Integer projectId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (space == null) {
			LOG.warn("space is null.");
			return false;
		}
		if (projectId == null) {
			LOG.warn("projectId is null.");
			return false;
		}

		// The project is loaded so that its space can be compared with the user's before
		// membership or roles are consulted.
		Project project = projectDao.getProject(projectId);
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		if (!project.getSpaceId().equals(user.getSpaceId())) {
			LOG.warn("他のスペースの課題を削除しようとしました [user.id=" + user.getId() + ", projectId=" + projectId + "]");
			return false;
		}

		// Membership is required even for space admins; an admin who has not joined the project
		// cannot delete its issues.
		if (!isProjectMember(user.getId(), project.getId())) {
			return false;
		}

		// 同じスペースの管理者 or プロジェクト管理者の場合にのみ、削除可能
		if (!isAdmin(user, space) && !isProjectLeader(user, projectId)) {
			LOG.debug("課題の削除権限がありませんでした [user.id=" + user.getId() + ", projectId=" + projectId + "]");
			return false;
		}

		return true;
	}

	/**
	 * Webhookの編集可能かチェック
	 *
	 * @param user
	 * @param project
	 * @return true: 編集可、false: 編集不可
	 */
	@Override
	public boolean canEditWebhook(User user, Project project) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (project == null) {
			LOG.warn("project is null.");
			return false;
		}

		// Webhooks follow the same membership and admin-or-leader rule as project theme and issue
		// post mail.
		if (!isProjectMember(user.getId(), project.getId())) {
			return false;
		}

		// 管理者 or プロジェクト管理者の場合にのみ、編集可能
		if (!user.getRole().isAdmin() && !isProjectLeader(user, project.getId())) {
			return false;
		}

		return true;
	}

	/**
	 * ユーザアイコンが参照可能かチェック
	 *
	 * ログインユーザが他のユーザアイコンを参照する場合にチェックします
	 *
	 * @param user - ログインユーザ
	 * @param userId - 対象ユーザID
	 * @return
	 */
	@Override
	public boolean canReadUserIcon(User user, Integer userId) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}
		if (userId == null) {
			LOG.warn("userId is null.");
			return false;
		}

		// 本人の場合は参照可能
		if (user.getId().equals(userId)) {
			return true;
		}

		// プロジェクトが同じの場合は取得可能
		if (projectUserDao.belongToSameProject(user.getId(), userId)) {
			return true;
		}

		// ユーザ編集者権限を持っている場合、もしくは、
		// プロジェクト管理者の場合は、同じスペースのユーザアイコンを参照可能
		if (user.getRole().hasRole(Role.ROLE_EDIT_USER) || isProjectLeaderOfAnyProject(user)) {
			// As in canReadUser, a lookup keyed by the viewer's space confines this rule to users
			// of the same space.
			User targetUser = userDao.getUser(user.getSpaceId(), userId);
			if (targetUser != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * プロジェクトに参加しているかチェック
	 *
	 * @param userId
	 * @param projectId
	 * @return
	 */
	private boolean isProjectMember(Integer userId, Integer projectId) {
		// Both ids must be present; a null id gives false instead of a DAO query.
		if (userId == null || projectId == null) {
			return false;
		}

		// Note the argument order: the DAO takes the project id first and the user id second, the
		// reverse of this method's parameters.
		return projectUserDao.belongToProject(projectId, userId);
	}

	/**
	 * ユーザが任意のプロジェクトの管理者かチェック
	 */
	private boolean isProjectLeaderOfAnyProject(User user) {
		if (user == null) {
			LOG.warn("user is null.");
			return false;
		}

		// 閲覧ユーザの場合は、管理者にはならない
		if (user.getRoleType().intValue() != Role.GROUP_DEVELOPER) {
			return false;
		}

		// One DAO query over all of the user's project records answers the question, instead of
		// looping per project as canCreateUserByProjectLeader does.
		return projectUserDao.isProjectLeaderOfAnyProject(user.getId());
	}

}
