/*
 * Builds Gantt chart data, either for one project or for the items a user is assigned across the
 * projects the viewer belongs to, and can write that data into an Excel workbook. The two item
 * methods fetch issues in a date range and add unfinished issues whose milestone falls in that
 * range. They then apply the status filter, work out each item's day offset from the chart start
 * and its length in days, and sort by offset. The group methods take those items, split them by a
 * numeric grouping code and attach milestones. The export methods pass the groups to
 * createGanttXls, which loads a template workbook from the classpath, draws month, day and
 * milestone headers, and writes one row per item with a bar of status-coloured cells; CellStyles
 * reads its base styles from that loaded template.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.TextProvider;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.dao.GanttItemDao;
import jp.co.cyrera.backlog.dao.IssueComponentDao;
import jp.co.cyrera.backlog.dao.IssueFixedVersionDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.ProjectUserDao;
import jp.co.cyrera.backlog.dto.GanttGroup;
import jp.co.cyrera.backlog.dto.GanttItem;
import jp.co.cyrera.backlog.entity.AbstractIssueLink;
import jp.co.cyrera.backlog.entity.AbstractIssueVersion;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.DisplayOrder;
import jp.co.cyrera.backlog.entity.Identity;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueComponent;
import jp.co.cyrera.backlog.entity.IssueFixedVersion;
import jp.co.cyrera.backlog.entity.Namable;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectUser;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.GanttService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.WorkFlowService;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.trickle.resource.Step;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.velocity.tools.generic.DateTool;

/**
 * ガント関連サービス。
 */
public class GanttServiceImpl extends BaseService implements GanttService {

    /**
     * Classpath resources that createGanttXls loads as the starting workbook; the project-column
     * variant is chosen before the hours variant, and each template must match the column order of
     * the header array used with it.
     */
    private static final String XLS_WITH_HOURS_AND_PROJECT_TEMPLATE_PATH = "jp/co/cyrera/backlog/service/gantt/ExportGantt_withHoursAndProject.xls";
    private static final String XLS_NORMAL_TEMPLATE_PATH = "jp/co/cyrera/backlog/service/gantt/ExportGantt.xls";
    private static final String XLS_WITH_HOURS_TEMPLATE_PATH = "jp/co/cyrera/backlog/service/gantt/ExportGantt_withHours.xls";

    /** 出力カラム(表示順) */
    private static final String[] XLS_HEADERS = { "key", "issueType", "summary", "component", "affectedVersion",
            "fixedVersion", "assigner", "startDate", "limitDate", "status" };

    /** 出力カラム(表示順、時間付き) */
    private static final String[] XLS_HEADERS_WITH_HOURS = { "key", "issueType", "summary", "component", "affectedVersion",
            "fixedVersion", "assigner", "startDate", "limitDate", "estimatedHours", "actualHours", "status" };

    /** 出力カラム(表示順、ユーザ単位集計) */
    private static final String[] XLS_HEADERS_WITH_HOURS_AND_PROJECT = { "key", "issueType", "summary", "project", "component",
            "affectedVersion", "fixedVersion", "assigner", "startDate", "limitDate", "estimatedHours", "actualHours",
            "status" };

    private static final Integer DISPLAY_ORDER_NOT_SET = -1;

    /**
     * Collaborators are injected through the setters below, and all of them must be set before any
     * public method runs.
     */
    private GanttItemDao ganttItemDao;

    private IssueFixedVersionDao issueFixedVersionDao;

    private IssueComponentDao issueComponentDao;

    private ProjectDao projectDao;

    private ProjectUserDao projectUserDao;

    private MilestoneService milestoneService;

    private IssueService issueService;

    private StatusService statusService;

    private WorkFlowService workFlowService;

    private SpaceService spaceService;

    public void setGanttItemDao(GanttItemDao ganttItemDao) {
        this.ganttItemDao = ganttItemDao;
    }

    public void setIssueFixedVersionDao(IssueFixedVersionDao issueFixedVersionDao) {
        this.issueFixedVersionDao = issueFixedVersionDao;
    }

    public void setIssueComponentDao(IssueComponentDao issueComponentDao) {
        this.issueComponentDao = issueComponentDao;
    }

    public void setProjectDao(ProjectDao projectDao) {
        this.projectDao = projectDao;
    }

    public void setProjectUserDao(ProjectUserDao projectUserDao) {
        this.projectUserDao = projectUserDao;
    }

    public void setMilestoneService(MilestoneService milestoneService) {
        this.milestoneService = milestoneService;
    }

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    public void setStatusService(StatusService statusService) {
        this.statusService = statusService;
    }

    public void setWorkFlowService(WorkFlowService workFlowService) {
        this.workFlowService = workFlowService;
    }

    public void setSpaceService(SpaceService spaceService) {
        this.spaceService = spaceService;
    }

    /**
     * Returns an empty list when user, projectId, startDate or endDate is null, when the project
     * does not exist, or when it belongs to a different space than the user; a null statusId only
     * means no status filter.
     */
    @Override
    public List<GanttItem> getGanttItems(User user, Integer projectId, Date startDate, Date endDate, Integer[] statusId) {
        if (user == null) {
            log.warn("user is null.");
            return Collections.emptyList();
        }

        if (projectId == null) {
            log.warn("projectId is null.");
            return Collections.emptyList();
        }

        if (startDate == null) {
            log.warn("startDate is null.");
            return Collections.emptyList();
        }
        if (endDate == null) {
            log.warn("endDate is null.");
            return Collections.emptyList();
        }
        // An empty array gives an empty status set, and isExcludeItem then keeps every item.
        if (statusId == null) {
            statusId = new Integer[0];
        }

        // 対象ステータスのSet作成
        Set<Integer> statusIdSet = new HashSet<Integer>();
        for (int i = 0; i < statusId.length; i++) {
            statusIdSet.add(statusId[i]);
        }

        // The project is loaded before anything else so that the space check and the parent-child
        // setting below have something to read.
        Project project = projectDao.getProject(projectId);
        if (project == null) {
            log.warn("project is not found.");
            return Collections.emptyList();
        }
        // A project from another space yields no items, even when projectId is valid.
        if (!project.getSpaceId().equals(user.getSpaceId())) {
            log.warn("project.spaceId != user.spaceId");
            return Collections.emptyList();
        }

        // The locale context comes from the current space, and unShiftTimeZone removes its time
        // zone shift, so the query runs with both the shifted and the unshifted range bounds.
        LocaleContext localeContext = LocaleUtil.createLocaleContext(getBacklogContext().getSpace(), null);

        // Digits are literal in SimpleDateFormat, so this gives the yyyy-mm-dd hh:mm:ss.fffffffff
        // shape that Timestamp.valueOf accepts, with the fraction always zero and any milliseconds
        // dropped.
        DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.000000000");
        // タイムゾーン補正を戻した日時でも検索する
        List<GanttItem> items = ganttItemDao.find(projectId, startDate, endDate,
                Timestamp.valueOf(timestampFormat.format(localeContext.unShiftTimeZone(startDate))), Timestamp.valueOf(timestampFormat.format(localeContext.unShiftTimeZone(endDate))));

        // マイルストーンの期日が期間内にある未完了の課題も取得
        if (statusId.length != 1 || (statusId.length == 1 && !statusId[0].equals(statusService.getClosedStatus(projectId).getId()))) {
            // Unfinished issues are added unless the filter is exactly one status equal to the
            // closed one; for example, a filter of only the closed id skips this query, while an
            // empty filter or closed plus another status runs it.
            List<GanttItem> notClosedIssues = ganttItemDao.getNotClosedIssues(new Integer[] { projectId });
            // filterNotClosedIssue also overwrites each kept issue's end date with the matching
            // milestone's reference date, and that date then drives the bar length below.
            List<GanttItem> includeNotClosedIssue = filterNotClosedIssue(startDate, endDate, notClosedIssues);
            items.addAll(includeNotClosedIssue);
        }

        // Truncating to midnight makes every offset count whole days from the first chart day,
        // whatever time of day startDate carries.
        long startDateMillis = DateUtils.truncate(startDate, Calendar.DAY_OF_MONTH).getTime();

        // Used below to fill in an end date for closed items that have none.
        Status closedStatus = statusService.getClosedStatus(projectId);

        // statusIdでフィルタ
        List<GanttItem> result = new ArrayList<GanttItem>();
        Set<Integer> parentIssueIdSet = new HashSet<Integer>();
        // Only items that pass the filter add their parent ids, so a parent is fetched just when
        // at least one of its children is shown.
        for (GanttItem item : items) {
            if (!isExcludeItem(item, statusIdSet)) {
                result.add(item);
                Integer parentIssueId = item.getParentIssueId();
                if (parentIssueId != null) {
                    // 該当とする親課題IDを収集
                    parentIssueIdSet.add(parentIssueId);
                }
            }
        }

        if (project.getUseParentChildIssue()) {
            // プロジェクトで親子課題機能が有効の場合

            // 既に取得済みの親課題IDを除去
            for (GanttItem ganttItem : result) {
                // Parents already in the result are removed from the id set so findByIds does not
                // return them a second time.
                parentIssueIdSet.remove(ganttItem.getId());
            }

            if (parentIssueIdSet.size() > 0) {
                List<GanttItem> parentIssue = null;

                // 親課題を取得
                parentIssue = ganttItemDao.findByIds(new ArrayList<Integer>(parentIssueIdSet));
                // Fetched parents are appended without the status filter, so a parent can appear
                // even when its own status is filtered out.
                result.addAll(parentIssue);
            }
        }

        // Every item, including appended parents, gets its day offset and its length in days here,
        // before sorting.
        for (GanttItem item : result) {
            if (item.getStartDate() != null) {
                // formatDuration with pattern "d" yields the whole-day count as text, such as 3
                // for a start three days and five hours after the chart's first midnight;
                // toNumberOrZero maps any unparsable text to 0.
                String days = DurationFormatUtils.formatDuration(item.getStartDate().getTime() - startDateMillis, "d");
                item.setDaysFromChartStart(toNumberOrZero(days));
                // A closed item with no end date takes the start time of the latest step in its
                // workflow history whose step id is the closed status; the scan runs from the
                // array's end backward, so the last matching step wins.
                if (item.getEndDate() == null && closedStatus.equals(item.getStatus())) {
                    Step[] steps = workFlowService.getHistory(item.getId());
                    for (int i = steps.length; i > 0; i--) {
                        if (steps[i - 1].getStepId().equals(closedStatus.getId())) {
                            item.setEndDate(steps[i - 1].getStart());
                            break;
                        }
                    }
                }
            } else {
                // With no start date the end date sets the offset; an item with neither date keeps
                // whatever offset it already had.
                if (item.getEndDate() != null) {
                    String days = DurationFormatUtils.formatDuration(item.getEndDate().getTime() - startDateMillis, "d");
                    item.setDaysFromChartStart(toNumberOrZero(days));
                }
            }
            if (item.getStartDate() != null && item.getEndDate() != null) {
                // One day is added so both ends count: a start and an end on the same day give 1,
                // and a start on day 2 with an end on day 4 gives 3.
                String days = DurationFormatUtils.formatDuration(item.getEndDate().getTime() + (3600 * 24 * 1000) - (item.getStartDate().getTime()), "d");
                item.setWorkDays(toNumberOrZero(days));
            } else {
                // A missing start or end date gives a one-day bar.
                item.setWorkDays(1);
            }
            // When the project has parent-child issues turned off, the parent link is cleared so
            // that callers see every item as standalone.
            if (!project.getUseParentChildIssue()) {
                item.setParentIssueId(null);
            }
        }

        Collections.sort(result, new Comparator<GanttItem>() {

            @Override
            public int compare(GanttItem o1, GanttItem o2) {
                // Ascending by day offset; Collections.sort is stable, so items with equal offsets
                // keep the order in which they were fetched and appended.
                return o1.getDaysFromChartStart() - o2.getDaysFromChartStart();
            }

        });

        return result;
    }

    /**
     * An empty set excludes nothing; otherwise an item is excluded when its status id is not in
     * the set.
     */
    private final boolean isExcludeItem(GanttItem item, Set<Integer> statusIdSet) {

        return statusIdSet.size() > 0 && !statusIdSet.contains(item.getStatusId());
    }

    /**
     * Grouping codes are 1 for assignee, 2 for milestone, 3 for component and 5 for parent issue;
     * any other code gives one unnamed group holding every item. The useParentChildIssue argument
     * is separate from the project setting that getGanttItems reads.
     */
    @Override
    public List<GanttGroup> getGanttGroups(User user, Integer projectId, Date startDate, Date endDate, int grouping,
            Integer[] statusId, boolean useParentChildIssue) {
        List<GanttItem> items = getGanttItems(user, projectId, startDate, endDate, statusId);

        List<Integer> issueIds = new ArrayList<Integer>();
        for (GanttItem item : items) {
            issueIds.add(item.getId());
        }

        // One batch lookup keyed by parent id replaces a query per item; items with no children
        // keep their child list unchanged.
        Map<Integer, List<Issue>> childIssuesMap = issueService.findByParentIssueIdAsMap(issueIds);

        for (GanttItem item : items) {
            List<Issue> childIssues = childIssuesMap.get(item.getId());
            if (childIssues != null) {
                item.setChildIssue(childIssues);
            }
        }

        List<GanttGroup> groups = new ArrayList<GanttGroup>();
        switch (grouping) {
            case 1:
                groupingAssignee(projectId, items, groups);
                break;
            case 2:
                groupingMilestone(projectId, items, groups);
                break;
            case 3:
                groupingComponent(projectId, items, groups);
                break;
            case 5:
                groupingParentIssue(projectId, items, groups);
                break;
            default:
                GanttGroup group = new GanttGroup();
                group.setGanttItems(items);
                groups.add(group);
                break;
        }

        // Every group receives the same milestone list instance for the range; when grouping
        // yields no groups, no milestones are fetched.
        if (groups.size() > 0) {
            List<Version> milestones = milestoneService.getMilestonesByDate(projectId, startDate, endDate);
            for (GanttGroup group : groups) {
                group.setMilestones(milestones);
            }
        }

        // sortByParentChild runs per group after grouping, so each group's own items are ordered
        // and no item moves between groups.
        if (useParentChildIssue) {
            for (GanttGroup ganttGroup : groups) {
                ganttGroup.sortByParentChild();
            }
        }

        return groups;
    }

    /**
     * The hours columns follow the project's burndown flag, the project column is never shown, the
     * sheet is named after the project key, and the range's milestones are fetched again for the
     * header row.
     */
    @Override
    public HSSFWorkbook exportXls(User user, Integer projectId, Date startDate, Date endDate, int grouping,
            Integer[] statusId, boolean useParentChildIssue) {
        List<GanttGroup> groups = getGanttGroups(user, projectId, startDate, endDate, grouping, statusId,
                useParentChildIssue);

        Project project = projectDao.getProject(projectId);
        Space space = spaceDao.getSpace(project.getSpaceId());

        List<Version> milestones = milestoneService.getMilestonesByDate(projectId, startDate, endDate);
        return createGanttXls(space, milestones, groups, Boolean.TRUE.equals(project.getUseBurndown()), false,
                project.getKey(), createExportGanttTitle(project, startDate, endDate), startDate, endDate);
    }

    /**
     * Returns items assigned to user, limited to the projects that loginUser belongs to; any null
     * user or date gives an empty list, a null statusId means no filter, and unlike the project
     * variant there is no space check and no parent fetch.
     */
    @Override
    public List<GanttItem> getUserGanttItems(User loginUser, User user, Date startDate, Date endDate, Integer[] statusId) {
        if (loginUser == null) {
            log.warn("loginUser is null.");
            return Collections.emptyList();
        }

        if (user == null) {
            log.warn("user is null.");
            return Collections.emptyList();
        }

        if (startDate == null) {
            log.warn("startDate is null.");
            return Collections.emptyList();
        }

        if (endDate == null) {
            log.warn("endDate is null.");
            return Collections.emptyList();
        }

        if (statusId == null) {
            statusId = new Integer[0];
        }

        // 対象ステータスのSet作成
        Set<Integer> statusIdSet = new HashSet<Integer>();
        for (int i = 0; i < statusId.length; i++) {
            statusIdSet.add(statusId[i]);
        }

        LocaleContext localeContext = LocaleUtil.createLocaleContext(getBacklogContext().getSpace(), null);

        DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.000000000");
        // With no memberships for the viewer there is nothing to search, so the method returns
        // before touching the DAO.
        Integer[] projectIds = getProjectIds(loginUser.getId());
        if (projectIds.length == 0) {
            return Collections.emptyList();
        } else {
            // タイムゾーン補正を戻した日時でも検索する
            List<GanttItem> items = ganttItemDao.findByUserId(user.getId(), projectIds, startDate, endDate,
                    Timestamp.valueOf(timestampFormat.format(localeContext.unShiftTimeZone(startDate))), Timestamp.valueOf(timestampFormat.format(localeContext.unShiftTimeZone(endDate))));

            // マイルストーンの期日が期間内にある未完了の課題も取得
            if (statusId.length != 1 || (statusId.length == 1 && !statusId[0].equals(statusService.getClosedStatus(null).getId()))) {
                // Same skip rule as the project variant, except that the closed status is looked
                // up with a null project id rather than per project.
                List<GanttItem> notClosedIssues = ganttItemDao.getNotClosedIssuesByAssigneeAndAccessUser(projectIds, user.getId());
                List<GanttItem> includeNotClosedIssue = filterNotClosedIssue(startDate, endDate, notClosedIssues);
                items.addAll(includeNotClosedIssue);
            }

            // Offsets are measured from startDate's midnight, just as in getGanttItems.
            long startDateMillis = DateUtils.truncate(startDate, Calendar.DAY_OF_MONTH).getTime();

            Status closedStatus = statusService.getClosedStatus(null);

            // statusIdでフィルタ
            List<GanttItem> result = new ArrayList<GanttItem>();
            // Filtering and the date arithmetic share one loop here; the date rules match
            // getGanttItems step for step.
            for (GanttItem item : items) {
                if (isExcludeItem(item, statusIdSet)) {
                    continue;
                } else {
                    result.add(item);
                }
                if (item.getStartDate() != null) {
                    String days = DurationFormatUtils.formatDuration(item.getStartDate().getTime() - startDateMillis, "d");
                    item.setDaysFromChartStart(toNumberOrZero(days));
                    if (item.getEndDate() == null && closedStatus.equals(item.getStatus())) {
                        Step[] steps = workFlowService.getHistory(item.getId());
                        for (int i = steps.length; i > 0; i--) {
                            if (steps[i - 1].getStepId().equals(closedStatus.getId())) {
                                item.setEndDate(steps[i - 1].getStart());
                                break;
                            }
                        }
                    }
                } else {
                    if (item.getEndDate() != null) {
                        String days = DurationFormatUtils.formatDuration(item.getEndDate().getTime() - startDateMillis, "d");
                        item.setDaysFromChartStart(toNumberOrZero(days));
                    }
                }
                if (item.getStartDate() != null && item.getEndDate() != null) {
                    String days = DurationFormatUtils.formatDuration(item.getEndDate().getTime() + (3600 * 24 * 1000) - (item.getStartDate().getTime()), "d");
                    item.setWorkDays(toNumberOrZero(days));
                } else {
                    item.setWorkDays(1);
                }
                // The parent-child setting is read from each item's own project, because items can
                // come from several projects.
                if (!item.getProject().getUseParentChildIssue()) {
                    item.setParentIssueId(null);
                }
            }

            // Sorted by offset with the same stable comparator as the project variant.
            Collections.sort(result, new Comparator<GanttItem>() {

                @Override
                public int compare(GanttItem o1, GanttItem o2) {
                    return o1.getDaysFromChartStart() - o2.getDaysFromChartStart();
                }

            });

            return result;
        }
    }

    /**
     * Maps memberships to project ids in DAO order and keeps any duplicates the DAO returns; an
     * empty membership list gives an empty array.
     */
    private final Integer[] getProjectIds(Integer userId) {
        List<ProjectUser> projectUsers = projectUserDao.findByUserId(userId);
        int size = projectUsers.size();
        if (size == 0) {
            return new Integer[0];
        }
        Integer[] projectIds = new Integer[size];
        for (int i = 0; i < size; i++) {
            projectIds[i] = projectUsers.get(i).getProjectId();
        }
        return projectIds;
    }

    /**
     * Keeps each unfinished issue that has a fixed version whose reference date lies in the
     * inclusive range from startDate to endDate, and sets its end date to the first such version
     * in list order; with a range of days 1 to 30 and versions on day 40 and then day 10, the
     * day-10 version is used.
     */
    private List<GanttItem> filterNotClosedIssue(Date startDate, Date endDate, List<GanttItem> notClosedIssues) {

        // An empty input returns early, so the batch query never runs with an empty id list.
        if (notClosedIssues.isEmpty()) {
            return Collections.emptyList();
        }

        List<GanttItem> items = new ArrayList<GanttItem>();

        ArrayList<Integer> ids = new ArrayList<Integer>(notClosedIssues.size());
        for (GanttItem item : notClosedIssues) {
            ids.add(item.getId());
        }
        // One query loads the fixed versions of all candidates, and collectIssueLink then splits
        // them by issue id.
        List<IssueFixedVersion> fixedVersions = issueFixedVersionDao.findByIssueIds(ids);
        Map<Integer, List<AbstractIssueLink>> map = collectIssueLink(fixedVersions);

        for (GanttItem notClosedIssue : notClosedIssues) {
            // An issue with no fixed version gets null from the map, getVersions turns that into
            // an empty list, and the issue is dropped.
            List<Version> milestones = getVersions(map.get(notClosedIssue.getId()));
            for (Version milestone : milestones) {
                Date referenceDate = milestone.getReferenceDate();
                if (referenceDate != null && ((referenceDate.compareTo(startDate) >= 0) && (referenceDate.compareTo(endDate) <= 0))) {
                    notClosedIssue.setEndDate(milestone.getReferenceDate());
                    items.add(notClosedIssue);
                    break;
                }
            }
        }

        return items;
    }

    /**
     * List(IssueVersionまたはIssueComponent)を課題IDでグルーピングしたMapを返します。
     * 
     * @param components グルーピング対象の<code>List</code>
     * @return グルーピングしたMap<課題ID, IssueVersionまたはIssueComponentのList>
     */
    private Map<Integer, List<AbstractIssueLink>> collectIssueLink(List<? extends AbstractIssueLink> issueLinks) {
        // An empty input gives an immutable empty map, which callers only read; otherwise the
        // links for each issue keep their input order.
        if (issueLinks.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer, List<AbstractIssueLink>> issueLinkMap = new HashMap<Integer, List<AbstractIssueLink>>();
        for (AbstractIssueLink issueLink : issueLinks) {
            List<AbstractIssueLink> linkList = issueLinkMap.get(issueLink.getIssueId());
            if (linkList == null) {
                linkList = new ArrayList<AbstractIssueLink>();
                issueLinkMap.put(issueLink.getIssueId(), linkList);
            }
            linkList.add(issueLink);
        }
        return issueLinkMap;
    }

    /**
     * Every element must be an AbstractIssueVersion, or the cast throws ClassCastException; a null
     * list gives an immutable empty list.
     */
    public List<Version> getVersions(List<AbstractIssueLink> issueVersions) {
        if (issueVersions == null) {
            return Collections.emptyList();
        }
        List<Version> versions = new ArrayList<Version>(issueVersions.size());
        for (AbstractIssueLink issueVersion : issueVersions) {
            versions.add(((AbstractIssueVersion) issueVersion).getVersion());
        }
        return versions;
    }

    /**
     * Code 4 groups by project, and each group gets the milestones of its own project; any other
     * code gives one group whose milestones come from every distinct project among the items.
     */
    @Override
    public List<GanttGroup> getUserGanttGroups(User loginUser, User user, Date startDate, Date endDate, int grouping,
            Integer[] statusId) {
        List<GanttItem> items = getUserGanttItems(loginUser, user, startDate, endDate, statusId);

        List<GanttGroup> groups = new ArrayList<GanttGroup>();
        switch (grouping) {
            case 4:
                groupingProject(items, groups);
                if (groups.size() > 0) {
                    for (GanttGroup group : groups) {
                        group.setMilestones(milestoneService.getMilestonesByDate(((Project) group.getTarget()).getId(),
                                startDate, endDate));
                    }
                }
                break;
            default:
                GanttGroup group = new GanttGroup();
                group.setGanttItems(items);
                groups.add(group);

                // The set collects each project id once, so the milestone query gets each project
                // just once.
                Set<Integer> projectIdSet = new HashSet<Integer>();
                for (GanttItem item : items) {
                    if (!projectIdSet.contains(item.getProject().getId())) {
                        projectIdSet.add(item.getProject().getId());
                    }
                }
                group.setMilestones(milestoneService.getMilestonesByProjectIdsAndDate(projectIdSet.toArray(new Integer[0]),
                        startDate, endDate));
                break;
        }

        return groups;
    }

    /**
     * Always uses the template with hours and project columns, passes no milestones, so the
     * milestone row stays blank, and names the sheet after the user.
     */
    @Override
    public HSSFWorkbook exportUserXls(User loginUser, User user, Date startDate, Date endDate, int grouping,
            Integer[] statusId) {
        List<GanttGroup> groups = getUserGanttGroups(loginUser, user, startDate, endDate, grouping, statusId);
        Space space = spaceDao.getSpace(loginUser.getSpaceId());
        return createGanttXls(space, Arrays.asList(new Version[0]), groups, true, true, user.getName(),
                createExportUserGanttTitle(user, startDate, endDate), startDate, endDate);
    }

    /**
     * Loads the chosen template and writes rows 0 to 3 as title and months, day numbers,
     * milestones, and headers with the filter, then one row per item from row 4 on. Template row 4
     * supplies the fixed-column styles, any exception comes back wrapped in RuntimeException, and
     * the template stream is closed in finally.
     */
    public HSSFWorkbook createGanttXls(Space space, List<Version> milestones, List<GanttGroup> groups,
            boolean withHours, boolean withProject, String sheetName, String title, Date startDate, Date endDate) {
        InputStream is = null;
        try {
            String template;
            String[] templateHeaders;
            if (withProject) {
                template = XLS_WITH_HOURS_AND_PROJECT_TEMPLATE_PATH;
                templateHeaders = XLS_HEADERS_WITH_HOURS_AND_PROJECT;
            } else if (withHours) {
                template = XLS_WITH_HOURS_TEMPLATE_PATH;
                templateHeaders = XLS_HEADERS_WITH_HOURS;
            } else {
                template = XLS_NORMAL_TEMPLATE_PATH;
                templateHeaders = XLS_HEADERS;
            }

            is = getClass().getClassLoader().getResourceAsStream(template);

            HSSFWorkbook workbook = new HSSFWorkbook(is);

            TextProvider textProvider = getTextProvider();

            // Day columns start right after the fixed columns; with the normal header array of ten
            // entries, the first day goes to column index 10.
            int offsetOfDayStart = templateHeaders.length;

            String[] headers = templateHeaders.clone();
            HSSFSheet sheet = workbook.getSheetAt(0);
            // WorkbookUtil replaces characters that Excel forbids in sheet names and shortens
            // names longer than 31 characters.
            workbook.setSheetName(0, createSafeSheetName(sheetName));

            // Columns without their own width in the template become two characters wide, which
            // keeps the day grid narrow.
            sheet.setDefaultColumnWidth(2);

            // CellStyles reads styles from template cells at the first day column in rows 0, 1 and
            // 3, so it must be built before the loop below rewrites those cells.
            CellStyles cellStyles = new CellStyles(workbook, offsetOfDayStart);

            // ヘッダ文言
            HSSFRow titleAndMonthRow = sheet.getRow(0);
            HSSFCell titleCell = titleAndMonthRow.getCell(0);
            // The title goes into the first cell of row 0, and the month labels share that row to
            // its right.
            titleCell.setCellValue(new HSSFRichTextString(title));

            HSSFRow milestoneRow = sheet.getRow(2);

            HSSFRow headerRow = sheet.getRow(3);
            for (int i = 0; i < offsetOfDayStart; i++) {
                // Labels come from the text provider under "lbl." plus the header key, for example
                // lbl.summary.
                headerRow.getCell(i).setCellValue(new HSSFRichTextString(textProvider.getText("lbl." + headers[i])));
            }

            // Month labels have the form yyyy/MM and appear only in the column where each month
            // starts.
            DateFormat monthFormat = new SimpleDateFormat("yyyy/MM");

            HSSFRow dateRow = sheet.getRow(1);

            // 日付ヘッダ
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            // Starting at -1, which matches no Calendar month, makes the first day always open a
            // month cell.
            int currentMonth = -1;

            HSSFCell currentMonthCell = null;
            int offset = offsetOfDayStart;
            // Counts the day columns drawn; every item row later repeats exactly this many
            // columns.
            short days = 0;
            // The index of the last item row written, used for the print area.
            int totalRows = 0;

            // A working copy, so milestones can be removed once placed without changing the
            // caller's list.
            List<Version> leftOverMilestones = new ArrayList<Version>();
            leftOverMilestones.addAll(milestones);
            HSSFColor.HSSFColorPredefined COLOR_HOLIDAY = HSSFColor.HSSFColorPredefined.GREY_25_PERCENT;
            HSSFColor.HSSFColorPredefined COLOR_MILESTONE = HSSFColor.HSSFColorPredefined.LAVENDER;
            HSSFColor.HSSFColorPredefined COLOR_MILESTONE_BORDER = HSSFColor.HSSFColorPredefined.VIOLET;
            // The loop stops once the calendar reaches or passes endDate, so endDate itself gets
            // no column when it falls at the same time of day as startDate. For example, a start
            // on a Monday and an end on the following Monday give 7 day columns.
            while (cal.getTime().before(endDate)) {
                // Row 1 gets the day of month, shaded grey on Saturdays and Sundays.
                HSSFCell dayCell = createCell(dateRow, cellStyles.day, offset, cal.get(Calendar.DATE));

                if (isHoliday(cal)) {
                    fillColor(workbook, dayCell, COLOR_HOLIDAY);
                }
                // When the month changes, the previous month's label is merged across row 0 up to
                // the column before this one; starting on the 30th of a 31-day month at column 10,
                // columns 10 and 11 are merged when the new month opens at column 12.
                if (currentMonth != cal.get(Calendar.MONTH)) {
                    if (currentMonthCell != null) {
                        sheet.addMergedRegion(new CellRangeAddress(0, 0, currentMonthCell
                                .getColumnIndex(), offset - 1));
                    }
                    currentMonth = cal.get(Calendar.MONTH);
                    currentMonthCell = createCell(titleAndMonthRow, cellStyles.month, offset,
                            monthFormat.format(cal.getTime()));
                } else {
                    // Days inside a month get empty month-styled cells, so the merged region has
                    // uniform formatting.
                    createCell(titleAndMonthRow, cellStyles.month, offset, "");
                }
                // マイルストーン
                HSSFCell milestoneCell = createCell(milestoneRow, cellStyles.statusEmpty, offset, "");
                StringBuilder milestoneNames = new StringBuilder();
                List<Version> hitMilestones = new ArrayList<Version>();
                for (Version milestone : leftOverMilestones) {
                    // Date equality is exact, so a milestone is placed only when its reference
                    // date equals this step's instant, which carries startDate's time of day.
                    if (cal.getTime().equals(milestone.getReferenceDate())) {
                        if (milestoneNames.length() > 0) {
                            milestoneNames.append(",");
                        }
                        milestoneNames.append(milestone.getName());
                        hitMilestones.add(milestone);
                    }
                }
                // Several milestones on the same day share one cell, their names joined by commas,
                // with a lavender fill and a violet border.
                if (milestoneNames.length() > 0) {
                    milestoneCell.setCellValue(new HSSFRichTextString(milestoneNames.toString()));
                    fillColor(workbook, milestoneCell, COLOR_MILESTONE);
                    setBorderAround(workbook, milestoneCell, COLOR_MILESTONE_BORDER);
                    // ヒットしたマイルストーンは次の日以降をチェックする必要がないので、マイルストーンリストから除外
                    for (Version version : hitMilestones) {
                        leftOverMilestones.remove(version);
                    }
                } else {
                    // The null text clears any template value; weekend cells are still shaded.
                    milestoneCell.setCellValue((HSSFRichTextString) null);
                    if (isHoliday(cal)) {
                        fillColor(workbook, milestoneCell, COLOR_HOLIDAY);
                    }
                }
                // The header row's day cells stay blank, so the autofilter row also covers the day
                // columns.
                HSSFCell filterCell = createCell(headerRow, cellStyles.statusEmpty, offset, "");
                filterCell.setCellValue((HSSFRichTextString) null);
                if (isHoliday(cal)) {
                    fillColor(workbook, filterCell, COLOR_HOLIDAY);
                }
                // Calendar.add handles the rollover into the next month and year.
                cal.add(Calendar.DATE, 1);
                offset++;
                days++;
            }
            // The last month is merged after the loop, because only a month change triggers a
            // merge inside it; with zero days no month cell exists and nothing is merged.
            if (currentMonthCell != null) {
                sheet.addMergedRegion(new CellRangeAddress(0, 0, currentMonthCell.getColumnIndex(), offset - 1));
            }

            // Starts at the header row, and it is incremented before each item row is created, so
            // the first item lands in row 4.
            int rowNum = 3;
            int summaryMaxLength = 0;

            // The styles are read once per column and then shared by every item cell in that
            // column.
            HSSFRow baseStyleRow = sheet.getRow(rowNum + 1);
            HSSFCellStyle[] baseStyles = new HSSFCellStyle[headers.length];
            for (int i = 0; i < offsetOfDayStart; i++) {
                baseStyles[i] = baseStyleRow.getCell(i).getCellStyle();
                // Columns whose header key contains "Date", the start and limit dates, get the
                // localized export date format; this changes the shared style object itself.
                if (headers[i].indexOf("Date") > -1) {
                    baseStyles[i].setDataFormat(cellStyles.dateValueFormat);
                }
            }
            // Milestone and component grouping can place one item in several groups, and such an
            // item then gets one row per group.
            for (GanttGroup group : groups) {
                for (GanttItem item : group.getGanttItems()) {
                    Issue issue = null;
                    // Each row rereads the full issue; an issue that cannot be loaded gets no row,
                    // and rowNum does not advance for it.
                    issue = issueService.getIssueWithoutComment(item.getId());
                    if (issue == null) {
                        continue;
                    }
                    rowNum++;
                    HSSFRow itemRow = sheet.createRow(rowNum);
                    int styleIndex = 0;
                    int cellIndex = 0;

                    HSSFCell keyCell = createCell(itemRow, baseStyles[styleIndex++], cellIndex++, item.getKey());
                    // The key cell's text is replaced by a HYPERLINK formula that points to the
                    // space URL plus /view/ plus the key, and shows the key as the link text.
                    keyCell.setCellFormula("HYPERLINK(\"" + spaceService.getSpaceUrl(space)
                            + "/view/" + item.getKey() + "\", \"" + item.getKey() + "\")");

                    createCell(itemRow, baseStyles[styleIndex++], cellIndex++, issue.getIssueType().getName());
                    createCell(itemRow, baseStyles[styleIndex++], cellIndex++, item.getSummary());
                    if (summaryMaxLength < item.getSummary().length()) {
                        summaryMaxLength = item.getSummary().length();
                    }
                    // The project column is written only with the project template, which keeps
                    // the cell order in line with XLS_HEADERS_WITH_HOURS_AND_PROJECT.
                    if (withProject) {
                        createCell(itemRow, baseStyles[styleIndex++], cellIndex++, item.getProject().getName());
                    }
                    createCell(itemRow, baseStyles[styleIndex++], cellIndex++,
                            createNameAppended(issue.getComponents()));
                    createCell(itemRow, baseStyles[styleIndex++], cellIndex++,
                            createNameAppended(issue.getVersions()));
                    createCell(itemRow, baseStyles[styleIndex++], cellIndex++,
                            createNameAppended(issue.getFixedVersions()));
                    User assignee = item.getAssigner();
                    createCell(itemRow, baseStyles[styleIndex++], cellIndex++, assignee != null ? assignee.getName()
                            : "");
                    // Start and limit dates come from the reread issue rather than from the item,
                    // so the end date filled in above does not show here.
                    createCell(itemRow, baseStyles[styleIndex++], cellIndex++, issue.getStartDate());
                    createCell(itemRow, baseStyles[styleIndex++], cellIndex++, issue.getLimitDate());
                    // Estimated hours are spread evenly over the item's days and truncated to two
                    // decimals: 10 hours over 3 days gives 3.33 in each bar cell; without hours or
                    // an estimate the value stays 0.
                    double equalEstimateHours = 0;
                    if (withHours) {
                        createCell(itemRow, baseStyles[styleIndex++], cellIndex++, issue.getEstimatedHours());
                        createCell(itemRow, baseStyles[styleIndex++], cellIndex++, issue.getActualHours());
                        if (issue.getEstimatedHours() != null && issue.getEstimatedHours() > 0 && item.getWorkDays() > 0) {
                            equalEstimateHours = new BigDecimal(issue
                                    .getEstimatedHours().doubleValue()
                                    / item.getWorkDays()).setScale(2, BigDecimal.ROUND_DOWN)
                                    .doubleValue();
                        }
                    }
                    // The localized status label fills the last fixed column.
                    createCell(itemRow, baseStyles[styleIndex++], cellIndex++, issue.getStatusLocalizedLabel());

                    // The calendar is reset for each row to lay the empty dotted grid over all day
                    // columns, shading Saturdays and Sundays before the bar is drawn.
                    cal.setTime(startDate);
                    for (int i = 0; i < days; i++) {
                        HSSFCell baseCell = createCell(itemRow, cellStyles.statusEmpty, cellIndex + i, "");
                        if (isHoliday(cal)) {
                            fillColor(workbook, baseCell, COLOR_HOLIDAY);
                        }
                        cal.add(Calendar.DATE, 1);
                    }

                    // A negative offset is clamped to the first day column, and chartWidth, the
                    // last bar cell relative to startIndex, shrinks by the same amount: offset -2
                    // with 5 work days gives startIndex 0 and chartWidth 2, which is 3 cells.
                    int startIndex = item.getDaysFromChartStart() >= 0 ? item.getDaysFromChartStart() : 0;
                    int chartWidth = item.getDaysFromChartStart() >= 0 ? item.getWorkDays() - 1 : item
                            .getWorkDays() - 1 + item.getDaysFromChartStart();
                    boolean isOverflow = false;
                    // 最終日の列インデックスが日数以上ならチャート範囲外
                    if ((chartWidth + startIndex) >= days) {
                        chartWidth = days - startIndex - 1;
                        isOverflow = true;
                    }
                    // The bar style is picked by status id; see getStatusStyle for the mapping.
                    HSSFCellStyle chartStyle = cellStyles.getStatusStyle(issue.getStatus());
                    // A negative chartWidth, as for an item that ends before the chart starts,
                    // draws no bar cells.
                    for (int i = 0; i <= chartWidth; i++) {
                        HSSFCell chartCell = createCell(itemRow, chartStyle, cellIndex + startIndex + i,
                                equalEstimateHours);
                        if (chartWidth > 0) {
                            chartCell.getCellStyle().setShrinkToFit(true);
                        }
                    }
                    // An overflowing bar is followed, in the first column past the last day, by
                    // "... " and the item's end date in the ptn.dateFormat pattern without a time
                    // zone shift.
                    if (isOverflow) {
                        DateFormatUtil dateFormatUtil = new DateFormatUtil(new DateTool(), getBacklogContext()
                                .getLocaleContext());
                        createCell(itemRow, cellStyles.normal, cellIndex + startIndex + chartWidth + 1, "... "
                                + dateFormatUtil.formatNoShift(textProvider.getText("ptn.dateFormat"), item
                                        .getEndDate()));
                    }
                }
                totalRows = rowNum;
            }

            // The filter sits on header row 3 and spans every fixed column and day column.
            sheet.setAutoFilter(new CellRangeAddress(3, 3, 0, headers.length + days - 1));
            // The print area covers sheet 0 from column 0 to the last day column and from row 0 to
            // the last item row; with no item rows it covers row 0 only.
            workbook.setPrintArea(0, 0, headers.length + days - 1, 0, totalRows);
            return workbook;

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(is);
        }

    }

    /**
     * Returns the parsed integer, or 0 for text that is not an integer, including null, for which
     * Integer.valueOf also throws NumberFormatException.
     */
    private final Integer toNumberOrZero(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            // ignore
        }

        return 0;
    }

    /**
     * Groups are keyed by User, so merging relies on User's equals and hashCode, and that also
     * decides whether the synthetic id -1 users made for unassigned items fall into one group.
     */
    private void groupingAssignee(Integer projectId, List<GanttItem> items, List<GanttGroup> groups) {
        Map<User, GanttGroup> assigneeMap = new HashMap<User, GanttGroup>();

        final String unassignedLabel = getTextProvider().getText("lbl.notSet.assignee");

        for (GanttItem item : items) {
            User assignee = item.getAssigner();

            // 担当者なし
            if (assignee == null) {
                assignee = new User();
                assignee.setId(-1);
                assignee.setName(unassignedLabel);
            }

            if (!assigneeMap.containsKey(assignee)) {
                GanttGroup group = new GanttGroup();
                group.setName(assignee.getName());
                group.setTarget(assignee);
                group.addItem(item);

                assigneeMap.put(assignee, group);
            } else {
                assigneeMap.get(assignee).addItem(item);
            }
        }
        groups.addAll(assigneeMap.values());
        // A group named with the unassigned label sorts after all others; the remaining groups
        // sort by name in String order.
        Collections.sort(groups, new Comparator<GanttGroup>() {
            @Override
            public int compare(GanttGroup o1, GanttGroup o2) {
                if (unassignedLabel.equals(o1.getName())) {
                    return Integer.MAX_VALUE;
                }
                if (unassignedLabel.equals(o2.getName())) {
                    return Integer.MIN_VALUE;
                }
                return o1.getName().compareTo(o2.getName());
            }
        });
    }

    /**
     * Runs one fixed-version query per item and adds the item to the group of every milestone it
     * has. Items without one go to a synthetic id -1 milestone whose display order is
     * Integer.MAX_VALUE, so that group sorts last; groups are keyed by milestone id.
     */
    private void groupingMilestone(Integer projectId, List<GanttItem> items, List<GanttGroup> groups) {
        Map<Integer, GanttGroup> milestoneMap = new HashMap<Integer, GanttGroup>();

        for (GanttItem item : items) {
            List<AbstractIssueLink> issueFixedVersions = issueFixedVersionDao.findByIssueId(item
                    .getId());

            List<Version> milestones = new ArrayList<Version>(issueFixedVersions.size());
            for (AbstractIssueLink issueLink : issueFixedVersions) {
                milestones.add(((AbstractIssueVersion) issueLink).getVersion());
            }

            // マイルストーンなし
            if (milestones.size() == 0) {
                Version version = new Version();
                version.setId(-1);
                version.setName(getTextProvider().getText("lbl.notSet.milestone"));
                version.setDisplayOrder(Integer.MAX_VALUE);
                milestones.add(version);
            }

            for (Version milestone : milestones) {
                if (!milestoneMap.containsKey(milestone.getId())) {
                    GanttGroup group = new GanttGroup();
                    group.setName(milestone.getName());
                    group.setTarget(milestone);
                    group.addItem(item);

                    milestoneMap.put(milestone.getId(), group);
                } else {
                    milestoneMap.get(milestone.getId()).addItem(item);
                }
            }
        }
        groups.addAll(milestoneMap.values());
        Collections.sort(groups, new GanttGroupComparator<Version>());
    }

    /**
     * Works like groupingMilestone, using components and the lbl.notSet.category label, with one
     * component query per item.
     */
    private void groupingComponent(Integer projectId, List<GanttItem> items, List<GanttGroup> groups) {
        Map<Integer, GanttGroup> componentMap = new HashMap<Integer, GanttGroup>();

        for (GanttItem item : items) {
            List<AbstractIssueLink> issueComponents = issueComponentDao.findByIssueId(item.getId());

            List<Component> components = new ArrayList<Component>(issueComponents.size());
            for (AbstractIssueLink issueLink : issueComponents) {
                components.add(((IssueComponent) issueLink).getComponent());
            }

            if (components.size() == 0) {
                Component component = new Component();
                component.setId(-1);
                component.setName(getTextProvider().getText("lbl.notSet.category"));
                component.setDisplayOrder(Integer.MAX_VALUE);
                components.add(component);
            }

            for (Component component : components) {
                if (!componentMap.containsKey(component.getId())) {
                    GanttGroup group = new GanttGroup();
                    group.setName(component.getName());
                    group.setTarget(component);
                    group.addItem(item);

                    componentMap.put(component.getId(), group);
                } else {
                    componentMap.get(component.getId()).addItem(item);
                }
            }
        }
        groups.addAll(componentMap.values());
        Collections.sort(groups, new GanttGroupComparator<Component>());
    }

    /**
     * Items with neither a parent nor children are left out entirely. A child joins the group of
     * its parent's id and a parent joins the group of its own id, but the group's name and target
     * are set only when the parent item itself is present. Groups come out in HashMap order
     * without sorting.
     */
    public void groupingParentIssue(Integer projectId, List<GanttItem> items, List<GanttGroup> groups) {
        HashMap<Integer, GanttGroup> groupByParentIssueId = new HashMap<Integer, GanttGroup>();
        for (GanttItem item : items) {
            Issue issue = item.getIssue();
            Integer parentIssueId = issue.getParentIssueId();
            boolean isChild = parentIssueId != null;
            boolean isParent = item.getChildIssueCount() > 0;

            if (isChild || isParent) {
                Integer key = isChild ? parentIssueId : issue.getId();
                GanttGroup ganttGroup = groupByParentIssueId.get(key);
                if (ganttGroup == null) {
                    ganttGroup = new GanttGroup();
                    groupByParentIssueId.put(key, ganttGroup);
                }
                ganttGroup.addItem(item);
                if (isParent) {
                    ganttGroup.setName(issue.getSummary());
                    ganttGroup.setTarget(issue);
                }
            }
        }
        groups.addAll(groupByParentIssueId.values());
    }

    /**
     * Groups by Project equality and sorts them by display order, then by id, using
     * GanttGroupComparator.
     */
    private void groupingProject(List<GanttItem> items, List<GanttGroup> groups) {
        Map<Project, GanttGroup> projectMap = new HashMap<Project, GanttGroup>();

        for (GanttItem item : items) {
            Project project = item.getProject();
            if (!projectMap.containsKey(project)) {
                GanttGroup group = new GanttGroup();
                group.setName(project.getName());
                group.setTarget(project);
                group.addItem(item);

                projectMap.put(project, group);
            } else {
                projectMap.get(project).addItem(item);
            }
        }
        groups.addAll(projectMap.values());
        Collections.sort(groups, new GanttGroupComparator<Project>());
    }

    /**
     * Casts each group's target to T without a check, so a target of another type throws
     * ClassCastException. A null display order or id counts as -1: for example, null against 0
     * sorts the null first, and equal orders fall back to id order.
     */
    class GanttGroupComparator<T extends DisplayOrder & Identity> implements Comparator<GanttGroup> {
        @SuppressWarnings("unchecked")
        @Override
        public int compare(GanttGroup o1, GanttGroup o2) {
            return compareTarget((T)o1.getTarget(), (T)o2.getTarget());
        }

        private int compareTarget(T o1, T o2) {
            Integer d1 = o1.getDisplayOrder();
            Integer d2 = o2.getDisplayOrder();
            if (d1 == null) {
                d1 = DISPLAY_ORDER_NOT_SET;
            }
            if (d2 == null) {
                d2 = DISPLAY_ORDER_NOT_SET;
            }
            int cmp = d1.compareTo(d2);
            if (cmp != 0) {
                return cmp;
            }
            Integer id1 = o1.getId();
            Integer id2 = o2.getId();
            if (id1 == null) {
                id1 = DISPLAY_ORDER_NOT_SET;
            }
            if (id2 == null) {
                id2 = DISPLAY_ORDER_NOT_SET;
            }
            return id1.compareTo(id2);
        }
    }

    /**
     * Reuses a cell that is already in the row, keeping template cells in place, and replaces its
     * value and style; the other overloads always call createCell instead.
     */
    private HSSFCell createCell(HSSFRow row, HSSFCellStyle cellStyle, int i, String s) {
        HSSFCell cell = row.getCell(i);
        if (cell == null) {
            cell = row.createCell(i);
        }
        cell.setCellType(CellType.STRING);
        cell.setCellValue(new HSSFRichTextString(s));
        cell.setCellStyle(cellStyle);

        return cell;
    }

    /**
     * Used for the hours value that fills each bar cell.
     */
    private HSSFCell createCell(HSSFRow row, HSSFCellStyle cellStyle, int i, double d) {
        HSSFCell cell = row.createCell(i);
        cell.setCellType(CellType.NUMERIC);
        cell.setCellValue(d);
        cell.setCellStyle(cellStyle);
        return cell;
    }

    /**
     * A value is written only when f is not null.
     */
    private HSSFCell createCell(HSSFRow row, HSSFCellStyle cellStyle, int i, Float f) {
        HSSFCell cell = row.createCell(i);
        cell.setCellType(CellType.NUMERIC);
        if (f != null) {
            cell.setCellValue(f.doubleValue());
        }
        cell.setCellStyle(cellStyle);
        return cell;
    }

    /**
     * How the date appears depends on the data format of the given style, such as the export date
     * format set on the date columns.
     */
    private HSSFCell createCell(HSSFRow row, HSSFCellStyle cellStyle, int i, Date date) {
        HSSFCell cell = row.createCell(i);
        if (date != null) {
            cell.setCellValue(date);
        }
        cell.setCellStyle(cellStyle);
        return cell;
    }

    /**
     * CellUtil.setCellStyleProperties finds or creates a workbook style that matches the cell's
     * style plus these properties, so other cells that share the original style keep their look.
     */
    private void fillColor(HSSFWorkbook workbook, HSSFCell cell, final HSSFColor.HSSFColorPredefined colorIndex)
            throws Exception {
        CellUtil.setCellStyleProperties(cell, new HashMap<String, Object>() {

            {
                put(CellUtil.FILL_FOREGROUND_COLOR, colorIndex.getIndex());
                put(CellUtil.FILL_PATTERN, FillPatternType.SOLID_FOREGROUND);
            }
        });
    }

    /**
     * Property names are built per side, for example topBorderColor and borderTop, and each side
     * gets a medium border in the given colour through its own CellUtil call.
     */
    private void setBorderAround(HSSFWorkbook workbook, HSSFCell cell, final HSSFColor.HSSFColorPredefined color)
            throws Exception {
        for (int i = 0; i < AROUND_NAMES.length; i++) {
            int idx = i;
            CellUtil.setCellStyleProperties(cell, new HashMap<String, Object>() {
                {
                    put(AROUND_NAMES[idx] + "BorderColor", color.getIndex());
                    put("border" + StringUtils.capitalize(AROUND_NAMES[idx]), BorderStyle.MEDIUM);
                }
            });
        }
    }

    private static final String[] AROUND_NAMES = new String[] { "top", "right", "bottom", "left" };

    /**
     * Joins the names with commas and no spaces; an empty list makes n equal -1, the loop is
     * skipped, and the result is an empty string.
     */
    private final String createNameAppended(List<? extends Namable> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = list.size() - 1; i <= n; i++) {
            sb.append(list.get(i).getName());
            if (i != n) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Produces the project name followed by " ( start - end )", with both dates in the
     * ptn.dateFormat pattern and no time zone shift.
     */
    private final String createExportGanttTitle(Project project, Date startDate, Date endDate) {
        StringBuilder sb = new StringBuilder();
        DateFormatUtil dateFormatUtil = new DateFormatUtil(new DateTool(), getBacklogContext().getLocaleContext());
        String pattern = getTextProvider().getText("ptn.dateFormat");
        sb.append(project.getName());
        sb.append(" ( ");
        sb.append(dateFormatUtil.formatNoShift(pattern, startDate));
        sb.append(" - ");
        sb.append(dateFormatUtil.formatNoShift(pattern, endDate));
        sb.append(" )");
        return sb.toString();
    }

    /**
     * Same layout as the project title, using the user's name instead.
     */
    private final String createExportUserGanttTitle(User user, Date startDate, Date endDate) {
        StringBuilder sb = new StringBuilder();
        DateFormatUtil dateFormatUtil = new DateFormatUtil(new DateTool(), getBacklogContext().getLocaleContext());
        String pattern = getTextProvider().getText("ptn.dateFormat");
        sb.append(user.getName());
        sb.append(" ( ");
        sb.append(dateFormatUtil.formatNoShift(pattern, startDate));
        sb.append(" - ");
        sb.append(dateFormatUtil.formatNoShift(pattern, endDate));
        sb.append(" )");
        return sb.toString();
    }

    /**
     * 土日かどうかを判定します。
     * 
     * @param cal カレンダー
     * @return 土日なら<i>true</i>
     */
    private final boolean isHoliday(Calendar cal) {
        // Only Saturday and Sunday count; the day of week is read in the Calendar's own time zone.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }

    /**
     * シート名に使えない文字を置き換えて、シート名を作成します（ガントチャートエクスポートに使用）。
     * 
     * @param sheetName シート名
     * @return 無効な文字を置き換えた後のシート名
     */
    String createSafeSheetName(String sheetName) {
        // Kept package-private and separate from createGanttXls, so the sheet name rule can be
        // called on its own.
        return WorkbookUtil.createSafeSheetName(sheetName);
    }

    /**
     * Holds the styles that createGanttXls shares across many cells; changing one of these objects
     * changes every cell that uses it.
     */
    class CellStyles {

        private HSSFWorkbook workbook;

        HSSFCellStyle normal;

        HSSFCellStyle month;

        HSSFCellStyle day;

        short dateValueFormat;

        /**
         * Four bar styles, indexed by status id minus one.
         */
        HSSFCellStyle[] status = new HSSFCellStyle[4];

        HSSFCellStyle statusEmpty;

        HSSFCellStyle statusHoliday;

        public CellStyles(HSSFWorkbook workbook, int offsetOfDayStart) {

            this.workbook = workbook;

            HSSFSheet sheet = workbook.getSheetAt(0);

            // Month, day and empty-grid styles are taken from the template cells at the first day
            // column in rows 0, 1 and 3.
            month = sheet.getRow(0).getCell(offsetOfDayStart).getCellStyle();
            day = sheet.getRow(1).getCell(offsetOfDayStart).getCellStyle();

            statusEmpty = sheet.getRow(3).getCell(offsetOfDayStart).getCellStyle();
            // This changes the template's own style, so every cell already using it in the
            // template also gets the dotted grey border.
            setAroundBorder(statusEmpty, HSSFColor.HSSFColorPredefined.GREY_50_PERCENT.getIndex(), BorderStyle.DOTTED);

            // Registers the localized export date pattern in the workbook and keeps its format
            // index for the date columns.
            dateValueFormat = workbook.createDataFormat().getFormat(
                    getTextProvider().getText("ptn.gantt.export.dateFormat"));

            normal = createBaseCellStyle();
            normal.setFillBackgroundColor(HSSFColor.HSSFColorPredefined.AUTOMATIC.getIndex());
            normal.setFillForegroundColor(HSSFColor.HSSFColorPredefined.AUTOMATIC.getIndex());

            // The custom palette redefines the RGB values of predefined colour indices, so every
            // use of those indices in this workbook shows the new colours.
            HSSFPalette palette = workbook.getCustomPalette();
            HSSFFont statusFont = workbook.createFont();
            // One grey font is shared by all four status styles, so changing it changes every bar.
            statusFont.setColor(HSSFColor.HSSFColorPredefined.GREY_50_PERCENT.getIndex());

            status[0] = createBaseStatusCellStyle();
            palette.setColorAtIndex(HSSFColor.HSSFColorPredefined.ROSE.getIndex(), (byte) 255, (byte) 209, (byte) 209);
            status[0].setFillForegroundColor(HSSFColor.HSSFColorPredefined.ROSE.getIndex());
            status[0].setFillPattern(FillPatternType.SOLID_FOREGROUND);
            palette.setColorAtIndex(HSSFColor.HSSFColorPredefined.CORAL.getIndex(), (byte) 255, (byte) 170, (byte) 170);
            status[0].setFont(statusFont);

            status[1] = createBaseStatusCellStyle();
            palette.setColorAtIndex(HSSFColor.HSSFColorPredefined.LIGHT_CORNFLOWER_BLUE.getIndex(), (byte) 214,
                    (byte) 226, (byte) 239);
            status[1].setFillForegroundColor(HSSFColor.HSSFColorPredefined.LIGHT_CORNFLOWER_BLUE.getIndex());
            status[1].setFillPattern(FillPatternType.SOLID_FOREGROUND);
            palette.setColorAtIndex(HSSFColor.HSSFColorPredefined.CORNFLOWER_BLUE.getIndex(), (byte) 179, (byte) 192,
                    (byte) 239);
            status[1].setFont(statusFont);

            status[2] = createBaseStatusCellStyle();
            palette.setColorAtIndex(HSSFColor.HSSFColorPredefined.PALE_BLUE.getIndex(), (byte) 180, (byte) 221,
                    (byte) 215);
            status[2].setFillForegroundColor(HSSFColor.HSSFColorPredefined.PALE_BLUE.getIndex());
            status[2].setFillPattern(FillPatternType.SOLID_FOREGROUND);
            palette.setColorAtIndex(HSSFColor.HSSFColorPredefined.AQUA.getIndex(), (byte) 140, (byte) 185, (byte) 179);
            status[2].setFont(statusFont);

            status[3] = createBaseStatusCellStyle();
            palette.setColorAtIndex(HSSFColor.HSSFColorPredefined.SEA_GREEN.getIndex(), (byte) 199, (byte) 214,
                    (byte) 171);
            status[3].setFillForegroundColor(HSSFColor.HSSFColorPredefined.SEA_GREEN.getIndex());
            status[3].setFillPattern(FillPatternType.SOLID_FOREGROUND);
            palette.setColorAtIndex(HSSFColor.HSSFColorPredefined.DARK_YELLOW.getIndex(), (byte) 162, (byte) 179,
                    (byte) 147);
            status[3].setFont(statusFont);

            statusHoliday = createBaseCellStyle();
            statusHoliday.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
            statusHoliday.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            setAroundBorder(statusHoliday, HSSFColor.HSSFColorPredefined.GREY_50_PERCENT.getIndex(), BorderStyle.DOTTED);

        }

        /**
         * Status id 1 maps to status[0] and id 4 to status[3]; any id outside 1 to 4 throws
         * ArrayIndexOutOfBoundsException.
         */
        public HSSFCellStyle getStatusStyle(Status status) {
            return this.status[status.getId() - 1];
        }

        /**
         * Changes the given style in place, setting all four sides to the same colour and line
         * style.
         */
        private void setAroundBorder(HSSFCellStyle style, short baseColor, BorderStyle border) {
            style.setTopBorderColor(baseColor);
            style.setRightBorderColor(baseColor);
            style.setBottomBorderColor(baseColor);
            style.setLeftBorderColor(baseColor);
            style.setBorderTop(border);
            style.setBorderRight(border);
            style.setBorderBottom(border);
            style.setBorderLeft(border);
        }

        /**
         * Every call creates a new style in the workbook, with no wrapping and top alignment.
         */
        private HSSFCellStyle createBaseCellStyle() {
            HSSFCellStyle style = workbook.createCellStyle();
            style.setWrapText(false);
            style.setVerticalAlignment(VerticalAlignment.TOP);
            return style;

        }

        /**
         * Bar cells show their hours value in the 0.00 format, shrink to fit the narrow day
         * columns, and have dotted grey borders like the empty grid.
         */
        private HSSFCellStyle createBaseStatusCellStyle() {
            HSSFCellStyle style = workbook.createCellStyle();
            style.setWrapText(false);
            style.setVerticalAlignment(VerticalAlignment.TOP);
            style.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.00"));
            style.setShrinkToFit(true);
            setAroundBorder(style, HSSFColor.HSSFColorPredefined.GREY_50_PERCENT.getIndex(), BorderStyle.DOTTED);
            return style;
        }

    }

}
