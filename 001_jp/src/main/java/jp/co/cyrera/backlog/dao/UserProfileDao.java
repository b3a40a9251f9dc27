/*
 * Keeps each user's profile row with bean-driven insert, update and delete. getByUserId binds its
 * argument under the name user_id.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.UserProfile;

public abstract interface UserProfileDao
{
	public static final Class<?> BEAN = UserProfile.class;

	public static final String getByUserId_ARGS = "user_id";

	public abstract void insert(UserProfile userProfile);

	public abstract void delete(UserProfile userProfile);

	public abstract void update(UserProfile userProfile);

	public abstract UserProfile getByUserId(Integer userId);
}
