/*
 * Caches rendered burndown chart images in the Ehcache region "burndown-chart-image" under a
 * colon-joined key of project id, milestone id, width, height and language. Put and get build that
 * key through getBurndownChartImageKey. The two clear methods remove entries by key prefix, so
 * they depend on the key starting with project id and then milestone id.
 */
package jp.co.cyrera.backlog.cache.impl;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.cache.CacheBurndownManager;
import jp.co.cyrera.backlog.service.burndown.BurndownImage;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class CacheBurndownManagerImpl implements CacheBurndownManager {

    /**
     * Comes from CacheManager.create, which returns Ehcache's shared singleton manager, so other
     * holders of that manager see the same caches.
     */
    private CacheManager cacheManager;

    public CacheBurndownManagerImpl() {
        this(null);
    }

    public CacheBurndownManagerImpl(final String configurationFileName) {
        if (configurationFileName != null) {
            cacheManager = CacheManager.create(configurationFileName);
        } else {
            cacheManager = CacheManager.create();
        }
        // addCache gives the region the manager's default cache settings when the configuration
        // lacks it; without it getCache would return null in every method below.
        if (cacheManager.getCache("burndown-chart-image") == null) {
            cacheManager.addCache("burndown-chart-image");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void cacheBurndownChartImage(final Integer projectId, final Integer milestoneId, final Point size, final String lang, final BurndownImage imageData) {
        Cache cache = cacheManager.getCache("burndown-chart-image");
        cache.put(new Element(getBurndownChartImageKey(projectId, milestoneId, size, lang), imageData));
    }

    @Override
    public BurndownImage getBurndownChartImage(final Integer projectId, final Integer milestoneId, final Point size, final String lang) {
        Cache cache = cacheManager.getCache("burndown-chart-image");
        // A miss, or an entry that has expired or been evicted, comes back as a null image.
        Element element = cache.get(getBurndownChartImageKey(projectId, milestoneId, size, lang));
        if (element == null) {
            return null;
        } else {
            return (BurndownImage) element.getObjectValue();
        }
    }

    @Override
    public void clearBurndownChartImage(final Integer projectId) {
        // The trailing colon keeps project 3 from clearing project 31's keys, since "31:..." does
        // not start with "3:".
        String keyPrefix = projectId.toString() + ":";
        clearCache(keyPrefix);
    }

    @Override
    public void clearBurndownChartImage(final Integer projectId, final Integer milestoneId) {
        // For example, prefix "3:7:" drops every size and language cached for milestone 7 of
        // project 3.
        String keyPrefix = projectId.toString() + ":" + milestoneId + ":";
        clearCache(keyPrefix);
    }

    /**
     * Matching keys are gathered first and removed after the scan, so the cache is not changed
     * while its key list is walked.
     */
    private void clearCache(final String keyPrefix) {
        Cache cache = cacheManager.getCache("burndown-chart-image");
        List keys = cache.getKeys();
        List<String> removeKeys = new ArrayList<String>();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            if (key.startsWith(keyPrefix)) {
                removeKeys.add(key);
            }
        }
        for (String key : removeKeys) {
            cache.remove(key);
        }
    }

    /**
     * Example: project 3, milestone 7, size 800x600 and lang "ja" give "3:7:800.0:600.0:ja",
     * because Point.getX and getY return doubles.
     */
    String getBurndownChartImageKey(final Integer projectId, final Integer milestoneId, final Point size, final String lang) {
        StringBuilder sb = new StringBuilder();
        sb.append(projectId);
        sb.append(":");
        sb.append(milestoneId);
        sb.append(":");
        sb.append(size.getX());
        sb.append(":");
        sb.append(size.getY());
        sb.append(":");
        sb.append(lang);
        return sb.toString();
    }

    public void shutdown() {
        cacheManager.shutdown();
    }
}
