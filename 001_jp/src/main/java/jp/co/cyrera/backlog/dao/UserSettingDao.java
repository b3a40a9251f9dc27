/*
 * Writes user settings through bean-driven insert, update and delete only; no finder is declared.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.UserSetting;

public abstract interface UserSettingDao
{
	public static final Class<?> BEAN = UserSetting.class;

	public abstract void insert(UserSetting userSetting);

	public abstract void delete(UserSetting userSetting);

	public abstract void update(UserSetting userSetting);
}
