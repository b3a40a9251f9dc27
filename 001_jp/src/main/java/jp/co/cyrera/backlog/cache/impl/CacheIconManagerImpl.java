/*
 * Records which icon URLs are known to exist, using the URL as the key in the Ehcache region
 * "icon-exists".
 */
package jp.co.cyrera.backlog.cache.impl;

import jp.co.cyrera.backlog.cache.CacheIconManager;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class CacheIconManagerImpl implements CacheIconManager {

    private CacheManager cacheManager;

    public CacheIconManagerImpl() {
        this(null);
    }

    public CacheIconManagerImpl(String configurationFileName) {
        cacheManager = CacheManager.create(configurationFileName);
        if (cacheManager.getCache("icon-exists") == null) {
            cacheManager.addCache("icon-exists");
        }
    }

    public void shutdown() {
        cacheManager.shutdown();
    }

    /**
     * Only the presence of an entry matters. False means only that nothing is cached for the URL:
     * it was never recorded, or it was evicted or expired.
     */
    @Override
    public boolean getExist(String url) {
        Cache cache = cacheManager.getCache("icon-exists");
        Element element = cache.get(url);
        return element != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void cacheExist(String url) {
        Cache cache = cacheManager.getCache("icon-exists");
        cache.put(new Element(url, true));
    }
}
