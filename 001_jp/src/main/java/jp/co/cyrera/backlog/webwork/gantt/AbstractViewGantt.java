/*
 * Base for gantt chart actions. It holds the injected services and answers view questions about
 * the condition object that each subclass supplies through getGanttCondition(): whether grouping
 * is on and which statuses are selected. makeConditionString() builds a readable summary by
 * calling addBuf() once per condition with an anonymous ConditionStringAppender that writes the
 * value into the shared builder. The holidays list is exposed through a getter, and
 * getHolidaysByCurrentLang() fetches holidays only for Japanese.
 */
package jp.co.cyrera.backlog.webwork.gantt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.gantt.AbstractGanttCondition;
import jp.co.cyrera.backlog.entity.Holiday;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.ConditionStringAppender;
import jp.co.cyrera.backlog.service.GanttService;
import jp.co.cyrera.backlog.service.HolidayService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;

/**
 * ガントチャートに係る抽象アクションクラス
 */
public abstract class AbstractViewGantt 
		extends BaseAction
		implements Serializable
{
	/** シリアルバージョン */
	private static final long		serialVersionUID	= -8357255779497787748L;
	/** ガントチャートサービスインターフェース */
	protected GanttService ganttService;
	/** マイルストーンサービスインターフェース */
	protected MilestoneService milestoneService;
	/** チケットサービスインターフェース */
	protected IssueService issueService;
	/** ステータスサービスインターフェース */
	protected StatusService statusService;
	/** 休日サービスインターフェース */
	protected HolidayService		holidayService;
	/** 休日のリスト */
	protected List<Holiday> holidays;
	
	
	/**
	 * ガントチャート取得条件を取得します。
	 * @return ガントチャート取得条件
	 */
	abstract AbstractGanttCondition getGanttCondition();
	
	// ---------------------------------------------------------------- [injection]
	
	/** ガントチャートサービスインターフェースをセットします。*/
	public void setGanttService(GanttService ganttService) {
		this.ganttService = ganttService;
	}
	
	/** マイルストーンサービスインターフェースをセットします。 */
	public void setMilestoneService(MilestoneService milestoneService) {
		this.milestoneService = milestoneService;
	}

	/** IssueServiceをセットします。 */
	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	/** ステータスサービスインターフェースをセットします。 */
	public void setStatusService(StatusService statusService) {
		this.statusService = statusService;
	}

	/** 休日サービスインターフェースをセットします。 */
	public void setHolidayService(HolidayService holidayService) {
		this.holidayService = holidayService;
	}
	
	// ---------------------------------------------------------------- [field accessers]
	
	/**
	 * グルーピングの表示フラグを取得します。
	 * @return 表示する場合はtrue、そうでない場合はfalse
	 */
	public final boolean isViewGrouping() {
		Integer grouping = getGanttCondition().getGrouping();
		// A null grouping and a grouping of 0 both mean no grouping.
		return grouping != null && grouping != 0;
	}

	/**
	 * 選択したステータスが空か判定します。
	 * @return 選択したステータスが空の場合、true
	 */
	public final boolean emptyStatusId() {
		Integer[] statusId = getGanttCondition().getStatusId();
		return statusId == null || statusId.length == 0;
	}
	
	/**
	 * 選択したステータスが指定したステータスのみかどうかを判定します。
	 * @param statusId 指定するステータス
	 * @return 選択したステータスが指定したステータスのみの場合はtrue
	 */
	public final boolean containOnlyStatusId(Integer statusId) {
		Integer[] statusIds = getGanttCondition().getStatusId();
		// True only when exactly one status is selected and it equals the argument, e.g. {1} with
		// 1 gives true, while {1,2} with 1 gives false.
		if(statusIds == null || statusIds.length != 1) {
			return false;
		}
		if(statusIds[0].equals(statusId) == false) {
			return false;
		}
		return true;
	}
	
	/**
	 * "未完了"のステータスが選択されているか判定します。
	 * @return 未完了が選択されている場合はtrue
	 */
	public final boolean notClosedStatusSelected() {
		Integer[] statusIds = getGanttCondition().getStatusId();
		if(statusIds == null) {
			return false;
		}
		Status[] notClosedStatuses = statusService.getNotClosedStatus(null);
		// Treats the selection as matching when it has the same length and contains every
		// not-closed id, e.g. not-closed {1,2,3} matches {3,1,2} but not {1,2} or {1,1,2}.
		if(statusIds.length != notClosedStatuses.length) {
			return false;
		}
		List<Integer> statusIdList = Arrays.asList(statusIds);
		for(int i = 0, n = notClosedStatuses.length; i < n; i++) {
			if(!statusIdList.contains(notClosedStatuses[i].getId())) {
				return false;
			}
		}
		return true;
	}
	
	/** 休日のリストを取得します。*/
	public List<Holiday> getHolidays() {
		return holidays;
	}
	
	/**
	 * カレントロケールに紐づく休日のリストを返します。
	 * 日本語の場合以外は空のリストとなります。
	 * @return カレントロケールに紐づく休日のリスト
	 */
	protected List<Holiday> getHolidaysByCurrentLang(Date startDate, Date endDate) {
		// Only the "ja" language gets holidays; every other language receives a new empty list.
		if("ja".equals(getCurrentLang())) {
			return holidayService.getJapaneseHolidays(startDate, endDate);
		}
		return new ArrayList<Holiday>();
	}
	
	// ---------------------------------------------------------------- [util methods]
	
	/**
	 * 条件のテキストを生成します。
	 */
	protected final String makeConditionString() {
		// Conditions are appended in a fixed order (start date, span, grouping, status) as
		// "label=value" pairs joined by ", ", and a null condition is skipped entirely.
		final StringBuilder buf = new StringBuilder();
		final AbstractGanttCondition condition = getGanttCondition();
		addBuf(buf, getText("lbl.gantt.startDate"), condition.getStartDate() != null, new ConditionStringAppender() {
			@Override
			public void append() {
				LocaleContext locale = LocaleUtil.getCurrentLocaleContext();
				DateFormatUtil dateFormatUtil = new DateFormatUtil(new DateTool(), locale);
				buf.append(dateFormatUtil.formatNoShift(getText("ptn.dateFormat"), condition.getStartDate()));
			}
		});
		addBuf(buf, getText("lbl.gantt.span"), condition.getSpan() != null, new ConditionStringAppender() {
			@Override
			public void append() {
				// A span of exactly 1 uses the singular pattern "ptn.spanFormat1", and any other
				// value uses "ptn.spanFormat2".
				String format = condition.getSpan() == 1 ? "ptn.spanFormat1" : "ptn.spanFormat2";
				buf.append(getText(format, condition.getSpan().toString()));
			}
		});
		addBuf(buf, getText("lbl.gantt.grouping"), condition.getGrouping() != null, new ConditionStringAppender() {
			@Override
			public void append() {
				// The message key is built from the grouping number, e.g. grouping 2 looks up
				// "lbl.gantt.grouping.2".
				buf.append(getText("lbl.gantt.grouping." + condition.getGrouping()));
			}
		});
		addBuf(buf, getText("lbl.status"), condition.getStatusId() != null && condition.getStatusId().length > 0, new ConditionStringAppender() {
			@Override
			public void append() {
				Integer[] statusId = condition.getStatusId();
				for(int i = 0, n = statusId.length; i < n; i++) {
					if(i > 0) {
						buf.append(getConditionSeparator());
					}
					// Each status name is looked up by its id, e.g. id 3 uses "lbl.status.3".
					buf.append(getText("lbl.status." + statusId[i]));
				}
			}
		});
		return buf.toString();
	}
	
	/**
	 * StringBuilderにテキストを追加します。
	 * @param buf バッファ
	 * @param label ラベルテキスト
	 * @param flg 追加するかどうかのフラグ
	 * @param appender フラグがtrueの場合に追加するテキストを生成するコールバック
	 */
	protected final void addBuf(StringBuilder buf, String label, boolean flg, ConditionStringAppender appender) {
		if(flg) {
			// The ", " goes only between entries, so the first entry has no leading separator.
			if(buf.length() != 0) {
				buf.append(", ");
			}
			// The label and "=" are written before the callback runs, so when append() throws, the
			// exception is swallowed and the entry is left with no value or only part of one.
			buf.append(label);
			buf.append("=");
			try {
				appender.append();
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * 各条件を区切る文字を取得します。
	 * @return 各条件を区切る文字
	 */
	protected final String getConditionSeparator() {
		String separator = getText("lbl.gantt.condition.separator");
		// Falls back to a single space when the message text is null or empty.
		if(separator == null || StringUtils.isEmpty(separator)) {
			separator = " ";
		}
		return separator;
	}
}
