/*
 * Serves a project's history of issues registered by mail: a paged list, one entry in detail, and
 * the raw source of the received mail. Every entry point loads the project from projectId and
 * checks that the login user may edit mail-based issue registration. A refused user gets
 * error.notjoined when they can still edit the project, and error.notfound otherwise. execute
 * fills issuePostMailLogs for getIssuePostMailLogsJson, and view fills issuePostMailLog for
 * getIssuePostMailLogJson, so each JSON getter works only after its matching action method has
 * run.
 */
package jp.co.cyrera.backlog.webwork.issuepostmail;

import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dto.FindIssuePostMailLogCondition;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssuePostMailLog;
import jp.co.cyrera.backlog.entity.IssuePostMailSource;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.issuepostmail.IssuePostMailLogService;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.AttributeAware;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.json.JSONException;
import org.seasar.dao.pager.PagerViewHelper;

public class ViewIssuePostMailLog extends BaseAction implements IssuePostMailLogConditionAware, AttributeAware {

    private static final long serialVersionUID = -8576275115758950270L;

    private IssuePostMailLogService issuePostMailLogService;
    private IssueService issueService;

    protected Integer projectId;
    private Project project;
    private Integer issuePostMailLogId;
    /**
     * Search condition bound from the request. execute overwrites its project id and day limit
     * before searching, and getPagerViewHelper wraps the same object.
     */
    private FindIssuePostMailLogCondition condition;

    /**
     * Filled only by execute and null before that, which getIssuePostMailLogsJson depends on.
     */
    private List<IssuePostMailLog> issuePostMailLogs;
    /**
     * Set by view or output only after the entry is confirmed to belong to the requested project.
     */
    private IssuePostMailLog issuePostMailLog;
    /**
     * Created lazily by getDateFormat and reused for every date formatted in one request.
     */
    private DateFormatUtil dateFormat;

    public void setIssuePostMailLogService(IssuePostMailLogService issuePostMailLogService) {
        this.issuePostMailLogService = issuePostMailLogService;
    }

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    @RequestParam
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public Project getProject() {
        return project;
    }

    @RequestParam
    public void setIssuePostMailLogId(Integer issuePostMailLogId) {
        this.issuePostMailLogId = issuePostMailLogId;
    }

    @Override
    @RequestParam
    public void setCondition(FindIssuePostMailLogCondition condition) {
        this.condition = condition;
    }

    /**
     * Builds a new pager helper around the current condition on each call, so it reflects the page
     * and filters execute searched with.
     */
    @RequestParam
    public PagerViewHelper getPagerViewHelper() {
        return new IssuePostMailLogPagerViewHelper(condition);
    }

    public IssuePostMailLog getIssuePostMailLog() {
        return issuePostMailLog;
    }

    /**
     * Lists the project's logs. After the access check, setupProject ties the condition to this
     * project, and the day limit is replaced by the service's retention setting, so request values
     * for these two fields never reach findByCondition. A missing projectId returns input.
     */
    public String execute() {
        if (projectId == null) return "input";
        project = projectService.getProject(projectId);
        if (project == null) return "error.notfound";
        User loginUser = getLoginUser();
        if (!authorizationService.canEditIssuePostMail(loginUser, project)) {
            log.info("権限のないユーザがメールによる課題登録の履歴を表示しようとしました [issue.projectId=" + project.getId() + ", user.id="
                    + loginUser.getId() + "]");
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }
        setupProject(project.getId());

        condition.setLimitDays(issuePostMailLogService.getLogLimitDays());
        // 指定された条件に応じたメールによる課題登録の履歴の一覧を取得
        issuePostMailLogs = issuePostMailLogService.findByCondition(condition);
        return SUCCESS;
    }

    /**
     * Keeps the session's current project and the search condition on the same id. condition must
     * be non-null here because it is dereferenced.
     */
    private void setupProject(Integer projectId) {
        setCurrentProjectId(projectId);
        condition.setProjectId(projectId);
    }

    /**
     * Shows one log entry. A log whose projectId differs from the requested project is answered
     * with error.notfound even when the user may edit the requested project, so an id cannot reach
     * into another project.
     */
    public String view() {
        if (projectId == null) return "input";
        project = projectService.getProject(projectId);
        if (project == null) return "error.notfound";
        User loginUser = getLoginUser();
        if (!authorizationService.canEditIssuePostMail(loginUser, project)) {
            log.info("権限のないユーザがメールによる課題登録の履歴を表示しようとしました [issue.projectId=" + project.getId() + ", user.id="
                    + loginUser.getId() + "]");
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }
        setCurrentProjectId(project.getId());

        // 指定されたメールによる課題登録の履歴を取得
        issuePostMailLog = issuePostMailLogService.getLogById(issuePostMailLogId);
        if (issuePostMailLog == null || !project.getId().equals(issuePostMailLog.getProjectId())) return "error.notfound";
        return SUCCESS;
    }

    /**
     * Writes the raw mail of one entry to the response. Unlike execute and view, a missing
     * projectId gives error.notfound here. Once the checks pass, any failure while streaming is
     * logged and swallowed, and NONE is returned so that WebWork renders no view after the bytes
     * already sent.
     */
    public String output() throws Exception {
        if (projectId == null) return "error.notfound";
        project = projectService.getProject(projectId);
        if (project == null) return "error.notfound";
        User loginUser = getLoginUser();
        if (!authorizationService.canEditIssuePostMail(loginUser, project)) {
            log.info("権限のないユーザがメールのソースを出力しようとしました [issue.projectId=" + project.getId() + ", user.id="
                    + loginUser.getId() + "]");
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }

        issuePostMailLog = issuePostMailLogService.getLogById(issuePostMailLogId);
        if (issuePostMailLog == null || !project.getId().equals(issuePostMailLog.getProjectId())) return "error.notfound";

        // メールのソースを取得
        IssuePostMailSource source = issuePostMailLogService.getMailSourceByIssuePostMailLogId(issuePostMailLogId);
        // A log entry without stored source is also reported as not found.
        if (source == null) return "error.notfound";

        try {
            outputMailSource(source);
        } catch (Throwable e) {
            log.error("メールのソールの出力に失敗しました。", e);
            if (log.isDebugEnabled()) {
                log.debug(e, e);
            }
        }
        return NONE;
    }

    /**
     * The content type, the charset recorded with the source and a Last-Modified header taken from
     * the source's creation time are set before the stream is opened, because headers must precede
     * the body. An IOException is rethrown as BacklogRuntimeException, which output then catches
     * and logs.
     */
    private void outputMailSource(IssuePostMailSource source) {
        final HttpServletResponse response = ServletActionContext.getResponse();
        try {
            response.setContentType("text/plain");
            response.setCharacterEncoding(source.getCharset());
            response.addDateHeader("Last-Modified", source.getCreated().getTime());
            OutputStream os = response.getOutputStream();
            issuePostMailLogService.outputMailSource(os, source);
            os.flush();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException("err.attachment.archived.download.failed");
        }
    }

    /**
     * Builds {"issuePostMailLogs": [...]} from the entries execute loaded. An empty subject
     * becomes a localized no-title text, which is then cut by chopContent with limit 200. result
     * is true exactly when the error text is null or empty.
     */
    public String getIssuePostMailLogsJson() {
        JsonArray<JsonBuilder> ruleArray = JsonBuilder.array();
        for (IssuePostMailLog log : issuePostMailLogs) {
            String subject = StringUtils.isEmpty(log.getSubject()) ? getText("msg.issuePostMailLog.subject.notitle") : log.getSubject();
            subject = StringUtil.chopContent(subject, 200);
            // A rule whose created date is null is shown with a localized deleted text instead of
            // its name.
            ruleArray.add(JsonBuilder.json(
                    JsonBuilder.property("id", log.getId()),
                    JsonBuilder.property("ruleName", log.getIssuePostMailRule().getCreated() == null ? getText("msg.issuePostMailLog.rule.deleted") : log.getIssuePostMailRule().getRuleName()),
                    JsonBuilder.property("subject", subject),
                    JsonBuilder.property("created", getDateFormat().format(getText("ptn.dateTimeFormat.yyyyMMddHHmm"), log.getCreated())),
                    JsonBuilder.property("result", StringUtils.isEmpty(log.getErrors())),
                    JsonBuilder.property("resultMessage", StringUtils.isEmpty(log.getErrors()) ? getText("msg.issuePostMailLog.result.success") : getText("msg.issuePostMailLog.result.failed"))
            ));
        }
        return JsonBuilder.json(JsonBuilder.property("issuePostMailLogs", ruleArray)).build();
    }

    /**
     * Builds {"issuePostMailLog": {...}} for the entry view loaded. Unlike the list, the subject
     * is not shortened and the date uses the full ptn.dateTimeFormat pattern. issueKey stays null
     * when the log has no issue id or the issue is no longer found. The service turns the stored
     * error text into a list, with this action passed along.
     */
    public String getIssuePostMailLogJson() throws JSONException, ParseException {
        String issueKey = null;
        if (issuePostMailLog.getIssueId() != null) {
            Issue issue = issueService.getIssueWithoutCommentAndComposite(issuePostMailLog.getIssueId());
            if (issue != null) {
                issueKey = issue.getKey();
            }
        }
        List<String> errorLogs = issuePostMailLogService.getErrorLog(issuePostMailLog.getErrors(), this);
        Json logToJson = JsonBuilder.json(JsonBuilder.property("id", issuePostMailLog.getId()),
                JsonBuilder.property("ruleName", issuePostMailLog.getIssuePostMailRule().getCreated() == null ? getText("msg.issuePostMailLog.rule.deleted") : issuePostMailLog.getIssuePostMailRule().getRuleName()),
                JsonBuilder.property("subject", StringUtils.isEmpty(issuePostMailLog.getSubject()) ? getText("msg.issuePostMailLog.subject.notitle") : issuePostMailLog.getSubject()),
                JsonBuilder.property("created", getDateFormat().format(getText("ptn.dateTimeFormat"), issuePostMailLog.getCreated())),
                JsonBuilder.property("result", StringUtils.isEmpty(issuePostMailLog.getErrors())),
                JsonBuilder.property("resultMessage", StringUtils.isEmpty(issuePostMailLog.getErrors()) ? getText("msg.issuePostMailLog.result.success") : getText("msg.issuePostMailLog.result.failed")),
                JsonBuilder.property("errorLogs", JsonBuilder.array(errorLogs)),
                JsonBuilder.property("issueId", issuePostMailLog.getIssueId()),
                JsonBuilder.property("issueKey", issueKey),
                JsonBuilder.property("body", issuePostMailLog.getBody())
                );
        return JsonBuilder.json(JsonBuilder.property("issuePostMailLog", logToJson)).build();
    }

    /**
     * Gives the retention setting to the view as text. Through string concatenation, a null
     * setting becomes "null".
     */
    public String getLogLimitDays() {
        final Integer limitDays = issuePostMailLogService.getLogLimitDays();
        return limitDays + "";
    }

    /**
     * Builds one DateFormatUtil from a fresh DateTool and a null second argument on the first
     * call, then returns the cached instance.
     */
    @SuppressWarnings("deprecation")
    private DateFormatUtil getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new DateFormatUtil(new DateTool(), null);
        }
        return dateFormat;
    }
}
