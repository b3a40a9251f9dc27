/*
 * Serves iCalendar feeds to the logged-in user: one of the issues assigned to them, filtered to
 * not-closed statuses, and one of a project's milestones within 180 days either side of today.
 * Each export action resolves a VTIMEZONE from the current locale context and builds a calendar
 * that holds it and a title. It then turns each issue or milestone into an all-day VEVENT,
 * skipping those with no usable date, and writes the result directly into the servlet response.
 * The services come in through setters and the project key through a request parameter, all before
 * an action runs.
 */
package jp.co.cyrera.backlog.webwork.ical;

import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dto.DateRange;
import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.TextList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.parameter.TzId;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Categories;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Priority;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Url;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.commons.lang.StringUtils;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * おまかせiCalendar出力
 */
public class ICalendar extends BaseAction {

	private static final long serialVersionUID = -1001477547687681367L;

	/** 課題サービス */
	private IssueService issueService;

	/** 状態サービス */
	private StatusService statusService;

	/** マイルストーンサービス */
	private MilestoneService milestoneService;

	/** プロジェクトキー */
	private String projectKey;

	/**
	 * {@link #issueService} のセッタ
	 * 
	 * @param issueService
	 *            課題サービス
	 */
	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	/**
	 * {@link #statusService} のセッタ
	 * 
	 * @param statusService
	 */
	public void setStatusService(StatusService statusService) {
		this.statusService = statusService;
	}

	/**
	 * {@link #milestoneService} のセッタ
	 * 
	 * @param milestoneService
	 *            セットする milestoneService
	 */
	public void setMilestoneService(MilestoneService milestoneService) {
		this.milestoneService = milestoneService;
	}

	/**
	 * プロジェクトキーをセットします。
	 * 
	 * @param projectKey
	 *            プロジェクトキー
	 */
	@RequestParam
	public void setProjectKey(String projectKey) {
		// Bound from the request; exportMilestoneCalendar reads it and answers error.notfound when
		// it is null or empty.
		this.projectKey = projectKey;
	}

	/**
	 * ログインユーザに割り当てられている課題を取得してiCalendarを出力します。
	 * 
	 * @return アクション名
	 * @throws Exception
	 *             例外
	 */
	public String exportAssignedIssueCalendar() throws Exception {

		VTimeZone timeZone = creasteTimeZone();
		// The TZID value of the chosen VTIMEZONE becomes a parameter on every event's DTSTART, so
		// each start date is tied to the time zone embedded in the calendar.
		TzId tzParam = new TzId(timeZone.getProperty(Property.TZID).getValue());

		String calendarTitle = getText("msg.icalendar.calendarTitle.myissues", getLoginUser().getName());
		Calendar calendar = createCalendar(timeZone, calendarTitle);
		// Only the login user's own id is passed, so the feed holds just that user's assignments.
		List<Issue> issues = findAssignedIssue(new Integer[] { getLoginUserId() });
		for (Issue issue : issues) {
			// A null event means getIssueDateRange found no date for the issue, so the issue is
			// left out of the feed.
			net.fortuna.ical4j.model.component.CalendarComponent event = createIssueEvent(issue, tzParam);
			if (event != null) {
				calendar.getComponents().add(event);
			}
		}

		// The body is written here, so the action returns "none" rather than a view name.
		writeCalendar(calendar);

		return "none";
	}

	/**
	 * 指定プロジェクトのマイルストーン情報をiCalendarを出力します。
	 * 
	 * @return アクション名
	 * @throws Exception
	 *             例外
	 */
	public String exportMilestoneCalendar() throws Exception {

		if (StringUtils.isEmpty(this.projectKey)) {
			log.warn("projectKey が指定されていない");
			return "error.notfound";
		} else {
			// プロジェクトキーからプロジェクトを取得
			Project project = projectService.getProjectByKey(getCurrentSpace(), this.projectKey);
			if (project == null) {
				return "error.notfound";
			}

			// 権限チェック
			User user = getLoginUser();
			// A user who cannot read the project but can edit it gets error.notjoined. Anyone else
			// without read access gets error.notfound, so the project's existence is not revealed
			// to them.
			if (!authorizationService.canReadProject(user, project.getId())) {
				// The current project is cleared before either error result is returned.
				setCurrentProjectId(null);
				if (authorizationService.canEditProject(user, project.getId())) {
					return "error.notjoined";
				} else {
					return "error.notfound";
				}
			}

			VTimeZone timeZone = creasteTimeZone();
			TzId tzParam = new TzId(timeZone.getProperty(Property.TZID).getValue());

			String calendarTitle = getText("msg.icalendar.calendarTitle.milestones", project.getName());
			Calendar calendar = createCalendar(timeZone, calendarTitle);
			List<Version> milestones = findMilestones(project.getId());
			for (Version milestone : milestones) {
				// Milestones with neither a reference date nor a start date come back as null and
				// are skipped.
				VEvent event = createMilestoneEvent(tzParam, milestone);
				if (event != null) {
					calendar.getComponents().add(event);
				}
			}

			writeCalendar(calendar);

			return "none";
		}

	}

	/**
	 * iCalendar形式でレスポンスに書き込みます。
	 * 
	 * @param calendar
	 *            iCalendarオブジェクト
	 * @throws IOException
	 *             入出力例外
	 * @throws ValidationException
	 *             バリデーション例外
	 */
	private void writeCalendar(Calendar calendar) throws IOException, ValidationException {
		// iCalendarの作成
		CalendarOutputter outputter = new CalendarOutputter();

		HttpServletResponse response = ServletActionContext.getResponse();

		// ICalendarは utf-8 エンコーディング
		response.setContentType("text/calendar; charset=UTF-8");

		// The content type, with its UTF-8 charset, is set before getWriter is called, because the
		// servlet writer takes its encoding from the charset set at that point.
		outputter.output(calendar, response.getWriter());
	}

	/**
	 * タイムゾーン情報を取得します。
	 * 
	 * @return タイムゾーン情報
	 */
	private VTimeZone creasteTimeZone() {
		// タイムゾーン取得
		TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
		java.util.TimeZone curretTimeZone = LocaleUtil.getCurrentLocaleContext().getTimeZone();
		// Looks up the locale context's zone id in the ical4j registry. If the registry has no
		// such id, it falls back to the JVM default zone's id.
		net.fortuna.ical4j.model.TimeZone timeZone = registry.getTimeZone(curretTimeZone.getID());
		if (timeZone == null) {
			timeZone = registry.getTimeZone(java.util.TimeZone.getDefault().getID());
		}
		return timeZone.getVTimeZone();
	}

	/**
	 * iCalendarオブジェクトを作成します。
	 * 
	 * @param tz
	 *            タイムゾーン
	 * @param calendarTitle
	 *            カレンダタイトル
	 * @return iCalendarオブジェクト
	 * @throws ParseException
	 *             解析例外
	 * @throws IOException
	 *             入出力例外
	 * @throws URISyntaxException
	 *             URI構文例外
	 */
	private Calendar createCalendar(VTimeZone tz, String calendarTitle) throws ParseException, IOException, URISyntaxException {
		Calendar baseCalendar = new Calendar();
		baseCalendar.getProperties().add(new ProdId("-//Example Corp//Backlog//EN"));
		baseCalendar.getProperties().add(net.fortuna.ical4j.model.property.Version.VERSION_2_0);
		baseCalendar.getProperties().add(CalScale.GREGORIAN);
		// The VTIMEZONE is added as a component so that the TZID parameters put on DTSTART values
		// point to a definition inside the same calendar.
		baseCalendar.getComponents().add(tz);

		// The result is built from baseCalendar through the copy constructor; that constructor's
		// declared exceptions are why this method throws ParseException, IOException and
		// URISyntaxException.
		Calendar calendar = new Calendar(baseCalendar);

		// カレンダータイトル設定
		calendar.getProperties().add(new XProperty("X-WR-CALNAME", calendarTitle));
		// The same title goes into both the calendar-name and calendar-description extension
		// properties that calendar clients show.
		calendar.getProperties().add(new XProperty("X-WR-CALDESC", calendarTitle));

		return calendar;
	}

	/**
	 * 課題イベントを作成します。
	 * 
	 * @param issue
	 *            課題
	 * @param tzParam
	 *            開始日に適用するタイムゾーン情報
	 * @return 課題イベント
	 * @throws URISyntaxException
	 *             URI構文例外
	 */
	private net.fortuna.ical4j.model.component.CalendarComponent createIssueEvent(Issue issue, TzId tzParam) throws URISyntaxException {

		// 開始日、終了日を補完
		DateRange range = getIssueDateRange(issue);
		if (range == null) {
			return null;
		}

		// イベント作成
		String summary = "[" + issue.getKey() + "] " + issue.getSummary();
		// Builds an all-day event. The end is the day after the range's last day, because an
		// iCalendar DTEND is exclusive. For example, a range from the 3rd to the 5th becomes
		// DTSTART 3rd and DTEND 6th.
		VEvent event = new VEvent(new Date(range.getBegin().getTime()), new Date(range.getEndNextDay().getTime()), summary);
		if (event.getProperty(Property.DTSTART) != null) {
			event.getProperty(Property.DTSTART).getParameters().replace(tzParam);
			// Marks DTSTART as a DATE value, so clients treat the event as all-day instead of as a
			// timed event at midnight.
			event.getProperty(Property.DTSTART).getParameters().replace(Value.DATE);
		}

		// 説明
		Description description = new Description(issue.getDescription());
		event.getProperties().add(description);

		// 課題ページのURL
		String url = ServletUtil.getBaseUrl(ServletActionContext.getRequest()) + "/view/" + issue.getKey();
		// Links the event to the issue's page, built from the request's base URL and the issue
		// key.
		event.getProperties().add(new Url(new URI(url)));

		// ID
		String uid = "/issue/" + issue.getId().toString() + "@" + getCurrentSpace().getKey() + getUidSuffix();
		// Yields a UID of the form "/issue/<id>@<space key>.<domain>". It stays stable across
		// exports, so clients update an event instead of duplicating it.
		event.getProperties().add(new Uid(uid));

		// 優先度
		// 1:高, 9:低
		event.getProperties().add(new Priority((issue.getPriority() - 2) * 4 + 1));

		// カテゴリ
		event.getProperties().add(new Categories(new TextList(createCategoryValues(issue))));

		return event;
	}

	/**
	 * カテゴリの値を作成します。
	 * 
	 * @param issue
	 *            課題
	 * @return カテゴリ配列
	 */
	private String[] createCategoryValues(Issue issue) {
		List<String> values = new ArrayList<String>();
		// Each component name becomes one CATEGORIES value; an issue with no components yields an
		// empty array.
		for (Component c : issue.getComponents()) {
			values.add(c.getName());
		}
		return values.toArray(new String[values.size()]);
	}

	/**
	 * 課題の開始日/終了日を取得します。<br/>
	 * 課題の日付情報が設定されていない場合は、紐づく最初のマイルストーン情報をもとに開始日/終了日を決定します。
	 * 
	 * @param issue
	 *            課題
	 * @return 課題の開始日/終了日
	 */
	private DateRange getIssueDateRange(Issue issue) {
		DateRange range = null;
		// An issue with only one of its two dates gets a one-day range on that date. An issue with
		// both dates spans from the start to the limit date.
		if (issue.getStartDate() != null && issue.getLimitDate() != null) {
			// 開始日～終了日
			range = new DateRange(issue.getStartDate(), issue.getLimitDate());
		} else if (issue.getStartDate() != null) {
			// 開始日のみ
			range = new DateRange(issue.getStartDate(), issue.getStartDate());
		} else if (issue.getLimitDate() != null) {
			// 終了日のみ
			range = new DateRange(issue.getLimitDate(), issue.getLimitDate());
		} else {
			// 開始日も終了日も指定されていない場合は、課題情報を取得し直して対象マイルストーンの期日を利用する
			Issue filledIssue = issueService.getIssueWithoutComment(issue.getId());
			java.util.Date milestoneDate = null;
			// The first fixed version with a reference date wins, and the loop stops there.
			for (Version m : filledIssue.getFixedVersions()) {
				// 期日を取得
				milestoneDate = m.getReferenceDate();
				if (milestoneDate != null) {
					// 終了日のみ記載のため、開始日と終了日は同一
					range = new DateRange(milestoneDate, milestoneDate);
					break;
				}
			}
			// The value is still null only when no fixed version had a reference date, including
			// when there are none. The issue is then left out of the feed.
			if (milestoneDate == null) {
				// 取得できなかったので出力対象外
				return null;
			}
		}

		return range;
	}

	/**
	 * ユーザに割り当てられている課題情報を取得します。
	 * 
	 * @param userIds
	 *            ユーザID(複数)
	 * @return 課題リスト
	 */
	private List<Issue> findAssignedIssue(Integer[] userIds) {
		// 検索条件作成
		FindIssueCondition condition = new FindIssueCondition();
		condition.setAssignerId(userIds);
		// The sort is by limit date, then project, then issue key.
		condition.setLimit(-1);
		setupNotClosedStatus(condition);
		condition.setSort("LIMIT_DATE,PROJECT_ID,KEY_ID");
		condition.setOrder(true);

		// 検索
		return issueService.findByConditionWithoutComposite(getLoginUser(), condition);
	}

	/**
	 * 指定プロジェクトのマイルストーン情報を取得します。
	 * 
	 * @param projectId
	 *            対象プロジェクトID
	 * @return マイルストーンリスト
	 */
	@SuppressWarnings("javadoc")
	private List<Version> findMilestones(Integer projectId) {

		LocaleContext lc = LocaleUtil.createLocaleContext(getCurrentSpace(), getLoginUser());
		// The window runs from 180 days before to 180 days after today, as reckoned in the locale
		// of the current space and login user.
		java.util.Date from = DateUtil.addDate(lc.today(), -180);
		java.util.Date to = DateUtil.addDate(lc.today(), 180);

		return milestoneService.getMilestonesByDate(projectId, from, to);
	}

	/**
	 * マイルストーンイベントを作成します。
	 * 
	 * @param tzParam
	 *            タイムゾーン
	 * @param milestone
	 *            マイルストーン
	 * @return イベント
	 * @throws URISyntaxException
	 *             URI構文例外
	 */
	@SuppressWarnings("deprecation")
	private VEvent createMilestoneEvent(TzId tzParam, Version milestone) throws URISyntaxException {

		java.util.Date date = null;
		// The milestone's reference date is preferred. If it is missing, the start date is used,
		// and a milestone with neither is skipped.
		if (milestone.getReferenceDate() != null) {
			// マイルストーン期日
			date = milestone.getReferenceDate();
		} else {
			if (milestone.getStartDate() == null) {
				// 期日も開始日もない場合は対象外
				return null;
			} else {
				// 期日が無い場合は開始日
				date = milestone.getStartDate();
			}
		}

		// Builds a one-day all-day event that ends the day after the chosen date. The summary is
		// "[<project key>]<name>", with no space after the bracket, unlike issue summaries.
		VEvent event = new VEvent(new Date(date.getTime()), new Date(DateUtil.add(date, java.util.Calendar.DATE, 1).getTime()), "[" + milestone.getProject().getKey() + "]" + milestone.getName());
		event.getProperty(Property.DTSTART).getParameters().replace(tzParam);
		event.getProperty(Property.DTSTART).getParameters().replace(Value.DATE);

		// 説明
		Description description = new Description(milestone.getDescription());
		event.getProperties().add(description);

		// Links the event to the milestone's release note page, which is located by milestone id.
		String url = ServletUtil.getBaseUrl(ServletActionContext.getRequest()) + "/ReleaseNote.action?milestoneId=" + milestone.getId();
		event.getProperties().add(new Url(new URI(url)));

		// ID
		String uid = "/milestone/" + milestone.getId().toString() + "@" + getCurrentSpace().getKey() + getUidSuffix();
		event.getProperties().add(new Uid(uid));

		return event;
	}

	/**
	 * 未完了のステータスをクエリに設定します。
	 * 
	 * @param condition
	 *            クエリ
	 */
	private void setupNotClosedStatus(FindIssueCondition condition) {

		// 未完了状態のステータスIDをセット
		if (condition != null) {
			// Passes null to the status service. If it returns null, the condition gets no status
			// filter and issues in any status match.
			Status[] notClosedStatus = statusService.getNotClosedStatus(null);
			if (notClosedStatus != null) {
				Integer[] notClosedStatusIds = new Integer[notClosedStatus.length];
				for (int i = 0; i < notClosedStatus.length; i++) {
					notClosedStatusIds[i] = notClosedStatus[i].getId();
				}
				condition.setStatusId(notClosedStatusIds);
			}
		}
	}

	/**
	 * UID生成時の接尾語を取得します。<br />
	 * 
	 * UIDの末尾となるドメイン部分
	 * 
	 * @return 接尾語
	 */
	private String getUidSuffix() {
		// Reads the domain name from the Seasar container's BacklogContext component at each call.
		// The leading dot makes a UID end as "@<space key>.<domain>".
		BacklogContext backlogContext = (BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class);
		// 先頭に '.' を付与する
		return "." + backlogContext.getDomainName();
	}

}
