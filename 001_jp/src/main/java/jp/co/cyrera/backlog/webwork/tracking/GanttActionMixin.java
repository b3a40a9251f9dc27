/*
 * Records in the action's session what a user saw on a project Gantt chart: the status filter,
 * span, grouping and the number of issues shown. storeViewedGanttToSession turns the view
 * condition into display text through the action's tracking text lookup and counts issues with
 * getNumberOfIssues. It stores the result as a ViewedGanttTracking under a fixed session key, and
 * that object later serializes itself through toJson.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import java.io.Serializable;
import java.util.List;

import jp.co.cyrera.backlog.dto.GanttGroup;
import jp.co.cyrera.backlog.dto.gantt.ViewProjectGanttCondition;
import jp.co.cyrera.backlog.util.json.TrackingConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

public interface GanttActionMixin extends TrackingConstants {
	public default void storeViewedGanttToSession(TrackingActionMixin action, ViewProjectGanttCondition condition, List<GanttGroup> ganttGroups) {
		TrackingConverter trackingConverter = action.getTrackingConverter();

		ViewedGanttTracking viewedGanttTracking = new ViewedGanttTracking();
		viewedGanttTracking.setStatuses(trackingConverter.getStatusConditions(condition));
		// Span text comes from the ptn.spanFormat2 message, with the span's string form as its
		// argument.
		viewedGanttTracking.setSpan(action.getTrackingText("ptn.spanFormat2", condition.getSpan().toString()));
		// Grouping maps to a label key by number; for example, grouping 2 looks up
		// lbl.gantt.grouping.2.
		viewedGanttTracking.setGrouping(action.getTrackingText(String.format("lbl.gantt.grouping.%d", condition.getGrouping())));
		viewedGanttTracking.setNumberOfIssues(getNumberOfIssues(ganttGroups));
		action.storeValueToSession("ViewedGanttTracking", viewedGanttTracking);
	}

	/**
	 * Sums item counts across groups, so groups of 3 and 4 items give 7 and an empty list gives 0;
	 * the list itself must not be null.
	 */
	public default Integer getNumberOfIssues(List<GanttGroup> ganttGroups) {
		return ganttGroups.stream().mapToInt(g -> g.getGanttItems().size()).sum();
	}

	public class ViewedGanttTracking extends TrackingModel implements Serializable {
		private static final long serialVersionUID = 5742850406486478815L;

		private List<String> statuses;
		private String span;
		private String grouping;
		private Integer numberOfIssues;

		public List<String> getStatuses() {
			return statuses;
		}
		public void setStatuses(List<String> statuses) {
			this.statuses = statuses;
		}
		public String getSpan() {
			return span;
		}
		public void setSpan(String span) {
			this.span = span;
		}
		public String getGrouping() {
			return grouping;
		}
		public void setGrouping(String grouping) {
			this.grouping = grouping;
		}
		public Integer getNumberOfIssues() {
			return numberOfIssues;
		}
		public void setNumberOfIssues(Integer numberOfIssues) {
			this.numberOfIssues = numberOfIssues;
		}

		@Override
		public Json toJson() {
			// Status is written last as an array, while span, grouping and issue count are plain
			// values.
			JsonArray<String> statuses = toJsonArray(getStatuses());
			return JsonBuilder.json(
					JsonBuilder.property("Span", getSpan()),
					JsonBuilder.property("Grouping", getGrouping()),
					JsonBuilder.property("Number Of Issues", getNumberOfIssues()),
					JsonBuilder.property("Status", statuses)
					);
		}
	};
}
