/*
 * Wraps the standard XY label generator with a burndown model so that which points get labels
 * depends on today's position in the milestone.
 */
package jp.co.cyrera.backlog.service.burndown;

import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.data.xy.XYDataset;

public class BurndownXYItemLabelGenerator extends StandardXYItemLabelGenerator {

	private static final long serialVersionUID = 6532456572481842529L;
	private final BurndownChartModel burndownDto;

	public BurndownXYItemLabelGenerator(final BurndownChartModel burndownDto) {
		this.burndownDto = burndownDto;
	}

	// Labels only the first point and today's point
	@Override
	public String generateLabel(final XYDataset dataset, final int series, final int item) {
		// Item 0 matches the day-before-start bucket; getDayOfStartDate gives today's bucket index
		// when items follow the details order, and every other point gets an empty string.
		if (item == 0 || item == burndownDto.getDayOfStartDate()) {
			return super.generateLabel(dataset, series, item);
		} else {
			return "";
		}
	}

}
