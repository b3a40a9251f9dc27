package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.entity.User;

/**
 * セッションを無効にすると同時にキャッシュにも無効のマークを行う<br>
 * スペース単位で実行される
 *
 */
public interface ExpiredSessionService {

	/**
	 * DBに無効のマークをする<br>
	 * キャッシュサーバをつかっている場合、キャッシュにも保存する
	 * @param user
	 * @param userSessionKey
	 * @param expires
	 * @param reason
	 */
	void expire(User user, String userSessionKey, long expires, String reason);

	/**
	 * DBのデータからセッションの有効無効を判定する
	 * @param userId
	 * @param userSessionKey
	 * @param loginTime
	 */
	boolean isExpired(Integer userId, String userSessionKey, long loginTime);
}
