/*
 * Stores one icon row per user and fetches it by user id.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.UserIcon;

public abstract interface UserIconDao
{
	public static final Class<?> BEAN = UserIcon.class;

	public static final String get_ARGS = "user_id";
	/**
	 * The user_icon prefix qualifies the column, and the argument is bound where the comment sits.
	 */
	public static final String get_QUERY = "user_icon.user_id=/*user_id*/";

	public abstract void insert(UserIcon userIcon);

	public abstract void update(UserIcon userIcon);

	public abstract UserIcon get(Integer userId);
}
