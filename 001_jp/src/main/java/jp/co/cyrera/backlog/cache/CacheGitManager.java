/*
 * Contract for caching Git path listings. cacheList stores a result under context, path and
 * revision, and list reads it back with the same three arguments.
 */
package jp.co.cyrera.backlog.cache;

import backlog.git.Path;
import backlog.git.rpc.Context;

import java.util.List;

/**
 * Git結果をキャッシュする
 * 
 */
public interface CacheGitManager {

	String CACHE_GIT_LIST = "git-list";
	
	public List<Path> list(Context context, String path, String rev);
	
	public void cacheList(Context context, String path, String rev, List<Path> paths);
	
}
