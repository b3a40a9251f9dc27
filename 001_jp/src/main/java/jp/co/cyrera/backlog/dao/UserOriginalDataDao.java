/*
 * Inserts, updates and looks up a UserOriginalData record. findByUserId binds its argument under
 * the name user_id.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.UserOriginalData;

public abstract interface UserOriginalDataDao
{
	public static final Class<?> BEAN = UserOriginalData.class;
	public static final String findByUserId_ARGS = "user_id";

	public abstract void insert(UserOriginalData userOriginalData);

	public abstract void update(UserOriginalData userOriginalData);

	public abstract UserOriginalData findByUserId(Integer userId);
}
