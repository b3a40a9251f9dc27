/*
 * Caches git directory listings in the Ehcache region "git-list", which is added on construction
 * if absent. list and cacheList both build their key with toListKey. A stored list is therefore
 * found only when the same context fields, path and revision are passed back.
 */
package jp.co.cyrera.backlog.cache.impl;

import backlog.git.Path;
import backlog.git.rpc.Context;

import java.util.List;

import jp.co.cyrera.backlog.cache.CacheGitManager;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class CacheGitManagerImpl implements CacheGitManager {

    private CacheManager cacheManager;

    public CacheGitManagerImpl() {
        this(null);
    }

    public CacheGitManagerImpl(String configurationFileName) {
        cacheManager = CacheManager.create(configurationFileName);
        if (cacheManager.getCache("git-list") == null)
            cacheManager.addCache("git-list");
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Path> list(Context ctx, String path, String rev) {
        // A null result means no listing is cached for this key.
        String key = toListKey(ctx, path, rev);
        Cache cache = cacheManager.getCache("git-list");
        Element element = cache.get(key);
        return element != null ? (List<Path>) element.getValue() : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void cacheList(Context ctx, String path, String rev, List<Path> list) {
        Cache cache = cacheManager.getCache("git-list");
        cache.put(new Element(toListKey(ctx, path, rev), list));
    }

    public void shutdown() {
        cacheManager.shutdown();
    }

    /**
     * Example: space "S", project "P", repo "r", path "src" and rev "abc" give
     * "list:S:P:r:src:abc". With a null path the path segment is skipped, giving "list:S:P:r:abc".
     */
    protected static String toListKey(Context ctx, String path, String rev) {
        StringBuilder buf = new StringBuilder();
        buf.append("list").append(":");
        buf.append(ctx.spaceKey).append(":");
        buf.append(ctx.projectKey).append(":");
        buf.append(ctx.repoName).append(":");
        if (path != null) buf.append(path).append(":");
        buf.append(rev);
        return buf.toString();
    }
}
