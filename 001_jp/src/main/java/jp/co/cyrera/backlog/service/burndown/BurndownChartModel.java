/*
 * Turns a milestone and its issues into one bucket per day, from the day before the start date
 * through the last date, and derives the chart's totals and highlights from them. The constructor
 * builds the buckets and clamps today to the end of the last day. total must then be called once
 * with the issues, and each bucket tallies every issue into remaining, expected and completed
 * hours. getBurnDays, getActiveDays, getTickValue, isNotEmpty and getHeafDay read those tallies,
 * so before total they see zero totals.
 */
package jp.co.cyrera.backlog.service.burndown;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.util.DateUtil;

import org.apache.commons.lang.builder.ToStringBuilder;

public class BurndownChartModel {
	
	/**
	 * Maximum number of days getActiveDays returns.
	 */
	private int ACTIVE_DAYS_LIMIT = 1;
	/**
	 * Candidate tick steps for the hours axis, ascending; getTickValue picks the first whose
	 * eleven multiples cover the starting total.
	 */
	static private int[] TICK_VALUES = new int[]{1, 5, 10, 20, 50, 100,200, 500, 1000, 2000, 5000, 10000};
	
	private final Version version;
	private final Date startDate;  //// マイルストーンの開始日 ////  
	private final Date lastDate;
	private final Date today;
	private final LocaleContext locale;
	/**
	 * Count of daily buckets; e.g. if daysBetween returns 3, days is 5 and the buckets begin on
	 * start−1 through start+3, the last one being the last date.
	 */
	private final int days;
	private final List<BurndownChartModelDetail> details = new ArrayList<BurndownChartModelDetail>();


	public BurndownChartModel(final Version version, final Integer closedStepId, final LocaleContext locale, final Date today) {
		this.version = version;
		this.startDate = locale.unShiftTimeZone(version.getStartDate());
		this.lastDate = locale.unShiftTimeZone(version.getReferenceDate());
		this.locale = locale;
		// ★ 日数　＝　開始日から終了日まで + 2 ★ ////
		this.days = DateUtil.daysBetween(startDate, lastDate) + 2;
		
		// ★メモ★
		// マイルストーン最終日が今日の時間帯よりも過ぎた場合、マイルストーン最終日のミリ秒（今日の時間帯のミリ秒）を代入。
		if (getMilestoneLastTime() < today.getTime()) {
			// Clamping keeps today inside the final bucket once the milestone is over; a today
			// before the first bucket is left as it is.
			this.today = new Date(getMilestoneLastTime());
		} else {
			this.today = today;
		}

		// ★ 日数分回数ループする。  ////
		for (int i = 0; i < days; i++) {
			//// ★ マイルストーン開始日 + i - 1日 ＝ この区間の開始日（初回は開始日の前日） //// 
			final Date detailStartDate = DateUtil.addDate(this.startDate, i - 1);
			
			//// ★ マイルストーン開始日 + i日 － 1ms ＝ この区間の終了時刻 ////
			final Date detailEndDate = new Date(DateUtil.addDate(this.startDate, i).getTime() - 1);
			
			//// ★ コンストラクタを呼び出す ★ ////
			final BurndownChartModelDetail detail = new BurndownChartModelDetail(detailStartDate, detailEndDate, locale, closedStepId);
			
			
			//// ★ リストに格納 ★ ////
			this.details.add(detail);

		}

	}

	private long getMilestoneLastTime(){
		// Last millisecond of the last date, which is also the end of the final bucket.
		return DateUtil.addDate(lastDate, 1).getTime() - 1;
	}
	
	public Date getStartDate() {
		return startDate;
	}

	public Date getLastDate() {
		return lastDate;
	}

	public Date getToday() {
		return this.today;
	}

	public List<BurndownChartModelDetail> getDetails() {
		return details;
	}

	/**
	 * Each call adds to the running sums, so a second call doubles every bucket; every bucket sees
	 * every issue.
	 */
	public void total(final List<BurndownIssue> burndowns) {
		
		// details　＝　途中計算結果が格納。
		for (final BurndownChartModelDetail detail : details) {
			for (final BurndownIssue burndown : burndowns) {
				detail.countup(burndown);
			}
		}
	}

	public List<BurndownChartModelDetail> getBurnDays() {
		final List<BurndownChartModelDetail> burnDays = new ArrayList<BurndownChartModelDetail>();

		// Three times the average daily share of the starting total; e.g. 100 hours over 10 days
		// gives 30.
		final float limit = (this.getFirstValue() / getDays()) * 3.0f;

		// groupFirst becomes true only after a bucket that does not qualify, so only the first
		// bucket of each qualifying run is kept, and a run starting at the very first bucket is
		// never reported.
		boolean groupFirst = false;
		for (final BurndownChartModelDetail detail : details) {
			// A bucket qualifies when it began before today and remaining hours exceed expected
			// hours by more than the threshold.
			if (getToday().after(detail.getBeginDate())
					&& (detail.getActualCountTotal() - detail.getExpectedCountTotal() > limit)) {
				// 未来Actualは除外
				if (groupFirst) {
					burnDays.add(detail);
				}
				groupFirst = false;
			} else {
				groupFirst = true;
			}
		}

		return burnDays;
	}

	/**
	 * アクティビティが多い日
	 *
	 * @return List<BurndownChartModelDetail>
	 */
	public List<BurndownChartModelDetail> getActiveDays() {
		final List<BurndownChartModelDetail> activeDays = new ArrayList<BurndownChartModelDetail>();

		// Fewer than 5 buckets or a starting total under 10 hours yields no active days.
		if (getDetails().size() < 5 || getFirstValue() < 10) {
			return activeDays;
		}

		// Twice the daily average; e.g. 100 hours over 10 days means a bucket must complete more
		// than 20 hours.
		final Float limit = (this.getFirstValue() / getDays()) * 2.0f;
		for (final BurndownChartModelDetail detail : details) {
			if (detail.getActualCount() > limit) {
				activeDays.add(detail);
			}
		}

		// The comparator orders by begin date, newest first, so the subList keeps the most recent
		// busy days.
		Collections.sort(activeDays, new BurndownDtoDetailActualCountComparator());

		return activeDays.size() <= ACTIVE_DAYS_LIMIT ? activeDays : activeDays.subList(0, ACTIVE_DAYS_LIMIT);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	public Version getVersion() {
		return version;
	}
	public int getDays() {
		return days;
	}
	/**
	 * Up to 5 days ticks daily; otherwise integer division, e.g. 12 days gives a tick every 2
	 * days.
	 */
	public int getTickDays() {
		if (days <= 5)
			return 1;

		return days / 5;
	}
	/**
	 * Index of today's bucket, since bucket 0 is the day before the start; if daysBetween returns
	 * 0 for the same day, a today on the start date gives 1.
	 */
	public int getDayOfStartDate() {
		return DateUtil.daysBetween(getStartDate(), getToday()) + 1;
	}
	public double getTickValue() {
		final double firstValue = getFirstValue();

		for (int i = 0; i < TICK_VALUES.length; i++) {
			final int n = TICK_VALUES[i];
			// E.g. a starting total of 120: 11, 55 and 110 are too small, 220 fits, so the step is
			// 20; totals above 110000 fall through to 10000.
			if (firstValue <= (n * 11)) {
				return n;
			}
		}

		return TICK_VALUES[TICK_VALUES.length - 1];
	}

	private float getFirstValue() {
		if (getDetails().size() == 0) {
			return 0.0f;
		} else {
			// The first bucket ends before the start date, so its expected total counts each issue
			// whose limit date is later or absent; it serves as the starting total.
			return getDetails().get(0).getExpectedCountTotal();
		}
	}

	public BurndownChartModelDetail getTodayDetail() {
		for (final BurndownChartModelDetail detail : details) {
			if (isTodayDetail(detail)) {
				return detail;
			}
		}

		// Reached when today is earlier than the first bucket's begin, since today is only clamped
		// at the upper end.
		return null;
	}

	public boolean isTodayDetail(final BurndownChartModelDetail detail) {
		return detail.contains(getToday());
	}

	public static class BurndownChartModelDetail {
		private final Date beginDate;
		private final Date endDate;
		private float actualCountTotal;
		private float expectedCountTotal;
		private float actualCount;
		/**
		 * Hours completed in this bucket per assigner, filled only by countActual.
		 */
		private Map<Integer, Float> countByAssignerIdMap = new HashMap<Integer, Float>();
		private final LocaleContext locale;
		private Integer closedStepId;

		//// ★ コンストラクタ　初期化処理 ★ ////
		private BurndownChartModelDetail(final Date beginDate, final Date endDate, final LocaleContext locale, final Integer closedStepId) {
			this.beginDate = beginDate;
			this.endDate = endDate;
			this.locale = locale;
			this.closedStepId = closedStepId;
		}

		public boolean contains(final Date targetDate) {
			// Both ends are inclusive; each bucket ends 1 ms before the next begins, so at most
			// one bucket contains a given instant.
			return getBeginDate().getTime() <= targetDate.getTime() && getEndDate().getTime() >= targetDate.getTime();
		}

		public Date getBeginDate() {
			return beginDate;
		}

		public Date getEndDate() {
			return endDate;
		}

		public float getActualCountTotal() {
			return actualCountTotal;
		}

		public float getExpectedCountTotal() {
			return expectedCountTotal;
		}

		public float getActualCount() {
			return actualCount;
		}

		public Map<Integer, Float> getCountByAssignerIdMap() {
			return countByAssignerIdMap;
		}

		//// ★ 集計用のメソッド ★ ////
		public void countup(final BurndownIssue issue) {
			countActual(issue);
			countExpected(issue);
		}

		//// ★ 予定見積もり作業時間をカウントアップ　★ ////
		private void countExpected(final BurndownIssue issue) {

			//// ★ 期限日あり かつ この区間の終了時刻が期限日以降なら集計しない ★ ////
			if (issue.getLimitDate() != null && endDate.getTime() >= locale.unShiftTimeZone(issue.getLimitDate()).getTime()) {
				// From the first bucket whose end reaches the limit date onward the issue no
				// longer counts, so the expected total drops as deadlines pass.
				return;
			}

			//// ★ その課題につく予定見積もり作業時間をカウントアップ ★ ////
			expectedCountTotal += issue.computeEstimatedHours();
		}

		//// ★ 　実際作業時間をカウントアップ　★ ////
		private void countActual(final BurndownIssue issue) {
			
			// An issue counts as remaining when its current step started after this bucket ended
			// or its step id is below closedStepId; otherwise it is treated as done by the end of
			// this bucket.
			if ((endDate.getTime() < issue.getCurrentStepStartDate().getTime())  //// ★ この区間の終了時刻よりも　その課題の現在のステップの開始日時が未来だったら ★ //// 
					|| closedStepId.compareTo(issue.getCurrentStepId()) > 0) {   //// ★ 完了IDとその課題の現在のステップIDの比較が０より大きかったら。 完了ＩＤが大きい ★ ////
				actualCountTotal += issue.computeEstimatedHours();
				return;
			}


			// A done issue is credited only to the bucket in which its current step began, since
			// earlier buckets counted it as remaining.
			if (beginDate.getTime() <= issue.getCurrentStepStartDate().getTime()) {
				actualCount += issue.computeEstimatedHours();
				if (issue.getAssignerId() != null) {
					Float countByAssignerId = countByAssignerIdMap.get(issue.getAssignerId());
					if (countByAssignerId == null) {
						// An assigner's first hours start from zero.
						countByAssignerId = 0.0f;
					}
					countByAssignerId += issue.computeEstimatedHours();
					countByAssignerIdMap.put(issue.getAssignerId(), countByAssignerId);
				}
			}
		}

		@Override
		public String toString() {
			return ToStringBuilder.reflectionToString(this);
		}
		
		public List<Integer> getActiveAssignerId() {
			// max starts at 0, so every assigner tied at the highest count is returned; an empty
			// map gives an empty list.
			float max = 0;
			for (final Integer assignerId : countByAssignerIdMap.keySet()) {
				final Float count = countByAssignerIdMap.get(assignerId);
				if (max < count) {
					max = count;
				}
			}

			final List<Integer> assignerIds = new ArrayList<Integer>();
			for (final Integer assignerId : countByAssignerIdMap.keySet()) {
				final Float count = countByAssignerIdMap.get(assignerId);
				if (count == max) {
					assignerIds.add(assignerId);
				}
			}

			return assignerIds;
		}
	}

	/**
	 * Despite its name, orders by begin date, newest first.
	 */
	private static class BurndownDtoDetailActualCountComparator implements Comparator<BurndownChartModelDetail> {
		@Override
		public int compare(final BurndownChartModelDetail o1, final BurndownChartModelDetail o2) {
			// 日付大きい順
			return o2.getBeginDate().compareTo(o1.getBeginDate());
		}
	}

	public boolean isNotEmpty(){
		if (getDetails().size() == 0) {
			return false;
		} else {
			// True only when the starting total is above zero; zero estimates or limit dates
			// before the start leave it false.
			return getDetails().get(0).getExpectedCountTotal() > 0;
		}
	}

	public Date getHeafDay() {

		if (!isNotEmpty()) {
			return null;
		}

		if (getDetails().size() == 1) {
			return getDetails().get(0).getBeginDate();
		}

		// Begin date of the middle bucket; e.g. 5 buckets give index 2 and 4 buckets also give
		// index 2.
		return getDetails().get(getDetails().size() / 2).getBeginDate();
	}

	public LocaleContext getLocale() {
		return locale;
	}

}
