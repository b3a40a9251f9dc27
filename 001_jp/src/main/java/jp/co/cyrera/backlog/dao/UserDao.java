/*
 * Holds the user table's S2Dao mappings. Inserts, updates and deletes are built from the User
 * bean. Lookups are narrowed by QUERY tails, joins use full SQL constants, and some methods rely
 * on S2Dao's SQL file lookup. Many lookups scope by space_id and keep only rows with disabled = 0,
 * but several do not. Choose a method by its filter, not by its name alone.
 */
package jp.co.cyrera.backlog.dao;

import java.sql.Timestamp;
import java.util.List;

import jp.co.cyrera.backlog.dto.FindUserCondition;
import jp.co.cyrera.backlog.entity.User;

public abstract interface UserDao
{
	public static final Class<?> BEAN = User.class;

	public static final String getUser_ARGS = "spaceId, id";
	/**
	 * Matches space and id with no disabled filter, so disabled users are returned too.
	 */
	public static final String getUser_QUERY = "space_id=/*spaceId*/ AND id=/*id*/";
	public static final String getUserByUserId_ARGS = "id";
	/**
	 * Filters on id alone; unlike getUser, there is no space check.
	 */
	public static final String getUserByUserId_QUERY = "id=/*id*/";
	public static final String findByUserId_ARGS = "space_id,user_id";
	/**
	 * Only rows with disabled = 0 match, so a disabled account with this user_id gives no result.
	 */
	public static final String findByUserId_QUERY = "space_id=/*space_id*/1 AND users.user_id=/*user_id*/'sampleuser' AND disabled = 0";
	public static final String getUsers_ARGS = "space_id";
	/**
	 * Keeps disabled users. getAvailableUsers is the same list without them.
	 */
	public static final String getUsers_QUERY = "space_id=/*space_id*/1 ORDER BY NAME";
	public static final String getAvailableUsers_ARGS = "space_id";
	public static final String getAvailableUsers_QUERY = "space_id=/*space_id*/1 AND disabled = 0 ORDER BY name";
	public static final String findByMailAddress_ARGS = "space_id,MAIL_ADDRESS";
	/**
	 * Needs an exact mail address match in the space and skips disabled users.
	 */
	public static final String findByMailAddress_QUERY = "space_id=/*space_id*/1 AND MAIL_ADDRESS=/*MAIL_ADDRESS*/'sampleuser@mail.example' AND disabled = 0";
	public static final String findByPartyId_ARGS = "spaceId, partyId";
	public static final String findByRoleAndPartyId_ARGS = "spaceId, roleType, partyId";
	public static final String findByProjectIds_ARGS = "spaceId, projectIds";
	public static final String updateLastLoginTime_ARGS = "id,lastLoginTime";
	public static final String countBySpaceId_ARGS = "spaceId";
	public static final String getIssueAssignerUsers_ARGS = "projectId";
	public static final String getIssueCreatedUsers_ARGS = "projectId";
	public static final String getAllIssueAssignerUserIds_ARGS = "spaceId,projectIds";
	public static final String getAllIssueCreatedUserIds_ARGS = "spaceId,projectIds";
	/**
	 * findByIds takes an array while getUsersByUserIds takes a List, and each binds under its own
	 * ARGS name.
	 */
	public static final String findByIds_ARGS = "userIds";
	public static final String getSharedFileUpdatedUsers_ARGS = "projectId";
	public static final String getProjectUsersAndDefaultUsers_ARGS = "projectId, userId";
	/**
	 * Builds the user set from three sources merged by UNION, which also drops duplicates: the ids
	 * passed in userId, direct project_user members, and members of parties linked through
	 * project_party. A user who is both a direct member and in a linked party appears once. The
	 * result is sorted by name and is not filtered on disabled.
	 */
	public static final String getProjectUsersAndDefaultUsers_SQL = "SELECT users.* FROM users INNER JOIN (   SELECT id AS user_id FROM users WHERE users.id IN /*userId*/(1,2)   UNION  SELECT project_user.user_id AS user_id FROM project_user WHERE project_user.project_id=/*projectId*/2315   UNION  SELECT party_user.user_id AS user_id FROM party_user INNER JOIN project_party ON project_party.party_id = party_user.party_id WHERE project_party.project_id=/*projectId*/2315 ) AS used_users ON users.id = used_users.user_id ORDER BY users.name";

	public static final String getMaxDisabled_ARGS = "spaceId, userId";
	/**
	 * Several rows in one space may share a user_id. max(disabled) returns the largest flag among
	 * them, so 0 means no matching row has a positive disabled value.
	 */
	public static final String getMaxDisabled_SQL = "select max(disabled) from users where space_id=/*spaceId*/11 and user_id=/*userId*/'sampleuser'";
	public static final String findByPrivateKey_ARGS = "spaceId, privateKey";
	/**
	 * Matches only enabled users whose setting turns the private address on and also holds the
	 * given key.
	 */
	public static final String findByPrivateKey_SQL = "select users.* from users inner join user_setting on user_setting.user_id=users.id where users.space_id=/*spaceId*/ and users.disabled=0 and user_setting.use_private_address=1 and user_setting.private_address_key=/*privateKey*/";
	public static final String getRelatedUsers_ARGS = "spaceId,userId,projectIds,limit";
	public static final String getRelatedUsersForSearch_ARGS = "spaceId,userId,projectIds,limit";
	public static final String findLatestAuthors_ARGS = "repositoryId,revisions,userIds";
	/**
	 * A null SQL_FILE tells S2Dao to load this method's SQL from its default file for the DAO and
	 * method.
	 */
	public static final String findLatestAuthors_SQL_FILE = null;
	public static final String getUsersByUserIds_ARGS = "ids";
	public static final String getAdAuthUsers_ARGS = "space_id,domain";
	/**
	 * domain is bound as a LIKE pattern exactly as given, so the caller must supply any %
	 * wildcard. Only enabled users with auth_type 1 match.
	 */
	public static final String getAdAuthUsers_QUERY = "space_id=/*space_id*/1 and auth_type=1 and users.auth_value like /*domain*/'%@directory.example' and disabled=0";
	public static final String updateFromOriginalDataBySpaceId_ARGS = "spaceId";
	public static final String findByUserIdOrMailAddress_ARGS = "space_id,user_id,mail_address";
	/**
	 * The OR can return two different users, one matching the user id and one the mail address.
	 * Ordering by id fixes which comes first.
	 */
	public static final String findByUserIdOrMailAddress_QUERY = "users.space_id=/*space_id*/1 AND (users.user_id=/*user_id*/'sampleuser' OR users.mail_address=/*mail_address*/'sampleuser@mail.example') AND users.disabled = 0 ORDER BY id";
	public static final String getMyReportUsers_ARGS = "spaceId";
	/**
	 * findByCondition and countUsersByCondition take the same FindUserCondition, so a list and its
	 * total count share one filter.
	 */
	public static final String findByCondition_ARGS = "condition";
	public static final String countUsersByCondition_ARGS = "condition";

	public abstract void insert(User user);

	public abstract void delete(User user);

	public abstract void update(User user);

	public abstract User getUser(Integer spaceId, Integer id);

	public abstract User getUserByUserId(Integer id);

	public abstract User findByUserId(Integer spaceId, String userId);

	public abstract List<User> getUsers(Integer spaceId);

	public abstract List<User> getAvailableUsers(Integer spaceId);

	public abstract User findByMailAddress(Integer spaceId, String mailAddress);

	public abstract List<User> findByPartyId(Integer spaceId, Integer partyId);

	public abstract List<User> findByRoleAndPartyId(Integer spaceId, Integer roleType, Integer partyId);

	public abstract List<User> findByProjectIds(Integer spaceId, List<Integer> projectIds);

	/**
	 * Writes only the login time for one id, instead of the whole bean as update does.
	 */
	public abstract void updateLastLoginTime(Integer id, Timestamp lastLoginTime);

	public abstract int countBySpaceId(Integer spaceId);

	/**
	 * This is a varargs parameter, so its ARGS entry projectId names the whole array.
	 */
	public abstract List<User> getIssueAssignerUsers(Integer... projectId);

	public abstract List<User> getIssueCreatedUsers(Integer... projectId);

	public abstract List<User> getAllIssueAssignerUserIds(Integer spaceId, Integer[] projectIds);

	public abstract List<User> getAllIssueCreatedUserIds(Integer spaceId, Integer[] projectIds);

	public abstract List<User> findByIds(Integer[] userIds);

	public abstract List<User> getSharedFileUpdatedUsers(Integer projectId);

	/**
	 * userId holds extra users who are always included, whether or not they are members of the
	 * project.
	 */
	public abstract List<User> getProjectUsersAndDefaultUsers(Integer projectId, Integer[] userId);

	public abstract int getMaxDisabled(Integer spaceId, String userId);

	public abstract User findByPrivateKey(Integer spaceId, String privateKey);

	public abstract List<User> getRelatedUsers(Integer spaceId, Integer userId, Integer[] projectIds, Integer limit);

	public abstract List<User> getRelatedUsersForSearch(Integer spaceId, Integer userId, Integer[] projectIds, Integer limit);

	public abstract List<User> findLatestAuthors(Integer repositoryId, List<String> revisions, List<Integer> userIds);

	public abstract List<User> getUsersByUserIds(List<Integer> ids);

	public abstract List<User> getAdAuthUsers(Integer spaceId, String domain);

	public abstract void updateFromOriginalDataBySpaceId(Integer spaceId);

	public abstract List<User> findByUserIdOrMailAddress(Integer spaceId, String userId, String mailAddress);

	public abstract List<User> getMyReportUsers(Integer spaceId);

	public abstract List<User> findByCondition(FindUserCondition condition);

	public abstract int countUsersByCondition(FindUserCondition condition);
}
