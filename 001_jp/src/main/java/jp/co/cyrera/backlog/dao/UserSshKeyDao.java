/*
 * Manages users' SSH public keys. It offers bean-driven writes, lookups by key id, user or
 * fingerprint, and a bulk delete for one user.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.UserSshKey;

public abstract interface UserSshKeyDao
{
	public static final Class<?> BEAN = UserSshKey.class;

	public static final String getUserSshKey_ARGS = "id";
	public static final String getByUserId_ARGS = "userId";
	/**
	 * Returns only the lowest-id key even when a user has several; findByUserId returns them all.
	 */
	public static final String getByUserId_QUERY = "user_id=/*userId*/1 ORDER BY id LIMIT 1";
	public static final String getByFingerPrint_ARGS = "spaceId,fingerprint";
	/**
	 * Fingerprint lookups stay within one space, and the lowest id wins if a fingerprint repeats
	 * there.
	 */
	public static final String getByFingerPrint_QUERY = "space_id=/*spaceId*/1 AND fingerprint = /*fingerprint*/'' ORDER BY id LIMIT 1";
	public static final String findByUserId_ARGS = "userId";
	public static final String findByUserId_QUERY = "user_id=/*userId*/1 ORDER BY created, id";
	public static final String deleteByUserId_ARGS = "userId";
	/**
	 * A null SQL_FILE means the delete SQL comes from S2Dao's default file for this method. The
	 * int result is the number of affected rows.
	 */
	public static final String deleteByUserId_SQL_FILE = null;

	public abstract void insert(UserSshKey userSshKey);

	/**
	 * Returns the number of rows removed, so 0 means no row matched the bean.
	 */
	public abstract int delete(UserSshKey userSshKey);

	public abstract void update(UserSshKey userSshKey);

	public abstract UserSshKey getUserSshKey(int id);

	public abstract UserSshKey getByUserId(int userId);

	public abstract UserSshKey getByFingerPrint(int spaceId, String fingerprint);

	public abstract List<UserSshKey> findByUserId(int userId);

	public abstract int deleteByUserId(int userId);
}
