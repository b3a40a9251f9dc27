/*
 * Builds the weekly report for each user and starts its sending. sendMyReportMail picks every
 * space whose licence is active and not trial-expired and whose local weekday and send time match
 * the server clock. It hands one container-supplied SendMyReportTask per matching space to a new
 * fixed thread pool. The query methods gather the coming week's tasks per day, three-week counts
 * of closed issues and received stars, the top star presenters and the most-starred activity. The
 * most-starred URL is sent by its URL pattern to one of the inner creator classes, which parse it,
 * load the entity, check read permission and fill a StarActivityDto. The image methods draw medal
 * and presenter icons with ImageMagickUtil and line charts with JFreeChart into files chosen by
 * the caller.
 */
package jp.co.cyrera.backlog.service.myreport.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.CommentDao;
import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.MyReportMessageDao;
import jp.co.cyrera.backlog.dao.PageDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.PullRequestCommentDao;
import jp.co.cyrera.backlog.dao.PullRequestDao;
import jp.co.cyrera.backlog.dao.RepositoryDao;
import jp.co.cyrera.backlog.dao.RevisionDao;
import jp.co.cyrera.backlog.dao.StarDao;
import jp.co.cyrera.backlog.dao.StarPresenterDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.dto.myreport.MyReportTaskDto;
import jp.co.cyrera.backlog.dto.myreport.StarActivityDto;
import jp.co.cyrera.backlog.dto.myreport.StarPresenterDto;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Holiday;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.MyReportMessage;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.Repository;
import jp.co.cyrera.backlog.entity.Revision;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.Star;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.DateContext;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.multilang.TimeContext;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.HolidayService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.service.SubversionService;
import jp.co.cyrera.backlog.service.icon.IconService;
import jp.co.cyrera.backlog.service.impl.BaseService;
import jp.co.cyrera.backlog.service.myreport.MyReportGraphModel;
import jp.co.cyrera.backlog.service.myreport.MyReportService;
import jp.co.cyrera.backlog.service.myreport.SendMyReportTask;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.ImageMagickUtil;
import jp.co.cyrera.backlog.util.NumberUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.ui.TextAnchor;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * Every collaborator is injected through a setter, and each must be set before use, because no
 * method here checks for null. Only executorService is created by the class itself, and that
 * happens again on every send run.
 */
public class MyReportServiceImpl extends BaseService implements MyReportService {

	/**
	 * Number of worker threads in the pool that sendMyReportMail creates. No setter is shown, so
	 * the pool always has this size.
	 */
	private static final int DEFAULT_THREAD_POOL_SIZE = 2;

	private int threadPoolSize = DEFAULT_THREAD_POOL_SIZE;

	/**
	 * Server-side time zone ID. isSendTime pairs it with each space's time zone to convert that
	 * space's local send time onto the server clock.
	 */
	private String serverTimeZone;

	public void setServerTimeZone(String serverTimeZone) {
		this.serverTimeZone = serverTimeZone;
	}

	/**
	 * Holds the pool from the most recent sendMyReportMail call and is null before the first call.
	 * Each run replaces it, so the getter returns only the latest pool.
	 */
	private ExecutorService executorService;

	public ExecutorService getExecutorService() {
		return executorService;
	}

	private SpaceService spaceService;

	public void setSpaceService(SpaceService spaceService) {
		this.spaceService = spaceService;
	}

	private MilestoneService milestoneService;

	public void setMilestoneService(MilestoneService milestoneService) {
		this.milestoneService = milestoneService;
	}

	private HolidayService holidayService;

	public void setHolidayService(HolidayService holidayService) {
		this.holidayService = holidayService;
	}

	private IconService iconService;

	public void setIconService(IconService iconService) {
		this.iconService = iconService;
	}

	private AuthorizationService authorizationService;

	public void setAuthorizationService(AuthorizationService authorizationService) {
		this.authorizationService = authorizationService;
	}

	private SubversionService subversionService;

	public void setSubversionService(SubversionService subversionService) {
		this.subversionService = subversionService;
	}

	/**
	 * Gitサービス
	 */
	protected GitService gitService;

	public void setGitService(GitService gitService) {
		this.gitService = gitService;
	}

	private IssueDao issueDao;

	public void setIssueDao(IssueDao issueDao) {
		this.issueDao = issueDao;
	}

	private StarDao starDao;

	public void setStarDao(StarDao starDao) {
		this.starDao = starDao;
	}

	private StarPresenterDao starPresenterDao;

	public void setStarPresenterDao(StarPresenterDao starPresenterDao) {
		this.starPresenterDao = starPresenterDao;
	}

	private UserDao userDao;

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	private CommentDao commentDao;

	public void setCommentDao(CommentDao commentDao) {
		this.commentDao = commentDao;
	}

	private PageDao pageDao;

	public void setPageDao(PageDao pageDao) {
		this.pageDao = pageDao;
	}

	private RepositoryDao repositoryDao;

	public void setRepositoryDao(RepositoryDao repositoryDao) {
		this.repositoryDao = repositoryDao;
	}

	private RevisionDao revisionDao;

	public void setRevisionDao(RevisionDao revisionDao) {
		this.revisionDao = revisionDao;
	}

	private ProjectDao projectDao;

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	private MyReportMessageDao myReportMessageDao;

	public void setMyReportMessageDao(MyReportMessageDao myReportMessageDao) {
		this.myReportMessageDao = myReportMessageDao;
	}

	private PullRequestDao pullRequestDao;

	public void setPullRequestDao(PullRequestDao pullRequestDao) {
		this.pullRequestDao = pullRequestDao;
	}

	private PullRequestCommentDao pullRequestCommentDao;

	public void setPullRequestCommentDao(PullRequestCommentDao pullRequestCommentDao) {
		this.pullRequestCommentDao = pullRequestCommentDao;
	}

	/**
	 * A Calendar day-of-week constant, Monday by default. isSendTime compares it with the current
	 * weekday in the space's own time zone, not the server's.
	 */
	private int sendingDayOfWeek = Calendar.MONDAY;

	public void setSendingDayOfWeek(int sendingDayOfWeek) {
		this.sendingDayOfWeek = sendingDayOfWeek;
	}

	/**
	 * URL fragments that getMostStarActivity uses to classify a starred URL and that the creator
	 * classes use as split points. WIKI_DIFF also contains WIKI, so the order of tests decides
	 * which one matches.
	 */
	private static final String COMMENT = "#comment-";
	private static final String ISSUE = "/view/";
	private static final String WIKI = "/wiki/";
	private static final String WIKI_DIFF = "/wiki/diff/";
	private static final String GIT = "/git/";
	private static final String SVN = "/rev/";
	private static final String PULLREQUEST = "/pullRequests/";
	private static final String COMMIT = "#commit-";

	/**
	 * Paths relative to the web application. getRealPath turns them into file paths for
	 * ImageMagick to compose.
	 */
	private static final String MEDAL_IMG_PATH = "images/myreport/bg_star_user.png";
	private static final String STAR_SMALL_IMG_PATH = "images/myreport/bg_star_user_small.png";
	private static final String STAR_LARGE_IMG_PATH = "images/myreport/bg_star_user_large.png";

	/**
	 * Only schedules the work. The tasks run on pool threads, so the mail is sent after this
	 * method may already have returned.
	 */
	@Override
	public void sendMyReportMail() {
		if (log.isInfoEnabled()) {
			log.info("マイレポートメール送信を開始します。");
		}

		// Counts the spaces handed to the pool, not the mails that were actually sent.
		int count = 0;
		List<Space> spaces = spaceService.getSpaces();

		// A new pool is made on every call. A pool from an earlier run is not touched here and
		// keeps finishing its own queue.
		executorService = Executors.newFixedThreadPool(threadPoolSize);

		for (Space space : spaces) {
			// isExclude comes first, so spaces with an inactive licence or an expired trial never
			// reach the time-zone work in isSendTime.
			if (!isExclude(space) && isSendTime(space)) {
				executorService.execute(createTask(space));
				count++;
			}
		}

		// shutdown refuses new tasks but lets the queued ones finish. This method does not wait
		// for them, so the closing log line reports tasks scheduled, not completed.
		executorService.shutdown();

		if (log.isInfoEnabled()) {
			log.info("マイレポートメール送信を終了します。(対象スペース:" + count + ")");
		}
	}

	@Override
	public List<User> getMyReportUsersBySpaceId(Integer spaceId) {
		return userDao.getMyReportUsers(spaceId);
	}

	/**
	 * Returns exactly seven entries, one per day from today through today+6. For example, a
	 * Wednesday today gives Wednesday through the next Tuesday. Milestones and assigned issues are
	 * each fetched with a single query, then placed into days by comparing dates, so no query runs
	 * per day.
	 */
	@Override
	public List<MyReportTaskDto> getThisWeekTask(
			User user, Integer[] projectIds, Date today, LocaleContext locale) {
		List<MyReportTaskDto> weekTasks = new ArrayList<MyReportTaskDto>();

		List<Version> milestones7days = milestoneService.getMilestonesByProjectIdsAndDate(
				projectIds, today, DateUtil.addDate(today, 7));

		List<Issue> issues7days = issueDao.getNextWeekIssuesOfAssigner(projectIds, user, today);
		for (int i = 0; i < 7; i++) {
			MyReportTaskDto dayTask = new MyReportTaskDto();
			dayTask.setDate(DateUtil.addDate(today, i));
			// Each day's holiday flag comes from isHoliday. Non-Japanese locales get only the
			// DateUtil check.
			dayTask.setHoliday(isHoliday(dayTask.getDate(), locale));


			List<Version> milestones = new ArrayList<Version>();
			for (Version milestone : milestones7days) {
				// The date comparison only matches the day, not the time, so an item dated at any
				// hour of that day lands in the same bucket.
				if (DateUtil.isSameDate(dayTask.getDate(), milestone.getReferenceDate())) {
					milestones.add(milestone);
				}
			}
			dayTask.setMilestones(milestones);

			List<Issue> issues = new ArrayList<Issue>();
			for (Issue issue : issues7days) {
				if (DateUtil.isSameDate(dayTask.getDate(), issue.getLimitDate())) {
					issues.add(issue);
				}
			}
			dayTask.setIssues(issues);

			weekTasks.add(dayTask);
		}

		return weekTasks;
	}

	/**
	 * Key 1 is the week tied to the Sunday from DateUtil.getLastSunday. Keys 2 and 3 move that
	 * Sunday back by 7 and 14 days. Each value is one separate DAO count, so three queries run.
	 */
	@Override
	public Map<Integer, Integer> count3WeeksClosedIssuesOfAssigner(
			Integer[] projectIds, Integer assignerId, Date today) {
		Date lastSunday = DateUtil.getLastSunday(today);

		Map<Integer, Integer> closedIssues = new HashMap<Integer, Integer>();
		closedIssues.put(1, issueDao.countLastWeekClosedIssuesOfAssigner(projectIds, assignerId, lastSunday));
		closedIssues.put(2, issueDao.countLastWeekClosedIssuesOfAssigner(projectIds, assignerId, DateUtil.addDate(lastSunday, -7)));
		closedIssues.put(3, issueDao.countLastWeekClosedIssuesOfAssigner(projectIds, assignerId, DateUtil.addDate(lastSunday, -14)));

		return closedIssues;
	}

	/**
	 * Same three-week layout as count3WeeksClosedIssuesOfAssigner, counting stars received by
	 * awardId instead of closed issues.
	 */
	@Override
	public Map<Integer, Integer> count3WeeksStarOfAward(
			Integer[] projectIds, Integer awardId, Date today) {
		Date lastSunday = DateUtil.getLastSunday(today);

		Map<Integer, Integer> stars = new HashMap<Integer, Integer>();
		stars.put(1, starDao.countLastWeekStarOfAward(projectIds, awardId, lastSunday));
		stars.put(2, starDao.countLastWeekStarOfAward(projectIds, awardId, DateUtil.addDate(lastSunday, -7)));
		stars.put(3, starDao.countLastWeekStarOfAward(projectIds, awardId, DateUtil.addDate(lastSunday, -14)));

		return stars;
	}

	/**
	 * Returns null, not an empty list, when nobody gave stars last week, so callers must check for
	 * null.
	 */
	@Override
	public List<StarPresenterDto> getLastWeekMostStarPresenter(
			Integer[] projectIds, Integer awardId, Date today) {
		Date lastSunday = DateUtil.getLastSunday(today);
		List<StarPresenterDto> presenters =
				starPresenterDao.getLastWeekStarPresenterByAwardId(projectIds, awardId, lastSunday);

		if (presenters == null || presenters.size() <= 0) {
			return null;
		}

		// Takes the leading run of presenters whose count equals the first entry and stops at the
		// first different count. This only gives the top presenters if the DAO lists the highest
		// count first. For example, counts 5, 5, 3 return the first two presenters.
		List<StarPresenterDto> mostPresenters = new ArrayList<StarPresenterDto>();
		for (StarPresenterDto presenter : presenters) {
			if (presenters.get(0).getCount() != presenter.getCount()) {
				break;
			}
			mostPresenters.add(presenter);
		}

		return mostPresenters;
	}

	/**
	 * Returns null when no qualifying URL exists, when the URL is empty, when its type is unknown,
	 * or when the chosen creator rejects it.
	 */
	@Override
	public StarActivityDto getMostStarActivity(
			Integer[] projectIds, Date today, User user, Space space) {
		Date lastSunday = DateUtil.getLastSunday(today);
		Star star = getMostStarUrlInLastWeek(projectIds, lastSunday, user, space);

		if (star == null) {
			return null;
		}

		String url = star.getUrl();
		if (StringUtils.isEmpty(url)) {
			return null;
		}

		// The presenter list is loaded for the exact URL and passed unchanged into the result DTO.
		List<StarPresenterDto> starPresenters =
				starPresenterDao.getLastWeekStarPresenterByUrl(projectIds, url, lastSunday);

		MostStarActivityCreater mostStarActivityCreater = null;
		// Pull request URLs are tested first because they also contain /git/, as the regular
		// expression in getMostStarUrlInLastWeek shows. Inside them, #comment- is tested before
		// #commit-.
		if (url.indexOf(PULLREQUEST) != -1) {
			if (url.indexOf(COMMENT) != -1) {
				mostStarActivityCreater = new PullRequestCommentMostStarActivityCreater();
			} else if (url.indexOf(COMMIT) != -1) {
				mostStarActivityCreater = new PullRequestCommitMostStarActivityCreater();
			} else {
				mostStarActivityCreater = new PullRequestMostStarActivityCreater();
			}
		} else if (url.indexOf(COMMENT) != -1) {
			mostStarActivityCreater = new CommentMostStarActivityCreater();
		} else if (url.indexOf(ISSUE) != -1) {
			mostStarActivityCreater = new IssueMostStarActivityCreater();
		} else if (url.indexOf(WIKI_DIFF) != -1) {
			mostStarActivityCreater = new WikiDiffMostStarActivityCreater();
		} else if (url.indexOf(WIKI) != -1) {
			mostStarActivityCreater = new WikiMostStarActivityCreater();
		} else if (url.indexOf(GIT) != -1) {
			mostStarActivityCreater = new GitMostStarActivityCreater();
		} else if (url.indexOf(SVN) != -1) {
			mostStarActivityCreater = new SvnMostStarActivityCreater();
		} else {
			log.warn("最もスターだったタイプが不明です[url=" + url + "]");
		}

		StarActivityDto starActivity = null;
		// A null creator means the type was unknown and only the warning was logged. The method
		// then returns null.
		if (mostStarActivityCreater != null) {
			starActivity = mostStarActivityCreater.create(url, star, starPresenters, user);
		}

		return starActivity;
	}

	/**
	 * The steps must run in this order. resize first writes the owner's icon, scaled to 100x100,
	 * into the target file, and every later ImageMagick call edits that file in place by its path.
	 * The icon is rounded, placed centred on the 160x148 medal background with a (-2, -3) offset,
	 * and the amount is written in white at (36, 45).
	 */
	@Override
	public void createMedalIcon(StarActivityDto starActivity, File image) {
		User award = starActivity.getAward();
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			String iconPath = iconService.getRealPath(award.getIcon(), true,
					award.getSpaceId(), award.getId(), image.getParent());

			fis = new FileInputStream(iconPath);
			fos = new FileOutputStream(image);

			ImageMagickUtil.resize(fis, fos, 100, 100);
			ImageMagickUtil.round(image.getPath());
			ImageMagickUtil.composite(image.getPath(), getRealPath(MEDAL_IMG_PATH), 160, 148, "center", -2, -3);
			ImageMagickUtil.addtext(image.getPath(), starActivity.getAmountStr(),
					new Font("Helvetica-Bold", Font.BOLD, 20), "#ffffff", 35, 35, new Point(36, 45));

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BacklogRuntimeException("マイレポートのメダル画像の作成に失敗しました。");
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Builds a 43x43 rounded avatar on a 48x43 star badge anchored south-east. getStarImg picks
	 * the large badge for two or more stars. The count text is drawn only then, so a single star
	 * shows no number.
	 */
	@Override
	public void createPresenterIcon(StarPresenterDto presenter, File image) {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			String iconPath = iconService.getRealPath(presenter.getIcon(), true,
					presenter.getSpaceId(), presenter.getId(), image.getParent());

			fis = new FileInputStream(iconPath);
			fos = new FileOutputStream(image);

			ImageMagickUtil.resize(fis, fos, 43, 43);
			ImageMagickUtil.round(image.getPath());
			ImageMagickUtil.composite(image.getPath(), getRealPath(getStarImg(presenter.getCount())), 48, 43, "southeast", 0, 0);

			if (presenter.getCount() >= 2) {
				ImageMagickUtil.addtext(image.getPath(), presenter.getCountStr(),
						new Font("Helvetica-Bold", Font.BOLD, 9), "#ffffff", 35, 35, new Point(11, 13));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BacklogRuntimeException("マイレポートのスターをつけた人画像の作成に失敗しました。");
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * The colour is the only difference from createStarGraphImage. Both build a MyReportGraphModel
	 * and reuse createGraph, so axis and marker styling stay identical.
	 */
	@Override
	public void createIssueGraphImage(Map<Integer, Integer> closedIssues, File file, LocaleContext locale) {
		MyReportGraphModel model = new MyReportGraphModel(closedIssues, new Color(0x93c400), locale);

		createGraph(model, file);
	}

	@Override
	public void createStarGraphImage(Map<Integer, Integer> stars, File file, LocaleContext locale) {
		MyReportGraphModel model = new MyReportGraphModel(stars, new Color(0xffb601), locale);

		createGraph(model, file);
	}

	@Override
	public MyReportMessage getMessage(String lang) {
		return myReportMessageDao.getRandomMessageByLang(lang);
	}

	/**
	 * Draws series 0 of the model as a line chart and saves it as a PNG of
	 * MyReportGraphModel.GRAPH_SIZE. ChartFactory.setChartTheme is a static setting, so it also
	 * affects every later chart made through ChartFactory in the same JVM.
	 */
	private void createGraph(MyReportGraphModel model, File file) {
		// チャートテーマの設定
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());

		// チャートの作成
		JFreeChart chart = ChartFactory.createLineChart(
				(String) null, // チャートタイトル
				null, // x軸ラベル
				null, // y軸ラベル
				model.getDataset(), // データセット

				// チャートの向き 縦:VERTICAL 横:HORIZONTAL
				PlotOrientation.VERTICAL,

				false, // 凡例を表示するならtrue
				true, // ツールチップを表示するならtrue
				false // URLリンクチャートを作成
				);

		// チャート全体の色
		chart.setBackgroundPaint(ChartColor.WHITE);

		// 線の表示領域設定
		CategoryPlot plot = chart.getCategoryPlot();

		// 枠線を表示しない
		plot.setOutlineVisible(false);

		// グラフ内の色
		plot.setBackgroundPaint(ChartColor.WHITE);

		// Horizontal gridlines use the dashed stroke from createDashStroke: 4 units drawn, then
		// 2.5 units blank.
		plot.setRangeGridlineStroke(createDashStroke());

		// Y軸の細かさを設定
		NumberAxis numberAxis = (NumberAxis) plot.getRangeAxis();
		numberAxis.setTickMarksVisible(false);
		// Integer tick units keep the Y axis from showing fractional ticks, since the plotted
		// values are counts.
		numberAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		// Y軸の上限と下限を設定
		numberAxis.setLowerBound(model.getLowerBound());
		// The model supplies the bounds, so JFreeChart's automatic range is replaced and the
		// chart's vertical scale depends only on MyReportGraphModel.
		numberAxis.setUpperBound(model.getUpperBound());

		// Y軸の設定
		numberAxis.setAxisLineStroke(new BasicStroke(2.0f));
		numberAxis.setAxisLinePaint(ChartColor.BLACK);
		numberAxis.setTickLabelFont(new Font("Arial", Font.PLAIN, 14));
		numberAxis.setTickLabelPaint(ChartColor.BLACK);

		// 横軸の変更
		CategoryAxis domainAxis = plot.getDomainAxis();
		domainAxis.setAxisLineStroke(new BasicStroke(2.0f));
		domainAxis.setAxisLinePaint(ChartColor.BLACK);
		// Only the category labels take their font size from the model. Value labels and Y ticks
		// stay fixed at 14.
		domainAxis.setTickLabelFont(new Font("Arial", Font.PLAIN, model.getTickLabelFontSize()));
		domainAxis.setTickLabelPaint(ChartColor.BLACK);

		// 線の表示方法の変更
		LineAndShapeRenderer renderer =
				(LineAndShapeRenderer) plot.getRenderer();

		// 色の変更
		renderer.setSeriesPaint(0, model.getColor());

		// 線の太さ
		renderer.setSeriesStroke(0, new BasicStroke(5.0f));

		// 線のポイントを表示
		renderer.setSeriesShapesVisible(0, true);

		// 線のポイントの形
		Shape shape = new Ellipse2D.Double(-12.5d, -12.5d, 25d, 25d);
		// The 25x25 ellipse starts at (-12.5, -12.5) so it is centred on each data point. The
		// false argument skips the change notification during setup.
		renderer.setSeriesShape(0, shape, false);

		renderer.setDrawOutlines(true);
		renderer.setSeriesOutlineStroke(0, new BasicStroke(5f));
		// With fill paint turned on and set to white, plus a 5-point outline, each point looks
		// like a ring rather than a solid dot, leaving room for the value label.
		renderer.setUseFillPaint(true);
		renderer.setSeriesFillPaint(0, Color.white);

		// データ点とデータ値を表示する
		renderer.setSeriesItemLabelGenerator(0, new StandardCategoryItemLabelGenerator());
		renderer.setSeriesItemLabelsVisible(0, true);
		renderer.setSeriesItemLabelFont(0, new Font("Arial", Font.PLAIN, 14));
		// Labels are anchored at the centre of the point, so each count is printed inside its ring
		// marker.
		renderer.setSeriesPositiveItemLabelPosition(0, new ItemLabelPosition(
				ItemLabelAnchor.CENTER, TextAnchor.CENTER));

		try {
			// An IOException while writing the PNG is logged and rethrown as
			// BacklogRuntimeException, the same way the icon methods handle failures.
			ChartUtilities.saveChartAsPNG(file, chart, MyReportGraphModel.GRAPH_SIZE.x, MyReportGraphModel.GRAPH_SIZE.y);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new BacklogRuntimeException("マイレポートのグラフの作成に失敗しました。");
		}

	}

	private BasicStroke createDashStroke() {
		// Dash pattern in user-space units: 4 drawn, 2.5 skipped, starting at phase 0, with a
		// width of 1.
		final float[] dash = { 4, 2.5f };
		return new BasicStroke(1, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER, 1, dash, 0);
	}

    /**
     * 通知メールを送信するタスクを生成します。
     */
    private final SendMyReportTask createTask(Space space) {
        // The task is taken from the S2 container and given its space here. This relies on the
        // container returning a separate instance per call, since one shared instance would have
        // its target replaced by the next space before it runs.
        SendMyReportTask task = (SendMyReportTask) SingletonS2ContainerFactory.getContainer()
                .getComponent(SendMyReportTask.class);
        task.setTarget(space);
        return task;
    }

    /**
     * 通知メール送信対象外スペースかどうかを取得します。
     *
     * @param space スペース
     * @return 送信対象外なら true
     */
    final boolean isExclude(Space space) {
        // A space is left out if its licence is inactive or its trial has expired. Either
        // condition alone is enough.
        return !space.getLicence().isActive() || space.getLicence().isTrialExpired();
    }

    /**
     * メールを送りべき時刻かどうかを取得します。
     *
     * @param space スペース
     * @return 送信すべき時刻なら true
     */
    final boolean isSendTime(Space space) {
    	// The weekday is checked in the space's own time zone first, so a space ahead of or behind
    	// the server still sends on its local sending day. When the space has no report send time,
    	// TimeContext's default is used, and TimeContext then checks whether the server's current
    	// moment matches that local time.
    	String local = space.getTimezone();
    	DateContext dateContext = new DateContext(local);
    	if (!dateContext.isWeek(sendingDayOfWeek)) {
    		return false;
    	}

    	TimeContext context = new TimeContext(serverTimeZone, local);
    	Time time = space.getReportSendTime();
    	if (time == null) {
    		time = TimeContext.getDefaultReportSendTime();
    	}

        return context.isServerNow(time);

    }

	/**
	 * 日付が休日かどうかを取得します。
	 *
	 * @return 日付が休日なら true、それ以外なら false
	 */
	private boolean isHoliday(Date date, LocaleContext locale) {
		// DateUtil.isHoliday is checked first and ends the method when true. Only otherwise is the
		// holiday table queried, for the single day given as both start and end.
		boolean isHoliday = DateUtil.isHoliday(date);

		if (isHoliday) {
			return true;
		}

		List<Holiday> holidays = getHolidaysByCurrentLang(date, locale);

		return holidays.size() > 0;
	}

	private List<Holiday> getHolidaysByCurrentLang(Date date, LocaleContext locale) {
		// Only a language key equal to "ja" after conversion loads Japanese holidays. For example,
		// "ja_JP" becomes "ja-JP" and gets an empty list.
		if ("ja".equals(getCurrentLang(locale))) {
			return holidayService.getJapaneseHolidays(date, date);
		} else {
			return new ArrayList<Holiday>();
		}
	}

	private String getCurrentLang(LocaleContext locale) {
		String lang = locale.getLangKey();
		// The pattern "_" has no regular-expression meaning, so replaceAll swaps every underscore
		// literally. For example, "zh_TW" becomes "zh-TW".
		if (lang.indexOf("_") > -1) {
			lang = lang.replaceAll("_", "-");
		}

		return lang;
	}

	/**
	 * リソースの実パスを取得します。
	 *
	 * @param path リソースのパス
	 * @return リソースのパス
	 */
	private String getRealPath(String path) {
		ServletContext servletContext = getServletContext();
		// The percent-encoded at sign %40 in the resolved path is turned back into @ before the
		// path is passed to ImageMagick.
		return servletContext.getRealPath(path).replace("%40", "@");
	}

	/**
	 * サーブレットコンテキストを取得します。
	 *
	 * @return サーブレットコンテキスト
	 */
	private ServletContext getServletContext() {
		return SingletonS2ContainerFactory.getContainer().getServletContext();
	}

	/**
	 * The threshold of 2 matches the addtext condition in createPresenterIcon, so the large badge
	 * is always the one that carries a number.
	 */
	private String getStarImg(int amount) {
		if (amount >= 2) {
			return STAR_LARGE_IMG_PATH;
		} else {
			return STAR_SMALL_IMG_PATH;
		}
	}

	/**
	 * The regular expression drops stars on pull request diff lines. For users without the
	 * developer role, the two LIKE patterns also drop every Git and Subversion URL under the
	 * space. The DAO returns candidate URLs, and each one is then scored again here.
	 */
	private Star getMostStarUrlInLastWeek(Integer[] projectIds, Date lastSunday, User user, Space space) {

		String spaceUrl = spaceService.getSpaceUrl(space);
		String notRegexpQuery = "^" + spaceUrl + "/git/.*/.*/pullRequests/.*#diff-.*$";
		String notLikeQuery1 = null;
		String notLikeQuery2 = null;
		if (!user.getRole().isDeveloper()) {
			notLikeQuery1 = spaceUrl + GIT + "%";
			notLikeQuery2 = spaceUrl + "/svn/%";
		}

		List<Star> mostStarUrls = starDao.getUrlsOfMostStarInLastWeek(projectIds,
				lastSunday, notRegexpQuery, notLikeQuery1, notLikeQuery2);

		if (CollectionUtils.isEmpty(mostStarUrls)) {
			return null;
		}

		String mostStarUrl = null;
		int mostStarCount = 0;

		for (Star m : mostStarUrls) {

			List<Star> resultStars = new ArrayList<Star>();
			// Stars are loaded by URL alone, with no week or project limit, and sorted by
			// presenter so that each person's stars sit next to each other.
			List<Star> stars = starDao.getStarsByUrlSortPresenterId(m.getUrl());

			Integer presenterId = null;
			int presenterCount = 0;

			// 同じ人からのスターは3つまで数える
			for (Star s : stars) {
				if (!Objects.equals(presenterId, s.getPresenterId())) {
					presenterId = s.getPresenterId();
					presenterCount = 0;
				}
				if (presenterCount > 2) {
					continue;
				}
				resultStars.add(s);
				presenterCount++;
			}
			// On a tie, the candidate wins only with strictly more distinct presenters last week,
			// so with equal presenter counts the earlier URL in the DAO's order is kept.
			if (mostStarCount == resultStars.size()) {
				int pc1 = starDao.getPresenterCountInLastWeek(projectIds, lastSunday, mostStarUrl);
				int pc2 = starDao.getPresenterCountInLastWeek(projectIds, lastSunday, resultStars.get(0).getUrl());
				if (pc1 < pc2) {
					mostStarCount = resultStars.size();
					mostStarUrl = resultStars.get(0).getUrl();
				}
			} else if (mostStarCount < resultStars.size()) {
				mostStarCount = resultStars.size();
				mostStarUrl = resultStars.get(0).getUrl();
			}
		}

		Star result = null;
		if (StringUtils.isNotEmpty(mostStarUrl)) {
			// The winning URL's star record is loaded again for the week. A missing award makes
			// the whole lookup return null, so no activity is built.
			result = starDao.getLastWeekMostStarActivity(projectIds, lastSunday, mostStarUrl);
			if (result.getAward() == null) {
				return null;
			}
		}

		return result;
	}

	/**
	 * One implementation per URL type. getMostStarActivity makes a new instance for each call.
	 */
	interface MostStarActivityCreater {

		public StarActivityDto create(String url, Star star , List<StarPresenterDto> starPresenters, User user);

	}

	/**
	 * doCreate parses the URL and fills the protected fields. create copies them into a DTO only
	 * when doCreate returns true. Fields a subclass never sets, such as revision for issues and
	 * wikis, stay null.
	 */
	private abstract class AbstractMostStarActivityCreater implements MostStarActivityCreater {

		protected String key = null;
		protected String title = null;
		protected String content = null;
		protected Date created = null;
		protected String revision = null;

		abstract boolean doCreate(String url, Star star, User user);

		abstract String getType();

		/**
		 * An empty URL returns null before doCreate runs. A false from doCreate also gives null,
		 * not a partly filled DTO.
		 */
		@Override
		public StarActivityDto create(String url, Star star, List<StarPresenterDto> starPresenters, User user) {
			if (StringUtils.isEmpty(url)) {
				return null;
			}

			StarActivityDto starActivity = null;
			if (doCreate(url, star, user)) {
				starActivity = new StarActivityDto();
				starActivity.setUrl(url);
				starActivity.setPresenters(starPresenters);
				starActivity.setAward(star.getAward());
				starActivity.setType(getType());
				starActivity.setKey(key);
				starActivity.setTitle(title);
				starActivity.setContent(content);
				starActivity.setCreated(created);
				starActivity.setRevision(revision);
			}

			return starActivity;
		}
	}

	class IssueMostStarActivityCreater extends AbstractMostStarActivityCreater {

		@Override
		String getType() {
			return "issue";
		}

		/**
		 * The URL must split on /view/ into exactly two parts. The first "-digits" run in the key
		 * part gives the number; for example, "PROJ-123" yields "-123", then 123. The issue is
		 * looked up by the star's project ID and that number, not by the full key.
		 */
		@Override
		boolean doCreate(String url, Star star, User user) {
			String[] urls = url.split(ISSUE);
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだった課題のurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			Integer projectId = star.getProjectId();
			if (projectId == null) {
				log.info("最もスターだった情報からプロジェクトIDが取得できませんでした[starId=" + star.getId() + "]");
				return false;
			}

			String issueKey = urls[1];

			Pattern p = Pattern.compile("-[0-9]+");
			Matcher m = p.matcher(issueKey);
			// A key with no hyphen followed by digits has no number to look up, so the URL is
			// rejected.
			if (!m.find()) {
				log.info("最もスターだった課題の取得に失敗しました。urlから課題キーを取得できませんでした[url=" + url + "]");
				return false;
			}

			String strKeyId = m.group();
			strKeyId = strKeyId.replaceAll("-", "");
			Integer keyId = null;
			try {
				keyId = Integer.parseInt(strKeyId);
			} catch (NumberFormatException e) {
				log.info("最もスターだった課題の課題IDの取得に失敗しました[url=" + url + ", keyId=" + strKeyId + "]");
				return false;
			}

			Issue issue = issueDao.findIdByKey(projectId, keyId);
			if (issue == null) {
				log.info("最もスターだった課題がデータベースから取得できませんでした[projectId=" + projectId + ", issueKey=" + issueKey + "]");
				return false;
			}

			// Read permission is checked against the loaded issue ID, and a user who cannot read
			// the issue gets no activity.
			if (!authorizationService.canReadIssue(user, issue.getId())) {
				log.info("最もスターだった課題の閲覧権限がありませんでした[issueId=" + issue.getId() + ", user.id=" + user.getId() + "]");
				return false;
			}

			key = issue.getKey();
			title = issue.getSummary();
			content = issue.getDescription();
			created = issue.getCreated();

			return true;
		}
	}

	class CommentMostStarActivityCreater extends AbstractMostStarActivityCreater {

		@Override
		String getType() {
			return "comment";
		}

		/**
		 * The text after #comment- must be an integer comment ID. The title and key come from the
		 * comment's issue, while the content and creation date come from the comment.
		 */
		@Override
		boolean doCreate(String url, Star star, User user) {
			String[] urls = url.split(COMMENT);
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだった課題コメントのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			Integer commentId = null;
			try {
				commentId = Integer.parseInt(urls[1]);
			} catch (NumberFormatException e) {
				log.info("最もスターだった課題コメントのコメントIDの取得に失敗しました[url=" + url + ", commentId=" + urls[1] + "]");
				return false;
			}

			Comment comment = commentDao.getComment(commentId);
			if (comment == null || comment.getIssueId() == null) {
				log.info("最もスターだった課題コメントがデータベースから取得できませんでした[commentId=" + commentId + "]");
				return false;
			}

			Issue issue = issueDao.getIssue(comment.getIssueId());
			if (issue == null) {
				log.info("最もスターだったコメントが紐づく課題がデータベースから取得できませんでした[issueId=" + comment.getIssueId() + "]");
				return false;
			}

			// Permission is checked on the parent issue, since the comment itself has no separate
			// check here.
			if (!authorizationService.canReadIssue(user, issue.getId())) {
				log.info("最もスターだった課題の閲覧権限がありませんでした[projectId=" + issue.getProjectId() + ", issueId=" + issue.getId() + ", userId=" + user.getId() + "]");
				return false;
			}

			key = issue.getKey();
			title = issue.getSummary();
			content = comment.getContent();
			created = comment.getCreated();

			return true;
		}
	}

	class WikiDiffMostStarActivityCreater extends AbstractMostStarActivityCreater {

		@Override
		String getType() {
			return "wiki_diff";
		}

		/**
		 * After /wiki/diff/, exactly two slash-separated parts must remain, the first being the
		 * page ID. For example, "42/7" gives page 42; the second part is not read. The key is the
		 * page's project key, not the page ID.
		 */
		@Override
		boolean doCreate(String url, Star star, User user) {
			String[] urls = url.split(WIKI_DIFF);
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったWiki差分のurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			urls = urls[1].split("/");
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったWiki差分のurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			Integer pageId = null;
			try {
				pageId = Integer.parseInt(urls[0]);
			} catch (NumberFormatException e) {
				log.info("最もスターだったWiki差分のpageIDの取得に失敗しました[url=" + url + ", pageId=" + urls[0] + "]");
				return false;
			}

			Page page = pageDao.getPage(pageId);
			if (page == null || page.getProject() == null) {
				log.info("最もスターだったWiki差分が紐づくWikiがデータベースから取得できませんでした[pageId=" + pageId + "]");
				return false;
			}

			Integer projectId = page.getProject().getId();
			// Wiki read permission is checked per project, using the project of the loaded page.
			if (!authorizationService.canReadWiki(user, projectId)) {
				log.info("最もスターだったWiki差分の閲覧権限がありませんでした[projectId=" + projectId + ", user.id=" + user.getId() + "]");
				return false;
			}

			key = page.getProject().getKey();
			title = page.getName();
			content = page.getContent();
			created = page.getCreated();

			return true;
		}

	}

	class WikiMostStarActivityCreater extends AbstractMostStarActivityCreater {

		@Override
		String getType() {
			return "wiki";
		}

		/**
		 * The text after /wiki/ must parse as an integer page ID. Anything else, such as a page
		 * name, makes parseInt fail and the URL is rejected.
		 */
		@Override
		boolean doCreate(String url, Star star, User user) {
			String[] urls = url.split(WIKI);
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったWikiのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			Integer pageId = null;
			try {
				pageId = Integer.parseInt(urls[1]);
			} catch (NumberFormatException e) {
				log.info("最もスターだったWikiの取得に失敗しました[url=" + url + ", pageId=" + urls[1] + "]");
				return false;
			}

			Page page = pageDao.getPage(pageId);
			if (page == null || page.getProject() == null) {
				log.info("最もスターだったWikiがデータベースから取得できませんでした[pageId=" + pageId + "]");
				return false;
			}

			Integer projectId = page.getProject().getId();
			if (!authorizationService.canReadWiki(user, projectId)) {
				log.info("最もスターだったWikiの閲覧権限がありませんでした[projectId=" + projectId + ", user.id=" + user.getId() + "]");
				return false;
			}

			key = page.getProject().getKey();
			title = page.getName();
			content = page.getContent();
			created = page.getCreated();

			return true;
		}

	}

	class GitMostStarActivityCreater extends AbstractMostStarActivityCreater {

		@Override
		String getType() {
			return "git";
		}

		/**
		 * After /git/, exactly four slash-separated parts must remain: part 0 is the key, part 1
		 * the repository name and part 3 a revision of at least 10 characters. Part 2 is never
		 * read.
		 */
		@Override
		boolean doCreate(String url, Star star, User user) {
			String[] urls = url.split(GIT);
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったGitのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			urls = urls[1].split("/");
			if (ArrayUtils.isEmpty(urls) || urls.length != 4) {
				log.info("最もスターだったGitのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			if (urls[3] == null || urls[3].length() < 10) {
				log.info("最もスターだったGitのurlの解析に失敗しました。リビジョン番号が不正です[url=" + url + ", revision=" + urls[3] + "]");
				return false;
			}

			// The repository is found by the star's project ID and the name from the URL. A
			// permission check follows on a Project that carries only the repository's project ID.
			Repository repository = repositoryDao.getByName(star.getProjectId(), 1, urls[1]);
			if (repository == null || repository.getProjectId() == null) {
				log.info("最もスターだったGitのリポジトリの情報がデータベースから取得できませんでした[url=" + url
						+ ", projectId=" + star.getProjectId() + ", repositoryName=" + urls[1] + "]");
				return false;
			}

			Project project = new Project();
			project.setId(repository.getProjectId());
			if (!authorizationService.canReadGit(user, project)) {
				log.info("最もスターだったGitの閲覧権限がありませんでした[projectId=" + repository.getProjectId() + ", user.id=" + user.getId() + "]");
				return false;
			}

			Revision result = revisionDao.getRevision(repository.getId(), urls[3]);
			if (result == null) {
				log.info("最もスターだったGitのリビジョン情報の取得に失敗しました[url=" + url
						+ ", repositoryId=" + repository.getId() + ", revision=" + urls[3] + "]");
				return false;
			}

			key = urls[0];
			title = urls[1];
			// The length check above ensures the 10-character substring cannot go out of range.
			revision = urls[3].substring(0, 10);
			content = result.getMessage();
			created = result.getCreated();

			return true;
		}
	}


	class SvnMostStarActivityCreater extends AbstractMostStarActivityCreater {

		@Override
		String getType() {
			return "svn";
		}

		/**
		 * After /rev/, exactly two parts must remain: the key and a numeric revision. The title is
		 * set empty and the revision is shown as "r" plus the number, for example "r512".
		 */
		@Override
		boolean doCreate(String url, Star star, User user) {
			String[] urls = url.split(SVN);
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったSubversionのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			urls = urls[1].split("/");
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったSubversionのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			if (urls[1] == null || !NumberUtil.isNumber(urls[1])) {
				log.info("最もスターだったSubversionのurlの解析に失敗しました。リビジョン番号が不正です[url=" + url + ", revision=" + urls[1] + "]");
				return false;
			}

			Project project = projectDao.getProject(star.getProjectId());

			if (!authorizationService.canReadSubversion(user, project)) {
				log.info("最もスターだったSubversionの閲覧権限がありませんでした[projectId=" + star.getProjectId() + ", user.id=" + user.getId() + ", revision=" + urls[1] + "]");
				return false;
			}

			// A BacklogRuntimeException from subversionService.getRevision is caught and treated
			// like a missing revision, so the creator returns false instead of propagating it.
			jp.co.cyrera.backlog.dto.subversion.Revision result = null;
			try {
				result = subversionService.getRevision(project, Integer.parseInt(urls[1]), user, false);
			} catch (BacklogRuntimeException e) {
				log.info("最もスターだったSubversionのリビジョン情報の取得に失敗しました[url=" + url + ", revision=" + urls[1] + "]");
				return false;
			}

			if (result == null) {
				log.info("最もスターだったSubversionのリビジョン情報の取得に失敗しました[url=" + url + ", revision=" + urls[1] + "]");
				return false;
			}

			key = urls[0];
			title = "";
			revision = "r" + urls[1];
			content = result.getMessage();
			created = result.getDate();

			return true;
		}
	}

	class PullRequestMostStarActivityCreater extends AbstractMostStarActivityCreater {

		@Override
		String getType() {
			return "pullRequest";
		}

		/**
		 * Permission is checked before any URL parsing, using only the star's project ID.
		 */
		@Override
		boolean doCreate(String url, Star star, User user) {
			Integer projectId = star.getProjectId();
			if (projectId == null) {
				log.info("最もスターだった情報からプロジェクトIDが取得できませんでした[starId=" + star.getId() + "]");
				return false;
			}

			if (!authorizationService.canReadPullRequest(user, projectId)) {
				log.info("最もスターだったプルリクエストの閲覧権限がありませんでした[projectId=" + projectId + ", user.id=" + user.getId() + "]");
				return false;
			}

			String[] urls = url.split(PULLREQUEST);
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったプルリクエストのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			// The number is the first run of digits after /pullRequests/. For example, "12" or
			// "12/files" both give 12.
			Pattern p = Pattern.compile("[0-9]+");
			Matcher m = p.matcher(urls[1]);
			if (!m.find()) {
				log.info("最もスターだったプルリクエストの取得に失敗しました。urlからプルリクエストナンバーを取得できませんでした[url=" + url + "]");
				return false;
			}
			Integer pullRequestNumber = Integer.parseInt(m.group());

			// The part before /pullRequests/ must split on /git/ and then into exactly two parts,
			// the project key and the repository name.
			urls = urls[0].split(GIT);
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったプルリクエストのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			urls = urls[1].split("/");
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったプルリクエストのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			String projectKey = urls[0];
			String repositoryName = urls[1];
			Repository repository = repositoryDao.getByName(projectId, 1, repositoryName);
			if (repository == null) {
				log.info("最もスターだったプルリクエストの取得に失敗しました。リポジトリを取得できませんでした[projectId=" + projectId
						+ ", repositoryName=" + repositoryName + "]");
				return false;
			}

			PullRequest pullRequest = pullRequestDao.findByNumber(repository.getId(), pullRequestNumber);

			if (pullRequest == null) {
				log.info("最もスターだったプルリクエストがデータベースから取得できませんでした[repositoryId=" + repository.getId()
						+ ", pullRequestNumber=" + pullRequestNumber + "]");
				return false;
			}

			// A pull request found by number in a repository of another project is rejected, so
			// the star's project must own it.
			if (!projectId.equals(pullRequest.getProjectId())) {
				log.info("最もスターだった情報のプロジェクトIDとプルリクエストのプロジェクトIDが一致しませんでした[star.projectId=" + projectId
						+ ", pullRequest.projectId=" + pullRequest.getProjectId() + "]");
				return false;
			}

			// The key has the form KEY/REPO#NUMBER, for example "PROJ/app#12".
			key = projectKey + "/" + repositoryName + "#" + String.valueOf(pullRequestNumber);
			title = pullRequest.getSummary();
			content = pullRequest.getDescription();
			created = pullRequest.getCreated();

			return true;
		}
	}

	class PullRequestCommentMostStarActivityCreater extends AbstractMostStarActivityCreater {

		@Override
		String getType() {
			return "pullRequest_comment";
		}

		/**
		 * The comment ID after #comment- leads to the pull request through the comment's
		 * pullRequestId, not through the number in the URL. The project ID check below ties that
		 * pull request to the star's project.
		 */
		@Override
		boolean doCreate(String url, Star star, User user) {
			Integer projectId = star.getProjectId();
			if (projectId == null) {
				log.info("最もスターだった情報からプロジェクトIDが取得できませんでした[starId=" + star.getId() + "]");
				return false;
			}

			if (!authorizationService.canReadPullRequest(user, projectId)) {
				log.info("最もスターだったプルリクエストの閲覧権限がありませんでした[projectId=" + projectId + ", userId=" + user.getId() + "]");
				return false;
			}

			String[] urls = url.split(COMMENT);
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったプルリクエストコメントのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			Integer commentId = null;
			try {
				commentId = Integer.parseInt(urls[1]);
			} catch (NumberFormatException e) {
				log.info("最もスターだったプルリクエストコメントのコメントIDの取得に失敗しました[url=" + url + ", pullRequestCommentId=" + urls[1] + "]");
				return false;
			}

			PullRequestComment comment = pullRequestCommentDao.get(commentId);
			if (comment == null) {
				log.info("最もスターだったプルリクエストコメントがデータベースから取得できませんでした[pullRequestCommentId=" + commentId + "]");
				return false;
			}

			PullRequest pullRequest = pullRequestDao.find(comment.getPullRequestId());

			if (pullRequest == null) {
				log.info("最もスターだったコメントが紐づくプルリクエストがデータベースから取得できませんでした[pullRequestId=" + comment.getPullRequestId()
						+ "]");
				return false;
			}

			if (!projectId.equals(pullRequest.getProjectId())) {
				log.info("最もスターだった情報のプロジェクトIDとプルリクエストのプロジェクトIDが一致しませんでした[star.projectId=" + projectId
						+ ", pullRequest.projectId=" + pullRequest.getProjectId() + "]");
				return false;
			}

			urls = urls[0].split("/pullRequests/");
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったプルリクエストコメントのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			// Here the number is kept as text and only used to build the key, unlike in
			// PullRequestMostStarActivityCreater, which parses it.
			String pullRequestNumber = urls[1];

			urls = urls[0].split(GIT);
			urls = urls[1].split("/");
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったプルリクエストコメントのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			String projectKey = urls[0];
			String repositoryName = urls[1];

			key = projectKey + "/" + repositoryName + "#" + String.valueOf(pullRequestNumber);
			title = pullRequest.getSummary();
			content = comment.getContent();
			created = comment.getCreated();

			return true;
		}
	}

	class PullRequestCommitMostStarActivityCreater extends AbstractMostStarActivityCreater {

		@Override
		String getType() {
			return "pullRequest_commit";
		}

		/**
		 * The text after #commit- is an integer revision record ID, loaded with revisionDao.get.
		 * The pull request is then found through that revision's repository and the number parsed
		 * from the URL.
		 */
		@Override
		boolean doCreate(String url, Star star, User user) {
			Integer projectId = star.getProjectId();
			if (projectId == null) {
				log.info("最もスターだった情報からプロジェクトIDが取得できませんでした[starId=" + star.getId() + "]");
				return false;
			}

			if (!authorizationService.canReadPullRequest(user, projectId)) {
				log.info("最もスターだったプルリクエストコミットの閲覧権限がありませんでした[projectId=" + projectId + ", userId=" + user.getId() + "]");
				return false;
			}

			String[] urls = url.split(COMMIT);
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったプルリクエストコミットのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			Integer rivisionId = null;
			try {
				rivisionId = Integer.parseInt(urls[1]);
			} catch (NumberFormatException e) {
				log.info("最もスターだったプルリクエストコミットのrivisionIdの取得に失敗しました[url=" + url + ", rivisionId=" + urls[1] + "]");
				return false;
			}

			Revision result = revisionDao.get(rivisionId);
			if (result == null) {
				log.info("最もスターだったプルリクエストのリビジョンの取得に失敗しました[url=" + url
						+ ", rivisionId=" + rivisionId + "]");
				return false;
			}

			urls = urls[0].split("/pullRequests/");
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったプルリクエストコメントのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			Integer pullRequestNumber = null;
			try {
				pullRequestNumber = Integer.parseInt(urls[1]);
			} catch (NumberFormatException e) {
				log.info("最もスターだったプルリクエストコミットのpullRequestNumberの取得に失敗しました[url=" + url + ", pullRequestNumber=" + urls[1] + "]");
				return false;
			}

			PullRequest pullRequest = pullRequestDao.findByNumber(result.getRepositoryId(), pullRequestNumber);

			if (pullRequest == null) {
				log.info("最もスターだったコミットが紐づくプルリクエストがデータベースから取得できませんでした[repositoryId=" + result.getRepositoryId()
						+ ", pullRequestNumber=" + pullRequestNumber + "]");
				return false;
			}

			if (!projectId.equals(pullRequest.getProjectId())) {
				log.info("最もスターだった情報のプロジェクトIDとプルリクエストのプロジェクトIDが一致しませんでした[star.projectId=" + projectId
						+ ", pullRequest.projectId=" + pullRequest.getProjectId() + "]");
				return false;
			}

			urls = urls[0].split("/git/");
			urls = urls[1].split("/");
			if (ArrayUtils.isEmpty(urls) || urls.length != 2) {
				log.info("最もスターだったプルリクエストコミットのurlの解析に失敗しました[url=" + url + "]");
				return false;
			}

			String projectKey = urls[0];
			String repositoryName = urls[1];

			key = projectKey + "/" + repositoryName + "#" + String.valueOf(pullRequestNumber);
			title = pullRequest.getSummary();
			// The displayed revision is the first 10 characters of the stored revision string, the
			// same length the Git creator uses.
			revision = result.getRevision().substring(0, 10);
			content = result.getMessage();
			created = result.getCreated();

			return true;
		}
	}

}
