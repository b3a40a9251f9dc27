/*
 * Contract for remembering that an icon URL was recorded as existing. getExist reports whether
 * cacheExist was called for it.
 */
package jp.co.cyrera.backlog.cache;

/**
 * アイコンファイルの存在のみ確認する
 * 存在するかどうかをチェックするためのキャッシュ
 * 
 */
public interface CacheIconManager {

	public static final String CACHE_ICON_EXISTS_LIST = "icon-exists";
	
	public boolean getExist(String url);
	
	public void cacheExist(String url);
}
