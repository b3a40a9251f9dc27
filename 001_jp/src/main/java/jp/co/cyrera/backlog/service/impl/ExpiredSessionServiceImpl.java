package jp.co.cyrera.backlog.service.impl;

import jp.co.cyrera.backlog.cache.CacheExpiredSessionManager;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.ExpiredSessionService;

/**
 * After a password change or reset, every other session of the user that began before the change
 * ends. The mark is kept per user in CacheExpiredSessionManager (the session that made the change
 * and the time of the change); no table holds it, so it lasts as long as that cache.
 */
public class ExpiredSessionServiceImpl extends BaseService implements ExpiredSessionService {

	private CacheExpiredSessionManager cacheExpiredSessionManager;

	public void setCacheExpiredSessionManager(CacheExpiredSessionManager cacheExpiredSessionManager) {
		this.cacheExpiredSessionManager = cacheExpiredSessionManager;
	}

	/**
	 * @param userSessionKey the session that stays valid (the one making the change)
	 * @param expires sessions created before this time (ms) end
	 * @param reason the caller's auto-login id; not kept (it is a credential)
	 */
	@Override
	public void expire(User user, String userSessionKey, long expires, String reason) {
		cacheExpiredSessionManager.put(user.getId(), userSessionKey, expires);
	}

	@Override
	public boolean isExpired(Integer userId, String userSessionKey, long loginTime) {
		CacheExpiredSessionManager.Item item = cacheExpiredSessionManager.get(userId);
		return item != null && !item.sessionId.equals(userSessionKey) && loginTime < item.expiredOn;
	}
}
