/*
 * Declares user management for a space: creation and update with or without projects, logical and
 * physical deletion, and lookups by id, space, party, role, project, mail address or condition.
 * Per-user data is declared too: project mail settings, recent projects, issues and pages, SSH
 * keys, API keys and activity, along with Active Directory search and bulk creation.
 */
package jp.co.cyrera.backlog.service;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.ActiveDirectorySearchCondition;
import jp.co.cyrera.backlog.dto.ActiveDirectorySearchResult;
import jp.co.cyrera.backlog.dto.FindPartyUserCondition;
import jp.co.cyrera.backlog.dto.FindUserCondition;
import jp.co.cyrera.backlog.dto.SimpleUserDto;
import jp.co.cyrera.backlog.dto.UserActivity;
import jp.co.cyrera.backlog.entity.ApiKey;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.PartyUser;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectMail;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserProfile;
import jp.co.cyrera.backlog.entity.UserRecentIssue;
import jp.co.cyrera.backlog.entity.UserRecentPage;
import jp.co.cyrera.backlog.entity.UserSshKey;

public interface UserService {

	/**
	 * There are three create forms: one user with an owner, one user with a project list, and a
	 * list of users into a space.
	 */
	public void create(User user, User owner);

	public void createWithProjects(User user, List<Project> projects, User owner);

	public List<User> getUsersBySpaceId(Integer spaceId);

	public List<User> getAvailableUsers(Integer spaceId);

	public User getUser(Integer userId);

	/**
	 * delete and deletePhysical are separate operations, so callers choose between them
	 * explicitly.
	 */
	public void delete(User user);

	public void deletePhysical(User user);

	public void update(User user);

	/**
	 * update and updateOnlyUser are distinct; updateWithProfile and updateWithProjects also take a
	 * profile or project ids alongside the user.
	 */
	public void updateOnlyUser(User user);

	public boolean existUserId(Space space, String userId);

	public User getUser(Space space, String userId);

	public List<User> getUsersByPartyId(Integer spaceId, Integer partyId);

	public List<User> getUsersByRoleAndPartyId(Integer spaceId, Integer roleType, Integer partyId);

	public List<User> getUsersByProjectIds(Integer spaceId, List<Integer> projectIds);

	public void updateLoginTime(User user);

	public int getUserCount(Integer spaceId);

	public List<ProjectMail> getProjectMail(User user);

	public void updateProjectMail(User user, List<ProjectMail> projectMails);

	public void create(Space space, List<User> users, User owner);

	public UserProfile getUserProfile(Space space, String userId);

	public void updateWithProfile(User user, UserProfile profile);

	public List<UserActivity> getUserActivities(User user, Date priorTo, int num, User viewer);

	public List<User> getRelatedUsers(User user, int limit);

	public List<User> getRelatedUsersForSearch(User user, int limit);

	/**
	 * The push methods record a recent project, issue or page for a user.
	 * pushUserRecentIssueByAddComment takes only the Comment, so it gets everything it needs from
	 * that comment.
	 */
	public void pushUserRecentProject(User user, Integer projectId);

	public void pushUserRecentIssue(User user, Integer issueId);

	public void pushUserRecentIssueByAddComment(Comment comment);

	public UserRecentIssue getUserRecentIssue(User user, Integer projectId, Integer issueId);

	public void pushUserRecentPage(User user, Integer pageId);

	public List<UserRecentIssue> findUserRecentIssues(User user);

	public List<UserRecentPage> findUserRecentPages(User user);

	/**
	 * getUserSshKey returns one key and findUserSshKey returns a list; updateUserSshKey returns a
	 * UserSshKey, and deleteUserSshKey returns an int.
	 */
	public UserSshKey getUserSshKey(User user);

	public UserSshKey updateUserSshKey(User user, UserSshKey userSshKey);

	public List<UserSshKey> findUserSshKey(User user);

	public int deleteUserSshKey(UserSshKey userSshKey);

	public List<User> getUsers(List<Integer> userIds);

	public Integer[] getProjectIds(Integer userId);

	public ActiveDirectorySearchResult searchActiveDirectoryUsers(Space space, ActiveDirectorySearchCondition condition);

	/**
	 * createAdUsers returns an int and takes a role type, a party and a project list along with
	 * the users and the owner.
	 */
	public int createAdUsers(Space space, List<User> users, User owner, int roleType, Party paramParty, List<Project> paramProjects);

	/**
	 * Each condition search pairs a list method with a count method over the same condition type.
	 */
	public List<User> getUsersByCondition(FindUserCondition condition);

	public int countUsersByCondition(FindUserCondition condition);

	public List<PartyUser> getPartyUsersByCondition(FindPartyUserCondition condition);

	public int countPartyUsersByCondition(FindPartyUserCondition condition);

	public List<SimpleUserDto> getSimpleAvailableUsers(Integer spaceId);

	public void updateWithProjects(User user, Integer[] projectIds);

	public User findByMailAddress(Integer spaceId, String mailAddress);

	public void updateFromOriginalDataBySpaceId(Integer spaceId);

	public List<ApiKey> findApiKeysByUserId(Integer userId);

	/**
	 * API keys are listed and generated by user id with a memo, and deleted by key string together
	 * with the user id.
	 */
	public ApiKey generateApiKey(Integer userId, String memo);

	public void deleteApiKey(String apiKey, Integer userId);

	public void updateMail(User user, Mail mail, List<ProjectMail> projectMails);

	public List<ProjectMail> getProjectMails(User user);

	public void updateProjectMailCommentOff(Integer userId);
}
