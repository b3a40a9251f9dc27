/*
 * Declares the burndown operations: listing active milestones, building a chart model and
 * rendering the chart image at a given size and language.
 */
package jp.co.cyrera.backlog.service.burndown;

import java.awt.Point;
import java.util.List;

import jp.co.cyrera.backlog.entity.Version;

public interface BurndownService {
	/**
	 * Width 270 is below the plot's 500-pixel threshold, so text stays unscaled; the big size's
	 * 810 width gets 1.5x text.
	 */
	public static final Point CHART_SIZE_SMALL = new Point(270, 220);
	public static final Point CHART_SIZE_BIG = new Point(810 ,660);

	
	List<Version> getActiveMilestones(final Integer projectId);

	BurndownChartModel getBurndownChartModel(final Integer completedStepId, final Integer milestoneId);

	/**
	 * バーンダウンチャートの画像を取得します.
	 */
	BurndownImage getImageData(
			final Integer projectId,
			final Integer milestoneId,
			final Point size, 
			final String lang,
			boolean useNewUI);

}
