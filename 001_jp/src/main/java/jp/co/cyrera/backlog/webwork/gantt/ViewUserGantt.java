/*
 * Serves one user's gantt chart page and its Excel export. The framework fills userId, reload and
 * the condition through the @RequestParam setters. Both execute and exportUserGanttXls return
 * "error.notfound" for a blank or unreadable userId. Both then give the condition a start date
 * seven days back when it has none, and end the range the condition's span in months after that
 * start. execute fills statuses, ganttGroups, conditionString, profile, fileName and holidays for
 * the view to read through the getters. The export builds a workbook from the same kind of range
 * and writes it to the response as a file download.
 */
package jp.co.cyrera.backlog.webwork.gantt;

import com.opensymphony.webwork.ServletActionContext;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.dto.GanttGroup;
import jp.co.cyrera.backlog.dto.gantt.AbstractGanttCondition;
import jp.co.cyrera.backlog.dto.gantt.ViewUserGanttCondition;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserProfile;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.support.DownloadHelper;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Shows one user's gantt chart and exports it to Excel. The condition starts at its defaults and
 * takes the request's condition.* values.
 */
public class ViewUserGantt extends AbstractViewGantt implements ViewUserGanttConditionAware, Serializable {

    private static final long serialVersionUID = -4439157998972454796L;

    private UserService userService;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Gives the base class this action's condition object, typed as the abstract gantt condition.
     */
    @Override
    AbstractGanttCondition getGanttCondition() {
        return condition;
    }

    public String getUserId() {
        return userId;
    }

    @RequestParam
    public void setUserId(String userId) {
        this.userId = userId;
    }

    private boolean reload = false;
    private String userId;
    private ViewUserGanttCondition condition = new ViewUserGanttCondition();
    private String fileName;
    private UserProfile profile;

    public boolean isReload() {
        return reload;
    }

    @RequestParam
    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public ViewUserGanttCondition getCondition() {
        return condition;
    }

    @RequestParam
    @Override
    public void setCondition(ViewUserGanttCondition condition) {
        this.condition = condition;
    }

    public String getFileName() {
        return fileName;
    }

    public UserProfile getProfile() {
        return profile;
    }

    /**
     * Starts as an empty immutable list, so the getter returns a list rather than null when
     * execute stops early with an error result.
     */
    private List<GanttGroup> ganttGroups = Collections.emptyList();
    protected List<Status> statuses;
    private List<Version> milestones;
    private String conditionString;

    public List<GanttGroup> getGanttGroups() {
        return ganttGroups;
    }

    public List<Status> getStatuses() {
        return statuses;
    }

    public List<Version> getMilestones() {
        return milestones;
    }

    public String getConditionString() {
        return conditionString;
    }

    public String execute() throws Exception {
        if (StringUtils.isBlank(userId)) {
            return "error.notfound";
        }
        // A user the login user may not read gets the same "error.notfound" result as a blank id,
        // and the refusal is logged with both ids.
        if (!authorizationService.canReadUser(getLoginUser(), userId)) {
            log.info("権限のないユーザがユーザプロフィールにアクセスしました [loginUser.id=" + getLoginUserId() + ",userId=" + userId + "]");
            return "error.notfound";
        }

        // 対象のユーザーを取得する
        User user = userService.getUser(getCurrentSpace(), userId);
        // The default start is taken from the space's locale context, so "today" is the space's
        // date. For example, if that today is the 15th, the chart starts on the 8th.
        if (condition.getStartDate() == null) {
            LocaleContext localeContext = LocaleUtil.createLocaleContext(getCurrentSpace(), null);
            // デフォルトは1週間前
            condition.setStartDate(DateUtil.addDate(localeContext.today(), -7));
        }
        // The range end is derived from the start and the span. With a start of 8 March and a span
        // of 2, the end is 8 May.
        Date endDate = DateUtil.addMonth(condition.getStartDate(), condition.getSpan());

        statuses = statusService.getStatuses();

        // Groups are fetched as seen by the login user for the target user, limited by the
        // condition's date range, grouping and status filter.
        ganttGroups = ganttService.getUserGanttGroups(getLoginUser(), user, condition.getStartDate(), endDate,
                condition.getGrouping(), condition.getStatusId());

        conditionString = makeConditionString();

        // The export name is built from the profile's user and kept in fileName for the view. For
        // example, user id "u1" gives "Backlog-GanttChart-u1.xls".
        profile = userService.getUserProfile(getCurrentSpace(), userId);
        fileName = createExportFileName(profile.getUser());

        // 利用言語に合わせて、休日のリストを取得する
        holidays = getHolidaysByCurrentLang(condition.getStartDate(), endDate);

        return SUCCESS;
    }

    /**
     * ユーザの登録案件一覧をExcelに出力する。
     */
    public String exportUserGanttXls() throws Exception {
        if (StringUtils.isBlank(userId)) {
            return "error.notfound";
        }
        if (!authorizationService.canReadUser(getLoginUser(), userId)) {
            log.info("権限のないユーザがユーザプロフィールにアクセスしました [loginUser.id=" + getLoginUserId() + ",userId=" + userId + "]");
            return "error.notfound";
        }

        // 対象のユーザーを取得する
        User user = userService.getUser(getCurrentSpace(), userId);
        // Unlike execute, this default start is seven days before the server clock's current date,
        // not the space's locale date.
        if (condition.getStartDate() == null) {
            condition.setStartDate(DateUtil.addDate(new Date(), -7));
        }
        Date endDate = DateUtil.addMonth(condition.getStartDate(), condition.getSpan());

        
        // Builds the workbook for the same user, date range, grouping and status filter that
        // execute passes for the chart.
        HSSFWorkbook workbook = ganttService.exportUserXls(getLoginUser(), user, condition.getStartDate(), 
                endDate, condition.getGrouping(), condition.getStatusId());

        HttpServletResponse response = ServletActionContext.getResponse();
        HttpServletRequest request = ServletActionContext.getRequest();
        DownloadHelper support = new DownloadHelper(request, response);
        // fileName is set only by execute. When it is blank here, the name is derived from the
        // target user, in the same form as in execute.
        if (StringUtils.isBlank(fileName)) {
            fileName = createExportFileName(user);
        }
        support.download(workbook, fileName);
        // The workbook has already been written to the response by the download helper before
        // SUCCESS is returned.
        return SUCCESS;
    }

    /**
     * Maps a small icon path to its large variant. For example "icons/a.png" becomes
     * "icons/100/a.png" and "UserIcon/5" becomes "UserLargeIconImage/5". Other paths come back
     * unchanged, and path must not be null.
     */
    public String bigIconPath(String path) {
        // replaceFirst takes a regular expression, but neither prefix contains special characters,
        // so both match literally and only their first occurrence is replaced.
        if (path.startsWith("icons/")) {
            return path.replaceFirst("icons/", "icons/100/");
        } else if (path.startsWith("UserIcon")) {
            return path.replaceFirst("UserIcon", "UserLargeIconImage");
        }
        return path;
    }

    private final String createExportFileName(User user) {
        return "Backlog-GanttChart-" + user.getUserId() + ".xls";
    }
}
