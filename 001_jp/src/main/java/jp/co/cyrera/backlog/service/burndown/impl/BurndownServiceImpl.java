/*
 * Produces burndown charts for a project milestone as PNG bytes, and lists a project's active
 * milestones. getImageData resolves the project and milestone. It returns a cached BurndownImage
 * when that image is at least as new as the latest project, milestone or issue-summary change.
 * Otherwise it builds a BurndownChartModel through getBurndownChartModel, renders it with
 * writeChart or writeNewChart, and caches the result. Both writers turn the model's daily details
 * into actual, estimated and ideal time series, style a JFreeChart from the matching static
 * factory, and add fire, pin and active-assignee annotations through helpers of the same style.
 * All DAOs and the cache manager arrive through setters and must be set before these methods run.
 */
package jp.co.cyrera.backlog.service.burndown.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.cache.CacheBurndownManager;
import jp.co.cyrera.backlog.dao.BurndownDao;
import jp.co.cyrera.backlog.dao.CommonDao;
import jp.co.cyrera.backlog.dao.IssueFixedVersionSummaryDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.SpaceDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.dao.VersionDao;
import jp.co.cyrera.backlog.entity.IssueFixedVersionSummary;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.burndown.BurndownChartCategoryPlot;
import jp.co.cyrera.backlog.service.burndown.BurndownChartCategoryPlotNew;
import jp.co.cyrera.backlog.service.burndown.BurndownChartModel;
import jp.co.cyrera.backlog.service.burndown.BurndownImage;
import jp.co.cyrera.backlog.service.burndown.BurndownIssue;
import jp.co.cyrera.backlog.service.burndown.BurndownService;
import jp.co.cyrera.backlog.service.burndown.BurndownXYItemLabelGenerator;
import jp.co.cyrera.backlog.service.impl.BaseService;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYImageAnnotation;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.urls.StandardXYURLGenerator;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

/**
 * Extends BaseService for getBacklogContext, getTextProvider and log, which supply the space, the
 * localized labels and the debug logging used below.
 */
public class BurndownServiceImpl extends BaseService implements BurndownService {
    /**
     * Number of days subtracted from the start date to form the second bound that
     * getActiveMilestones passes to getActiveVersion.
     */
    private static int ACTIVE_MILESTONE_END_BUFFER_DATE = 1;

    /**
     * Step id passed as completedStepId when the project is flagged to count resolved issues as
     * done; CLOSED_STEP_ID is used otherwise.
     */
    private static int RESOLVED_STEP_ID = 3;

    private static int CLOSED_STEP_ID = 4;

    private static final Class<BurndownServiceImpl> CLASS = BurndownServiceImpl.class;

    /**
     * Marker images are decoded once at class load from resources next to this class, and every
     * chart shares them; the small variant serves charts under 500 px wide, the big one wider
     * charts.
     */
    private static final BufferedImage IMAGE_FIRE_SMALL = ImageUtils.createImage(CLASS
            .getResourceAsStream("fire-small.png"));

    private static final BufferedImage IMAGE_FIRE_BIG = ImageUtils.createImage(CLASS
            .getResourceAsStream("fire-big.png"));

    private static final BufferedImage IMAGE_NEW_FIRE_SMALL = ImageUtils
            .createImage(CLASS.getResourceAsStream("new_fire-small.png"));

    private static final BufferedImage IMAGE_NEW_FIRE_BIG = ImageUtils.createImage(CLASS
            .getResourceAsStream("new_fire-big.png"));

    /**
     * These pin images are shared, so addPinAnnotation draws its number on a copy and never on
     * these instances.
     */
    private static final BufferedImage IMAGE_PIN_YELLOW_SMALL = ImageUtils
            .createImage(CLASS.getResourceAsStream("pin-yellow-small.png"));

    private static final BufferedImage IMAGE_PIN_YELLOW_BIG = ImageUtils.createImage(CLASS
            .getResourceAsStream("pin-yellow-big.png"));

    /**
     * Injected by the setters below. Of these, only spaceDao is checked for null; without it,
     * getImageData always falls back to the original chart style.
     */
    private BurndownDao burndownDao;

    private ProjectDao projectDao;

    private SpaceDao spaceDao;

    private VersionDao versionDao;

    private CommonDao commonDao;

    private UserDao userDao;

    private IssueFixedVersionSummaryDao issueFixedVersionSummaryDao;

    private CacheBurndownManager cacheBurndownManager;

    public void setBurndownDao(BurndownDao burndownDao) {
        this.burndownDao = burndownDao;
    }

    public void setProjectDao(ProjectDao projectDao) {
        this.projectDao = projectDao;
    }

    @Override
    public void setSpaceDao(SpaceDao spaceDao) {
        this.spaceDao = spaceDao;
    }

    public void setVersionDao(VersionDao versionDao) {
        this.versionDao = versionDao;
    }

    public void setCommonDao(CommonDao commonDao) {
        this.commonDao = commonDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setIssueFixedVersionSummaryDao(IssueFixedVersionSummaryDao issueFixedVersionSummaryDao) {
        this.issueFixedVersionSummaryDao = issueFixedVersionSummaryDao;
    }

    public void setCacheBurndownManager(CacheBurndownManager cacheBurndownManager) {
        this.cacheBurndownManager = cacheBurndownManager;
    }

    /**
     * Dates are computed for the space's time zone. The database's current time is cut to the
     * start of the day and shifted by the space locale. That moment and a bound one buffer day
     * earlier go to getActiveVersion, whose query decides what counts as active.
     */
    @Override
    public List<Version> getActiveMilestones(Integer projectId) {
        LocaleContext locale = LocaleUtil.createLocaleContext(getBacklogContext().getSpace(), null);
        Date serverToday = DateUtil.truncate(commonDao.getNow(), Calendar.DATE);
        Date startDate = locale.shiftTimeZone(serverToday);
        // With a buffer of 1, a startDate of 00:00 on the 10th gives 00:00:00.001 on the 9th, one
        // millisecond past a whole day back.
        Date reverseBufferDate = new Date(DateUtil.addDate(startDate, -ACTIVE_MILESTONE_END_BUFFER_DATE).getTime() + 1);
        return versionDao.getActiveVersion(projectId, startDate, reverseBufferDate);
    }

    /**
     * Returns null when the id is null or names no milestone. Otherwise it loads that milestone's
     * burndown issues and has BurndownChartModel.total aggregate them, against the database's
     * current time and in the space's locale. completedStepId is handed to the model unchanged.
     */
    @Override
    public BurndownChartModel getBurndownChartModel(Integer completedStepId, Integer fixedVersionId) {
        if (fixedVersionId == null) {
            return null;
        }

        Version version = this.versionDao.getVersion(fixedVersionId);
        if (version == null) {
            return null;
        }

        List<BurndownIssue> issues = this.burndownDao.findByFixedVersionId(fixedVersionId);
        LocaleContext locale = LocaleUtil.createLocaleContext(getBacklogContext().getSpace(), null);
        BurndownChartModel model = new BurndownChartModel(version, completedStepId, locale, this.commonDao.getNow());
        model.total(issues);
        return model;

    }

    /**
     * Returns null when the project is missing, or when the milestone is missing or belongs to
     * another project. size gives the PNG width (x) and height (y) in pixels, and its width also
     * picks the small or big styling at 500 px. lang is used here only as part of the cache key.
     * useNewUI forces the newer style even when the licence does not ask for it.
     */
    @Override
    public BurndownImage getImageData(Integer projectId, Integer milestoneId, Point size, String lang,
            boolean useNewUI) {
        long created = ClockWrapper.now().getTime();
        Project project = getProject(projectId);
        if (project == null) {
            return null;
        }

        Version version = this.versionDao.getVersion(milestoneId);
        // Keeps a milestone from being rendered, and cached, under a project it does not belong
        // to.
        if (version == null || !(version.getProjectId().equals(projectId))) {
            return null;
        }

        // Get cache (with issue summarized date)
        long lastUpdated = Math.max(project.getUpdated().getTime(), version.getUpdated().getTime());
        // lastUpdated is the newest of the project's update, the milestone's update and the latest
        // issue summary's creation, and an image created at or after it is still current. Example:
        // project 1000, milestone 1500 and summary 1800 give 1800, so an image stamped 1700 is
        // stale and one stamped 1800 is reused.
        IssueFixedVersionSummary issueFixedVersionSummary = issueFixedVersionSummaryDao.getLatest(project.getId(),
                version.getId());
        // A milestone with no summary row leaves lastUpdated at the larger of the project and
        // milestone times.
        if (issueFixedVersionSummary != null) {
            lastUpdated = Math.max(lastUpdated, issueFixedVersionSummary.getCreated().getTime());
        }

        // The cache is looked up by project, milestone, pixel size and language, so each size and
        // language combination has its own entry.
        BurndownImage burndownImage = cacheBurndownManager.getBurndownChartImage(projectId, milestoneId, size, lang);
        if (burndownImage != null) {
            if (burndownImage.getCreated() >= lastUpdated) {
                if (log.isDebugEnabled()) {
                    log.debug("BurndownImage cache hit. [versionId=" + milestoneId + ",size=" + size.toString()
                            + ",lang=" + lang + "]");
                }

                return burndownImage;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("BurndownImage cache is old, so remove. [versionId=" + milestoneId + ",size="
                            + size.toString() + ",lang=" + lang + "]");
                }
                // The clear call is given no size or language. A fresh image is rendered and
                // cached below either way.
                cacheBurndownManager.clearBurndownChartImage(projectId, milestoneId);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("BurndownImage cache *miss*. [versionId=" + milestoneId + ",size=" + size.toString() + ",lang="
                    + lang + "]");
        }

        // Projects flagged to use resolved issues count step 3 as done, all others step 4; this
        // choice changes the totals the chart plots.
        BurndownChartModel model = getBurndownChartModel(
                project.getUseResolvedForChart().booleanValue() ? RESOLVED_STEP_ID : CLOSED_STEP_ID, milestoneId);

        // Rendered into memory so that the same bytes can be both cached and returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Without a SpaceDao the licence cannot be read, so only the original style is drawn. With
        // one, either the space licence or the caller's flag selects the newer style.
        if (spaceDao != null) {
            Space space = spaceDao.getSpace(projectDao.getProject(projectId).getSpaceId());
            Licence licence = space.getLicence();
            if (licence.isNewUI() || useNewUI) {
                writeNewChart(model, out, size);
            } else {
                writeChart(model, out, size);
            }
        } else {
            writeChart(model, out, size);
        }
        // The creation stamp is read before any data is read, so a change made while rendering is
        // newer than the image and makes it stale.
        burndownImage = new BurndownImage(out.toByteArray(), created);
        // Stored under the requested size and language, so the next call with the same key can
        // reuse it until lastUpdated moves past its creation stamp.
        cacheBurndownManager.cacheBurndownChartImage(projectId, milestoneId, size, lang, burndownImage);
        return burndownImage;
    }

    /**
     * A null id and an unknown project both yield null, which getImageData turns into a null
     * image.
     */
    private Project getProject(Integer projectId) {
        if (projectId == null) {
            return null;
        }
        Project project = projectDao.getProject(projectId);
        if (project == null) {
            return null;
        }

        return project;
    }

    /**
     * Draws the original-style chart into out as a PNG of size.x by size.y pixels. Series must be
     * added in the order actual, estimated, ideal, because the renderer settings below address
     * them as indices 0, 1 and 2. An empty model gives empty series, no annotations and hidden
     * value tick labels.
     */
    private void writeChart(BurndownChartModel model, OutputStream out, Point size) {
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        // Becomes the larger of the first day's actual and expected totals and sets the top of the
        // value axis.
        double startValue = 0;

        TimeSeries idealSeries = new TimeSeries(getTextProvider().getText("lbl.burndown.ideal"), Day.class);
        TimeSeries actualSeries = new TimeSeries(getTextProvider().getText("lbl.burndown.actual"), Day.class);
        TimeSeries estimatedSeries = new TimeSeries(getTextProvider().getText("lbl.burndown.estimated"), Day.class);

        if (model.isNotEmpty()) {
            for (int i = 0; i < model.getDetails().size(); i++) {
                BurndownChartModel.BurndownChartModelDetail detail = model.getDetails().get(i);
                // Each point sits at its begin date shifted into the space's time zone, while the
                // cutoff for the actual series compares unshifted times.
                Day day = new Day(model.getLocale().shiftTimeZone(detail.getBeginDate()));

                // ideal
                if (i == 0) {
                    // The ideal line has just two points, the first day's actual total and zero on
                    // the last day, and JFreeChart draws the straight line between them.
                    idealSeries.add(day, detail.getActualCountTotal());
                    startValue = Math.max(detail.getActualCountTotal(), detail.getExpectedCountTotal());
                } else if (i == model.getDetails().size() - 1) {
                    idealSeries.add(day, 0);
                }

                // actual
                if (model.getToday().getTime() >= detail.getBeginDate().getTime()) {
                    // Days that begin after the model's today are left out, so the actual line
                    // stops at today.
                    actualSeries.add(day, detail.getActualCountTotal());
                }

                // estimated
                if (i == model.getDetails().size() - 1) {
                    // The estimated series is forced to zero on the last day, whatever that day's
                    // expected total is, so it ends on the axis.
                    estimatedSeries.add(day, 0);
                } else {
                    estimatedSeries.add(day, detail.getExpectedCountTotal());
                }
            }
        }

        // This insertion order fixes the indices used for colours, shape and labels: 0 actual, 1
        // estimated, 2 ideal.
        dataset.addSeries(actualSeries);
        dataset.addSeries(estimatedSeries);
        dataset.addSeries(idealSeries);

        // The title is the milestone name followed by its formatted reference date. Tooltips are
        // requested and URLs are not.
        JFreeChart chart = createTimeSeriesChart(model.getVersion().getName() + " "
                + DateUtil.format(model.getVersion().getReferenceDate()), null, null, dataset, true, true, false, size);
        XYPlot categoryPlot = chart.getXYPlot();

        chart.getTitle().setFont(new Font("Arial", Font.PLAIN, getFontSize(12, size)));
        chart.getTitle().setPaint(new Color(51, 51, 51));

        // Alpha 0 makes the chart background fully transparent in the PNG.
        chart.setBackgroundPaint(new Color(235, 240, 223, 0));

        categoryPlot.setOutlineStroke(new BasicStroke(1 * getPointRate(size), BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        categoryPlot.setOutlinePaint(new Color(210, 210, 210));
        categoryPlot.getDomainAxis().setAxisLineVisible(false);

        chart.getTitle().setPadding(0, 0, 5, 0);
        chart.setPadding(new RectangleInsets(0, 0, 0, 5));

        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) categoryPlot.getRenderer();
        // Line width scales with getRate: 3 px under 500 px wide, 4.5 px at 500 or more.
        renderer.setStroke(new BasicStroke(3 * getRate(size), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        // Red for actual, green for estimated, grey for ideal, following the indices fixed by the
        // dataset order.
        renderer.setSeriesPaint(0, new Color(255, 0, 0));
        renderer.setSeriesPaint(1, new Color(129, 180, 26));
        renderer.setSeriesPaint(2, new Color(200, 200, 200));

        // hide item labels of the actual series
        renderer.setSeriesItemLabelsVisible(0, false);

        // point shape of the actual series
        float pointSize = 5 * getPointRate(size);
        // A circle centred on each actual point: at 600 px wide, pointSize is 10, so the ellipse
        // spans -5 to 5 around the point.
        renderer.setSeriesShape(0, new Ellipse2D.Float(-pointSize / 2, -pointSize / 2, pointSize, pointSize));

        // The generator gets the whole model to build label text; series 0 stays unlabelled
        // through the earlier visibility setting.
        BurndownXYItemLabelGenerator categoryItemLabelGenerator = new BurndownXYItemLabelGenerator(model);
        renderer.setBaseItemLabelGenerator(categoryItemLabelGenerator);

        renderer.setBaseItemLabelFont(new Font("Arial", Font.BOLD, getFontSize(12, size)));
        renderer.setBaseItemLabelPaint(new Color(51, 51, 51));

        // The factory built the renderer with shapes off, so only the actual series gets filled
        // markers.
        renderer.setSeriesShapesVisible(0, true);
        renderer.setSeriesShapesFilled(0, true);
        renderer.setBaseFillPaint(new Color(255, 0, 0));

        // Annotations need at least one detail, because the helpers read the first and last
        // details directly.
        if (model.isNotEmpty()) {
            addActiveAnnotation(renderer, model, size);
            addBurnAnnotation(renderer, model, size);
            addPinAnnotation(renderer, model, model.getDetails().get(0), size); // 最初
            addPinAnnotation(renderer, model, model.getTodayDetail(), size); // 本日
        }

        LegendTitle legend = chart.getLegend();
        legend.setBorder(0, 0, 0, 0);
        legend.setItemFont(new Font("Arial", Font.PLAIN, getFontSize(11, size)));
        legend.setHorizontalAlignment(HorizontalAlignment.RIGHT);

        DateAxis domainAxis = new DateAxis();
        // Tick spacing in days comes from the model, and labels use month/day without leading
        // zeros, e.g. 3/7.
        domainAxis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, model.getTickDays()));
        domainAxis.setDateFormatOverride(new SimpleDateFormat("M/d"));
        domainAxis.setTickLabelFont(new Font("Arial", Font.PLAIN, getFontSize(9, size)));
        domainAxis.setAxisLineVisible(false);
        domainAxis.setTickMarksVisible(false);

        XYPlot plot = chart.getXYPlot();
        // Dashed vertical gridlines: the dash is 2 px on and 2 px off under 500 px wide, and 4 on
        // and 4 off at 500 or more; the line width follows the same rate.
        plot.setDomainGridlineStroke(new BasicStroke(1 * getPointRate(size), BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND, 1.0f, new float[] { 2 * getPointRate(size), 2 * getPointRate(size) }, 0.f));
        plot.setDomainGridlinePaint(new Color(208, 208, 208));
        plot.setDomainAxis(domainAxis);

        // The cast holds because createTimeSeriesChart built the range axis as a NumberAxis.
        NumberAxis numberAxis = (NumberAxis) categoryPlot.getRangeAxis();
        numberAxis.setTickLabelFont(new Font("Arial", Font.PLAIN, getFontSize(9, size)));
        numberAxis.setAxisLineVisible(false);
        numberAxis.setTickMarksVisible(false);
        numberAxis.setAutoRange(false);
        // A fixed range with 20% headroom over the starting value, e.g. a startValue of 50 gives 0
        // to 60.
        numberAxis.setRange(0, startValue + (startValue / 5));
        numberAxis.setTickUnit(new NumberTickUnit(model.getTickValue()));
        // Value tick labels appear only when the model has data.
        numberAxis.setTickLabelsVisible(model.isNotEmpty());

        plot.setRangeGridlinesVisible(false);

        plot.setRangeTickBandPaint(new Color(240, 240, 240));

        // writeChartAsPNG declares IOException, which is rethrown here as the unchecked
        // BacklogRuntimeException.
        try {
            ChartUtilities.writeChartAsPNG(out, chart, size.x, size.y);
        } catch (IOException e) {
            throw new BacklogRuntimeException("");
        }
    }

    /**
     * Used only by the newer style. By use, this paints series 2, the ideal line.
     */
    private Color idealLineColor = new Color(0xBABABA);

    /**
     * Paints series 0, the actual line, and fills the disc of each new-style pin.
     */
    private Color planLineColor = new Color(0x4CAF93);

    /**
     * Paints series 1, the estimated line.
     */
    private Color actualLineColor = new Color(0xEDA62A);

    /**
     * Fills the range tick bands behind the plot.
     */
    private Color bgStripeColor = new Color(0xF3F3F3);

    /**
     * Outlines the plot area.
     */
    private Color frameColor = new Color(0xBABABA);

    /**
     * Colours the dashed day gridlines.
     */
    private Color gridColor = new Color(0xD4D4D4);

    /**
     * Colours the legend entries and the tick labels of both axes.
     */
    private Color labelColor = new Color(0x444444);

    /**
     * Colours the pointer text and arrows of the new active-day annotations.
     */
    private Color goodJobColor = new Color(0xEF7959);

	/**
	 * Prepares data exactly as writeChart does, with the same series order of 0 actual, 1
	 * estimated, 2 ideal, so any change to that logic belongs in both writers. It builds the plot
	 * through createNewTimeSeriesChart and applies the newer styling: a thicker frame, thinner
	 * lines, tiny point markers, dark red item labels, coloured legend and tick text, and the new
	 * annotation helpers.
	 */
	private void writeNewChart(BurndownChartModel model, OutputStream out, Point size) {

        TimeSeriesCollection dataset = new TimeSeriesCollection();
        double startValue = 0;

        TimeSeries idealSeries = new TimeSeries(getTextProvider().getText("lbl.burndown.ideal"), Day.class);
        TimeSeries actualSeries = new TimeSeries(getTextProvider().getText("lbl.burndown.actual"), Day.class);
        TimeSeries estimatedSeries = new TimeSeries(getTextProvider().getText("lbl.burndown.estimated"), Day.class);

        if (model.isNotEmpty()) {
            for (int i = 0; i < model.getDetails().size(); i++) {
                BurndownChartModel.BurndownChartModelDetail detail = model.getDetails().get(i);
                Day day = new Day(model.getLocale().shiftTimeZone(detail.getBeginDate()));

                // ideal
                if (i == 0) {
                    idealSeries.add(day, detail.getActualCountTotal());
                    // startValue later fixes the top of the value axis at 1.2 times this figure.
                    startValue = Math.max(detail.getActualCountTotal(), detail.getExpectedCountTotal());
                } else if (i == model.getDetails().size() - 1) {
                    idealSeries.add(day, 0);
                }

                // actual
                if (model.getToday().getTime() >= detail.getBeginDate().getTime()) {
                    actualSeries.add(day, detail.getActualCountTotal());
                }

                // estimated
                if (i == model.getDetails().size() - 1) {
                    estimatedSeries.add(day, 0);
                } else {
                    estimatedSeries.add(day, detail.getExpectedCountTotal());
                }
            }
        }

        dataset.addSeries(actualSeries);
        dataset.addSeries(estimatedSeries);
        dataset.addSeries(idealSeries);

        JFreeChart chart = createNewTimeSeriesChart(model.getVersion().getName() + " "
                + DateUtil.format(model.getVersion().getReferenceDate()), null, null, dataset, true, true, false, size);
        XYPlot categoryPlot = chart.getXYPlot();

        chart.getTitle().setFont(new Font("Arial", Font.PLAIN, getFontSize(12, size)));
        chart.getTitle().setPaint(new Color(51, 51, 51));

        chart.setBackgroundPaint(new Color(235, 240, 223, 0));

        // The frame is 2 px wide under 500 px wide and 4 px at 500 or more.
        categoryPlot.setOutlineStroke(new BasicStroke(2 * getPointRate(size), BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        categoryPlot.setOutlinePaint(this.frameColor);
        categoryPlot.getDomainAxis().setAxisLineVisible(false);

        // Leaves 13 px under the title instead of the 5 px used by writeChart.
        chart.getTitle().setPadding(0, 0, 13, 0);
        chart.setPadding(new RectangleInsets(0, 0, 0, 5));

        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) categoryPlot.getRenderer();
        // Lines are 2 px under 500 px wide and 3 px at 500 or more.
        renderer.setStroke(new BasicStroke(2 * getRate(size), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        renderer.setSeriesPaint(0, this.planLineColor);
        renderer.setSeriesPaint(1, this.actualLineColor);
        renderer.setSeriesPaint(2, this.idealLineColor);

        // hide item labels of the actual series
        renderer.setSeriesItemLabelsVisible(0, false);

        // point shape of the actual series
        float pointSize = 1 * getPointRate(size);
        // pointSize is only 1 or 2, so actual points barely stand out from the line.
        renderer.setSeriesShape(0, new Ellipse2D.Float(-pointSize / 2, -pointSize / 2, pointSize, pointSize));

        BurndownXYItemLabelGenerator categoryItemLabelGenerator = new BurndownXYItemLabelGenerator(model);
        renderer.setBaseItemLabelGenerator(categoryItemLabelGenerator);

        renderer.setBaseItemLabelFont(new Font("Arial", Font.BOLD, getFontSize(12, size)));
        renderer.setBaseItemLabelPaint(new Color(0xCC0000));

        renderer.setSeriesShapesVisible(0, true);
        renderer.setSeriesShapesFilled(0, true);
        renderer.setBaseFillPaint(new Color(255, 0, 0));

        if (model.isNotEmpty()) {
            // Guarded like writeChart, because the helpers read the first and last details and the
            // today detail.
            addNewActiveAnnotation(renderer, model, size);
            addNewBurnAnnotation(renderer, model, size);
            addNewPinAnnotation(renderer, model, model.getDetails().get(0), size); // 最初
            addNewPinAnnotation(renderer, model, model.getTodayDetail(), size); // 本日
        }

        LegendTitle legend = chart.getLegend();
        legend.setBorder(0, 0, 0, 0);
        legend.setItemFont(new Font("Arial", Font.PLAIN, getFontSize(11, size)));
        legend.setHorizontalAlignment(HorizontalAlignment.RIGHT);

        // Legend text colour is set per series index on the renderer, so all three indices are
        // set.
        renderer.setLegendTextPaint(0, this.labelColor);
        renderer.setLegendTextPaint(1, this.labelColor);
        renderer.setLegendTextPaint(2, this.labelColor);

        DateAxis domainAxis = new DateAxis();
        domainAxis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, model.getTickDays()));
        domainAxis.setDateFormatOverride(new SimpleDateFormat("M/d"));
        domainAxis.setTickLabelFont(new Font("Arial", Font.PLAIN, getFontSize(9, size)));
        domainAxis.setTickLabelPaint(this.labelColor);
        domainAxis.setAxisLineVisible(false);
        domainAxis.setTickMarksVisible(false);

        XYPlot plot = chart.getXYPlot();
        plot.setDomainGridlineStroke(new BasicStroke(1 * getPointRate(size), BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND, 1.0f, new float[] { 2 * getPointRate(size), 2 * getPointRate(size) }, 0.f));
        plot.setDomainGridlinePaint(this.gridColor);
        plot.setDomainAxis(domainAxis);

        NumberAxis numberAxis = (NumberAxis) categoryPlot.getRangeAxis();
        numberAxis.setTickLabelFont(new Font("Arial", Font.PLAIN, getFontSize(9, size)));
        numberAxis.setTickLabelPaint(this.labelColor);
        numberAxis.setAxisLineVisible(false);
        numberAxis.setTickMarksVisible(false);
        numberAxis.setAutoRange(false);
        // The same 20% headroom rule as writeChart, e.g. a startValue of 30 gives 0 to 36.
        numberAxis.setRange(0, startValue + (startValue / 5));
        numberAxis.setTickUnit(new NumberTickUnit(model.getTickValue()));
        numberAxis.setTickLabelsVisible(model.isNotEmpty());

        plot.setRangeGridlinesVisible(false);

        plot.setRangeTickBandPaint(this.bgStripeColor);

        try {
            // IOException is rethrown as BacklogRuntimeException, as in writeChart.
            ChartUtilities.writeChartAsPNG(out, chart, size.x, size.y);
        } catch (IOException e) {
            throw new BacklogRuntimeException("");
        }

    }

    /**
     * Truncates toward zero: base 9 at rate 1.5 gives 13, base 12 gives 18, and under 500 px wide
     * the base size is kept.
     */
    private int getFontSize(int baseSize, Point size) {
        return (int) (getRate(size) * baseSize);
    }

    /**
     * Scale based on width only: charts under 500 px wide use 1, wider ones use 1.5, and the
     * height never matters.
     */
    private float getRate(Point size) {
        return size.x < 500 ? 1 : 1.5f;
    }

    /**
     * Whole-step scale for strokes, dashes and points: 1 under 500 px wide, 2 otherwise.
     */
    private float getPointRate(Point size) {
        return size.x < 500 ? 1 : 2;
    }

    /**
     * Places a fire image on every day returned by getBurnDays, with its bottom-left corner at
     * that day's start and actual total, so the image rises up and to the right of the point.
     */
    private void addBurnAnnotation(XYLineAndShapeRenderer renderer, BurndownChartModel model, Point size) {
        for (BurndownChartModel.BurndownChartModelDetail detail : model.getBurnDays()) {
            Day day = new Day(model.getLocale().shiftTimeZone(detail.getBeginDate()));
            XYImageAnnotation imageAnnotation = new XYImageAnnotation(day.getFirstMillisecond(),
                    detail.getActualCountTotal(), getFireImage(size), RectangleAnchor.BOTTOM_LEFT);
            renderer.addAnnotation(imageAnnotation);
        }
    }

    /**
     * Same placement as addBurnAnnotation, using the new-style fire images.
     */
    private void addNewBurnAnnotation(XYLineAndShapeRenderer renderer, BurndownChartModel model, Point size) {
        for (BurndownChartModel.BurndownChartModelDetail detail : model.getBurnDays()) {
            Day day = new Day(model.getLocale().shiftTimeZone(detail.getBeginDate()));
            XYImageAnnotation imageAnnotation = new XYImageAnnotation(day.getFirstMillisecond(),
                    detail.getActualCountTotal(), getNewFireImage(size), RectangleAnchor.BOTTOM_LEFT);
            renderer.addAnnotation(imageAnnotation);
        }
    }

    /**
     * Draws the day's actual total, truncated to an int, onto a copy of the pin image and anchors
     * the image's bottom centre on that day's point. Counts of three or more digits use a base
     * font size of 9 instead of 10. The text is centred in the image, then moved right and up by a
     * third of the font size, and down one pixel.
     */
    private void addPinAnnotation(XYLineAndShapeRenderer renderer, BurndownChartModel model,
            BurndownChartModel.BurndownChartModelDetail detail, Point size) {
        // A copy is needed, because drawing on the static image would leave this count stamped
        // into every later chart.
        BufferedImage baseImage = copy(getPinImage(size));
        Graphics2D g = baseImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        String s = String.valueOf((int) detail.getActualCountTotal());
        int fontSize = 0;
        if (s.length() >= 3) {
            fontSize = getFontSize(9, size);
        } else {
            fontSize = getFontSize(10, size);
        }
        g.setFont(new Font("Arial", Font.PLAIN, fontSize));
        FontMetrics metrics = g.getFontMetrics();
        g.setColor(Color.BLACK);
        g.drawString(
                s,
                (baseImage.getWidth() - metrics.stringWidth(s)) / 2 + (fontSize / 3),
                metrics.getAscent() + (baseImage.getHeight() - metrics.getAscent()) / 2 - (fontSize / 3) + 1);
        g.dispose();

        Day day = new Day(model.getLocale().shiftTimeZone(detail.getBeginDate()));
        XYImageAnnotation annotation = new XYImageAnnotation(day.getFirstMillisecond(), detail.getActualCountTotal(),
                baseImage, RectangleAnchor.BOTTOM);
        renderer.addAnnotation(annotation);
    }

    /**
     * Builds a disc marker on a blank transparent canvas: a planLineColor oval with the day's
     * truncated total written in white on it. The image's centre is anchored on the day's point.
     */
    private void addNewPinAnnotation(XYLineAndShapeRenderer renderer, BurndownChartModel model,
            BurndownChartModel.BurndownChartModelDetail detail, Point size) {
        BufferedImage baseImage = copy(getNewPinImage(size));
        Graphics2D g = baseImage.createGraphics();

        g.setColor(this.planLineColor);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // With the 25 px canvas, the oval spans x 4 to 25 and y 2 to 23, a 21 by 21 px disc.
        g.fillOval(4, 2, baseImage.getWidth() - 4, baseImage.getHeight() - 4);

        // Truncation drops any fraction, e.g. 12.7 is shown as 12, and the digit count picks the
        // font size below.
        String s = String.valueOf((int) detail.getActualCountTotal());
        int fontSize = 0;
        if (s.length() >= 3) {
            fontSize = getFontSize(9, size);
        } else {
            fontSize = getFontSize(10, size);
        }
        g.setFont(new Font("Arial", Font.PLAIN, fontSize));
        FontMetrics metrics = g.getFontMetrics();
        g.setColor(Color.WHITE);
        // Example: if a size-10 count measures 12 px wide on the 25 px canvas, x is (25 - 12) / 2
        // + 3 = 9.
        g.drawString(s, (baseImage.getWidth() - metrics.stringWidth(s)) / 2 + (fontSize / 3),
                metrics.getAscent() + (baseImage.getHeight() - metrics.getAscent()) / 2 - (fontSize / 3) + 2);
        g.dispose();

        Day day = new Day(model.getLocale().shiftTimeZone(detail.getBeginDate()));
        XYImageAnnotation annotation = new XYImageAnnotation(day.getFirstMillisecond(), detail.getActualCountTotal(),
                baseImage, RectangleAnchor.CENTER);
        renderer.addAnnotation(annotation);
    }

    /**
     * Returns a new ABGR image of the same size holding src's pixels. getData hands back a copy of
     * the raster, so drawing on the result never changes src.
     */
    private BufferedImage copy(BufferedImage src) {
        BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Raster data = src.getData();
        dest.setData(data);
        return dest;
    }

    /**
     * Uses the same 500 px width threshold as getRate; the other image getters below follow it
     * too.
     */
    private BufferedImage getFireImage(Point size) {
        return size.x < 500 ? IMAGE_FIRE_SMALL : IMAGE_FIRE_BIG;
    }

    private BufferedImage getNewFireImage(Point size) {
        return size.x < 500 ? IMAGE_NEW_FIRE_SMALL : IMAGE_NEW_FIRE_BIG;
    }

    private BufferedImage getPinImage(Point size) {
        return size.x < 500 ? IMAGE_PIN_YELLOW_SMALL : IMAGE_PIN_YELLOW_BIG;
    }

    /**
     * Creates a new transparent canvas on each call, 25 px square under 500 px wide and 34 px
     * otherwise.
     */
    private BufferedImage getNewPinImage(Point size) {
        return size.x < 500 ? new BufferedImage(25, 25, BufferedImage.TYPE_INT_ARGB)
                : new BufferedImage(34, 34, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Adds one pointer annotation for each active day with at least one assignee, pointing at that
     * day's actual total and labelled by getUserNames. The direction depends on where the day
     * falls. Above half of the first day's total, the angle is 60, 90 or 120 degrees; otherwise it
     * is 300, 270 or 240, for the first, middle or last third of the span between the first and
     * last details.
     */
    private void addActiveAnnotation(XYLineAndShapeRenderer renderer, BurndownChartModel model, Point size) {
        float total = model.getDetails().get(0).getActualCountTotal();
        Date start = model.getDetails().get(0).getBeginDate();
        Date end = model.getDetails().get(model.getDetails().size() - 1).getBeginDate();
        // unit is a third of the span in milliseconds. Example: for a 30-day span unit is 10 days,
        // so a day 12 days in, with 40 left from a start of 50, falls in the middle third above
        // half and gets 90 degrees with TOP_CENTER. With a single detail unit is 0, and every day
        // takes the last-third branch.
        long unit = (end.getTime() - start.getTime()) / 3;

        for (BurndownChartModel.BurndownChartModelDetail detail : model.getActiveDays()) {
            // A day with no assignees has no names to show, so it gets no annotation.
            if (detail.getActiveAssignerId().size() == 0) {
                continue;
            }

            int angle = 45;
            TextAnchor anchor = TextAnchor.TOP_LEFT;

            if (detail.getActualCountTotal() > total / 2) {
                if (start.getTime() + unit > detail.getBeginDate().getTime()) {
                    angle = 60;
                    anchor = TextAnchor.TOP_LEFT;
                } else if (start.getTime() + unit * 2 > detail.getBeginDate().getTime()) {
                    angle = 90;
                    anchor = TextAnchor.TOP_CENTER;
                } else {
                    angle = 120;
                    anchor = TextAnchor.TOP_RIGHT;
                }
            } else {
                if (start.getTime() + unit > detail.getBeginDate().getTime()) {
                    angle = 300;
                    anchor = TextAnchor.TOP_LEFT;
                } else if (start.getTime() + unit * 2 > detail.getBeginDate().getTime()) {
                    angle = 270;
                    anchor = TextAnchor.TOP_CENTER;
                } else {
                    angle = 240;
                    anchor = TextAnchor.TOP_RIGHT;
                }
            }

            Day day = new Day(model.getLocale().shiftTimeZone(detail.getBeginDate()));
            XYPointerAnnotation annotation = new XYPointerAnnotation(getUserNames(detail.getActiveAssignerId()),
                    day.getFirstMillisecond(), detail.getActualCountTotal(), 0.017453292519943295 * angle);
            annotation.setBaseRadius(30.0);
            annotation.setTextAnchor(anchor);
            annotation.setPaint(Color.BLACK);
            annotation.setArrowPaint(Color.BLACK);
            annotation.setFont(new Font("Arial", Font.PLAIN, getFontSize(8, size)));
            renderer.addAnnotation(annotation);
        }
    }

    /**
     * Uses the same angle and anchor rules as addActiveAnnotation; it differs only in the
     * goodJobColor text and arrow and a 5-unit arrow width.
     */
    private void addNewActiveAnnotation(XYLineAndShapeRenderer renderer, BurndownChartModel model, Point size) {
        float total = model.getDetails().get(0).getActualCountTotal();
        Date start = model.getDetails().get(0).getBeginDate();
        Date end = model.getDetails().get(model.getDetails().size() - 1).getBeginDate();
        long unit = (end.getTime() - start.getTime()) / 3;

        for (BurndownChartModel.BurndownChartModelDetail detail : model.getActiveDays()) {
            if (detail.getActiveAssignerId().size() == 0) {
                continue;
            }

            int angle = 45;
            TextAnchor anchor = TextAnchor.TOP_LEFT;

            if (detail.getActualCountTotal() > total / 2) {
                if (start.getTime() + unit > detail.getBeginDate().getTime()) {
                    angle = 60;
                    anchor = TextAnchor.TOP_LEFT;
                } else if (start.getTime() + unit * 2 > detail.getBeginDate().getTime()) {
                    angle = 90;
                    anchor = TextAnchor.TOP_CENTER;
                } else {
                    angle = 120;
                    anchor = TextAnchor.TOP_RIGHT;
                }
            } else {
                if (start.getTime() + unit > detail.getBeginDate().getTime()) {
                    angle = 300;
                    anchor = TextAnchor.TOP_LEFT;
                } else if (start.getTime() + unit * 2 > detail.getBeginDate().getTime()) {
                    angle = 270;
                    anchor = TextAnchor.TOP_CENTER;
                } else {
                    angle = 240;
                    anchor = TextAnchor.TOP_RIGHT;
                }
            }

            Day day = new Day(model.getLocale().shiftTimeZone(detail.getBeginDate()));
            XYPointerAnnotation annotation = new XYPointerAnnotation(getUserNames(detail.getActiveAssignerId()),
                    day.getFirstMillisecond(), detail.getActualCountTotal(), 0.017453292519943295 * angle);
            annotation.setBaseRadius(30.0);
            annotation.setTextAnchor(anchor);
            annotation.setPaint(this.goodJobColor);
            annotation.setArrowPaint(this.goodJobColor);
            annotation.setArrowWidth(5);
            annotation.setFont(new Font("Arial", Font.PLAIN, getFontSize(8, size)));
            renderer.addAnnotation(annotation);
        }
    }

    /**
     * Builds the pointer label: the users' names joined by sep1, then sep2, then one comment
     * picked at random from a comma-separated localized text. Example: two users give first name,
     * sep1, second name, sep2, comment. Each id is looked up separately through userDao.
     */
    private String getUserNames(List<Integer> activeAssignerIds) {
        String sep1 = getTextProvider().getText("msg.burndownChart.activeDay.1");
        String sep2 = getTextProvider().getText("msg.burndownChart.activeDay.2");

        String[] randomComments = StringUtils.split(
                getTextProvider().getText("msg.burndownChart.activeDay.randomComments"), ',');
        // RandomUtils.nextInt(n) returns 0 to n-1, so any entry can be chosen, and the chosen
        // comment stays in the cached image until that entry is replaced.
        String randomComment = randomComments[RandomUtils.nextInt(randomComments.length)];

        StringBuilder names = new StringBuilder();

        for (Integer activeAssignerId : activeAssignerIds) {
            User activeUser = this.userDao.getUserByUserId(activeAssignerId);
            if (names.length() > 0) {
                names.append(sep1);
            }
            names.append(activeUser.getName());
        }

        names.append(sep2);
        names.append(randomComment);

        return names.toString();
    }

    /**
     * Assembles a line chart with a date axis on a BurndownChartCategoryPlot, which also receives
     * the pixel size. The renderer starts with lines on and shapes off; writeChart later turns on
     * shapes for series 0, replaces the date axis and fixes the value range. Tooltip and URL
     * generators are attached only when their flags are true, and the writers pass true and false.
     */
    public static JFreeChart createTimeSeriesChart(String title, String timeAxisLabel, String valueAxisLabel,
            XYDataset dataset, boolean legend, boolean tooltips, boolean urls, Point size) {
        ValueAxis timeAxis = new DateAxis(timeAxisLabel);
        timeAxis.setLowerMargin(0.02);
        timeAxis.setUpperMargin(0.02);

        NumberAxis valueAxis = new NumberAxis(valueAxisLabel);
        valueAxis.setAutoRangeIncludesZero(false);

        XYPlot plot = new BurndownChartCategoryPlot(dataset, timeAxis, valueAxis, null, size);
        StandardXYToolTipGenerator generator = null;
        if (tooltips) {
            generator = StandardXYToolTipGenerator.getTimeSeriesInstance();
        }
        StandardXYURLGenerator generator1 = null;
        if (urls) {
            generator1 = new StandardXYURLGenerator();
        }
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        renderer.setBaseToolTipGenerator(generator);
        renderer.setURLGenerator(generator1);
        plot.setRenderer(renderer);

        // With legend true the chart carries a LegendTitle, which the writers fetch through
        // getLegend and style.
        return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
    }

    /**
     * Identical to createTimeSeriesChart except that the plot is a BurndownChartCategoryPlotNew,
     * which the newer style relies on.
     */
    public static JFreeChart createNewTimeSeriesChart(String title, String timeAxisLabel, String valueAxisLabel,
            XYDataset dataset, boolean legend, boolean tooltips, boolean urls, Point size) {
        ValueAxis timeAxis = new DateAxis(timeAxisLabel);
        timeAxis.setLowerMargin(0.02);
        timeAxis.setUpperMargin(0.02);

        NumberAxis valueAxis = new NumberAxis(valueAxisLabel);
        valueAxis.setAutoRangeIncludesZero(false);

        XYPlot plot = new BurndownChartCategoryPlotNew(dataset, timeAxis, valueAxis, null, size);
        StandardXYToolTipGenerator generator = null;
        if (tooltips) {
            generator = StandardXYToolTipGenerator.getTimeSeriesInstance();
        }
        StandardXYURLGenerator generator1 = null;
        if (urls) {
            generator1 = new StandardXYURLGenerator();
        }
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        renderer.setBaseToolTipGenerator(generator);
        renderer.setURLGenerator(generator1);
        plot.setRenderer(renderer);

        return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
    }

}
