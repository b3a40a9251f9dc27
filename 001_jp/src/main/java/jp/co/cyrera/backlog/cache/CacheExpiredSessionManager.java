/*
 * Contract for remembering, per user ID, the ID and expiry value of an expired session. get
 * returns the stored pair as an Item.
 */
package jp.co.cyrera.backlog.cache;

/**
 * 期限切れセッションを保持
 * 
 */
public interface CacheExpiredSessionManager {

	public static String CACHE_NAME = "expired-session";
	
	/**
	 * A plain holder with public, mutable fields and no validation.
	 */
	public static class Item {
		public String sessionId;
		public long expiredOn;
		
		public Item(String sessionId, long expiredOn) {
			this.sessionId = sessionId;
			this.expiredOn = expiredOn;
		}
	}
	
	/**
	 * Cacheキーは userId を使用する
	 */
	public void put(Integer userId, String sessionId, long expiredOn);
	
	public Item get(Integer userId);
	
}
