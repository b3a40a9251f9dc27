/*
 * Keeps the latest session id and its expiry time for each user id in the Ehcache region
 * "expired-session", which is created on construction if it is missing.
 */
package jp.co.cyrera.backlog.cache.impl;

import jp.co.cyrera.backlog.cache.CacheExpiredSessionManager;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class CacheExpiredSessionManagerImpl implements CacheExpiredSessionManager {

    private CacheManager cacheManager;

    public CacheExpiredSessionManagerImpl() {
        this(null);
    }

    public CacheExpiredSessionManagerImpl(String configurationFileName) {
        cacheManager = CacheManager.create(configurationFileName);
        if (cacheManager.getCache("expired-session") == null) {
            cacheManager.addCache("expired-session");
        }
    }

    public void shutdown() {
        cacheManager.shutdown();
    }

    /**
     * The key is the user id alone, so a second put for the same user replaces the earlier session
     * entry.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void put(Integer userId, String sessionId, long expiredOn) {
        Cache cache = cacheManager.getCache("expired-session");
        Item item = new Item(sessionId, expiredOn);
        cache.put(new Element(userId, item));
    }

    /**
     * Returns null when nothing is stored for the user, or when the entry has expired or been
     * evicted.
     */
    @Override
    public Item get(Integer userId) {
        Cache cache = cacheManager.getCache("expired-session");
        Element element = cache.get(userId);
        return element == null ? null : (Item) element.getObjectValue();
    }
}
