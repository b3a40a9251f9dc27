package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.entity.User;

/**
 * One user may hold several keys. removeAutoLoginUserExceptId keeps only the key it is given.
 */
public interface AutoLoginService {

	/**
	 * キーからユーザ取得
	 *
	 * @param key
	 */
	public User getAutoLoginUser(final String key);

	/**
	 * ユーザ登録
	 *
	 * @param key
	 * @param user
	 */
	public void addAutoLoginUser(final String key, final User user);

	/**
	 * ユーザ削除
	 *
	 * @param user
	 */
	@Deprecated
	public void removeAutoLoginUser(final User user);

	/**
	 * キーでユーザ削除
	 *
	 * @param key
	 */
	public void removeAutoLoginUserById(final String key);

	/**
	 * 同じのユーザが所持しているキーを削除<br>
	 * 引数のキー以外を削除
	 *
	 * @param user
	 * @param key
	 */
	public void removeAutoLoginUserExceptId(final User user, final String key);

}
