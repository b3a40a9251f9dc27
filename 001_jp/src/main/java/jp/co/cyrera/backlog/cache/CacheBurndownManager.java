/*
 * Contract for caching burndown chart images, stored and read by project, milestone, size and
 * language under the cache name below. Entries can be cleared for a whole project or for a single
 * milestone of it.
 */
package jp.co.cyrera.backlog.cache;

import java.awt.Point;

import jp.co.cyrera.backlog.service.burndown.BurndownImage;

/**
 * バーンダウンチャートの画像を保持
 * 
 */
public interface CacheBurndownManager {
	
	public static final String CACHE_BURNDOWN_CHART_IMAGE_NAME = "burndown-chart-image";
	
	public void cacheBurndownChartImage(Integer projectId, Integer milestoneId, Point size, String lang, BurndownImage burndownImage);

	public BurndownImage getBurndownChartImage(Integer projectId, Integer milestoneId, Point size, String lang);
	
	public void clearBurndownChartImage(Integer projectId);
	
	public void clearBurndownChartImage(Integer projectId, Integer milestoneId);
}
