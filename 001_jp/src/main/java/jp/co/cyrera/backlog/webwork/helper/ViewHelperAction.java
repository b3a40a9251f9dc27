/*
 * Serves view templates as a helper that turns stored values into display text, select options,
 * links and JSON strings. Most labels come from getText with a key prefix plus an id; some ids are
 * first resolved from a label through nameOf or the status service. Date output goes through a
 * DateFormatUtil that each formatting method creates on first use. Commit helpers look up the
 * owning project to build space-relative links. Per-instance state is the status cache; a static
 * holiday JSON cache is shared by every instance. Embed and folding checks read the current
 * request's URI, parameters and cookies.
 */
package jp.co.cyrera.backlog.webwork.helper;

import com.opensymphony.webwork.ServletActionContext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.dto.OptionTag;
import jp.co.cyrera.backlog.dto.attribute.AttributeType;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeDef;
import jp.co.cyrera.backlog.entity.AttributeProperty;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.CommitInfo;
import jp.co.cyrera.backlog.entity.Holiday;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.NotificationInfo;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Resolution;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.HolidayService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.WorkFlowService;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.UserIconUtil;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;

public final class ViewHelperAction extends BaseAction {

    private static final long serialVersionUID = -1828532828660874482L;

    /**
     * getCommitLabel cuts a Git revision longer than this down to its first 10 characters.
     */
    private static final int GIT_REVISION_ABBREV_LENGTH = 10;

    /**
     * isFolding checks the cookie with this prefix before the one with COOKIE_FOLDING_PREFIX; an
     * "open" or "close" value here decides the result on its own.
     */
    private static final String OLD_COOKIE_FOLDING_PREFIX = "folding-";

    private static final String COOKIE_FOLDING_PREFIX = "fld_";

    /**
     * Holds only statuses the service actually found, so a label with no matching status goes back
     * to the service on every call.
     */
    private Map<String, Status> statusCache = new ConcurrentHashMap<String, Status>();

    private StatusService statusService;

    private HolidayService holidayService;

    private WorkFlowService workFlowService;

    private AttributeService attributeService;

    /**
     * No setter fills this field; each formatting method creates it on first use, so any of them
     * may be the first caller.
     */
    private DateFormatUtil dateFormatUtil;

    /**
     * These setters inject the services; a method that calls a service that was never set throws
     * NullPointerException.
     */
    public void setStatusService(StatusService statusService) {
        this.statusService = statusService;
    }

    public void setHolidayService(HolidayService holidayService) {
        this.holidayService = holidayService;
    }

    public void setWorkFlowService(WorkFlowService workFlowService) {
        this.workFlowService = workFlowService;
    }

    public void setAttributeService(AttributeService attributeService) {
        this.attributeService = attributeService;
    }


    /**
     * LinkedHashMap keeps insertion order, so the options always come out as ids 2, 3, 4, each
     * with its localized label.
     */
    public Collection<Option> getPriorities() {
        Map<Integer, Option> priorities = new LinkedHashMap<Integer, Option>();
        priorities.put(new Integer(2), new Option(new Integer(2), getText("lbl.priority.2")));
        priorities.put(new Integer(3), new Option(new Integer(3), getText("lbl.priority.3")));
        priorities.put(new Integer(4), new Option(new Integer(4), getText("lbl.priority.4")));
        return priorities.values();
    }


    /**
     * Fixed ids 0 to 4 in ascending order, each labelled from its own "lbl.resolution." key.
     */
    public Collection<Option> getResolutions() {
        Map<Integer, Option> resolutions = new LinkedHashMap<Integer, Option>();
        resolutions.put(new Integer(0), new Option(new Integer(0), getText("lbl.resolution.0")));
        resolutions.put(new Integer(1), new Option(new Integer(1), getText("lbl.resolution.1")));
        resolutions.put(new Integer(2), new Option(new Integer(2), getText("lbl.resolution.2")));
        resolutions.put(new Integer(3), new Option(new Integer(3), getText("lbl.resolution.3")));
        resolutions.put(new Integer(4), new Option(new Integer(4), getText("lbl.resolution.4")));
        return resolutions.values();
    }


    /**
     * Option 1 is always present; option 2 is added only when the current space's licence allows
     * file sharing.
     */
    public Collection<Option> getFiles() {
        Map<Integer, Option> files = new LinkedHashMap<Integer, Option>();
        files.put(new Integer(1), new Option(new Integer(1), getText("lbl.file.1")));
        if (getCurrentSpace().getLicence().isFileSharing()) {
            files.put(new Integer(2), new Option(new Integer(2), getText("lbl.file.2")));
        }
        return files.values();
    }


    public String getPriorityLabel(Integer priority) {
        // For example, 3 becomes the key "lbl.priority.3"; null gives an empty string, not a
        // lookup.
        return priority == null ? "" : getText("lbl.priority." + priority);
    }


    /**
     * The label is turned into a Priority through nameOf; a label with no match gives an empty
     * string.
     */
    public String getPriorityLabel(String jaLabel) {
        Priority priority = Priority.nameOf(jaLabel);
        return priority == null ? "" : getText("lbl.priority." + priority.getId());
    }


    public String getResolutionLabel(Integer resolutionId) {
        return resolutionId == null ? "" : getText("lbl.resolution." + resolutionId);
    }


    /**
     * Works like the Priority overload: an unmatched label gives an empty string.
     */
    public String getResolutionLabel(String jaLabel) {
        Resolution resolution = Resolution.nameOf(jaLabel);
        return resolution == null ? "" : getText("lbl.resolution." + resolution.getId());
    }


    /**
     * Resolves the label to a Status, through the cache or the service, and returns the localized
     * text for its id, or an empty string when no status matches.
     */
    public String getStatusLabel(String jaLabel) {
        Status status = null;
        // Lookups are cached per label for the life of this instance, so the service is asked once
        // per distinct label that matches a status.
        if (statusCache.containsKey(jaLabel)) {
            status = statusCache.get(jaLabel);
        } else {
            status = statusService.getStatusByName(jaLabel);
            if (status != null) {
                statusCache.put(jaLabel, status);
            }
        }
        return status == null ? "" : getText("lbl.status." + status.getId());
    }


    /**
     * The current status is inserted first so it leads the list. If the workflow also returns it,
     * put replaces the value but keeps the original position; for example, statusId 1 with
     * available [2, 1, 3] yields options 1, 2, 3.
     */
    public Collection<Option> getAvailableStatuses(Integer issueId, Integer statusId) {
        List<Status> availableStatuses = workFlowService.getAvailableStatuses(issueId);
        Map<Integer, Option> statuses = new LinkedHashMap<Integer, Option>();
        if (statusId != null) {
            statuses.put(statusId, new Option(statusId, getText("lbl.status." + statusId)));
        }
        for (Status status : availableStatuses) {
            int id = status.getId();
            Option option = new Option(status.getId(), getText("lbl.status." + id));
            statuses.put(id, option);
        }
        return statuses.values();
    }

    /**
     * Keeps only the payments marked available for the space's service type, keyed by id. A
     * repeated id would replace the earlier option but keep its position.
     */
    public Collection<OptionTag<Payment>> getPayments() {
        Map<Integer, OptionTag<Payment>> payments = new LinkedHashMap<Integer, OptionTag<Payment>>();
        Space space = getCurrentSpace();
        for (Payment payment : Payment.values(space.getServiceType())) {
            if (payment.isAvailable()) {
                int id = payment.getId();
                Option option = new Option(id, getText("lbl.payment." + id));
                payments.put(id, new OptionTag<Payment>(option, payment));
            }
        }
        return payments.values();
    }

    public String getPaymentLabel(Integer payment) {
        return payment == null ? "" : getText("lbl.payment." + payment);
    }


    /**
     * The localized format is the fallback that formatHumanReadable uses when it does not produce
     * a relative form.
     */
    public String formatLastLoginTime(Date date) {
        return formatHumanReadable(date, getText("format.project.viewproject.lastlogintime"));
    }


    /**
     * Renders the time with "format.time.1". If the human-readable form is exactly that time, the
     * time is returned alone; otherwise the result is the human-readable text followed by the time
     * wrapped in a p element, which makes it an HTML fragment.
     */
    public String formatUpdated(Date date) {
        if (dateFormatUtil == null) {
            dateFormatUtil = new DateFormatUtil(new DateTool(), null);
        }
        String timeFmt = getText("format.time.1");
        String hhmm = dateFormatUtil.format(timeFmt, date);
        String formatted = formatHumanReadable(date, timeFmt);
        if (hhmm.equals(formatted)) {
            return hhmm;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(formatted);
            sb.append("<p>").append(hhmm).append("</p>");
            return sb.toString();
        }
    }


    /**
     * Uses the localized date-time format as the fallback for the human-readable form.
     */
    public String formatRepoUpdated(Date date) {
        if (dateFormatUtil == null) {
            dateFormatUtil = new DateFormatUtil(new DateTool(), null);
        }
        return formatHumanReadable(date, getText("format.datetime.1"));
    }

    /**
     * Shared path for the human-readable formatters: creates the formatter if needed, then
     * delegates to it with the given fallback format.
     */
    private String formatHumanReadable(Date date, String defaultFormat) {
        if (dateFormatUtil == null) {
            dateFormatUtil = new DateFormatUtil(new DateTool(), null);
        }
        return dateFormatUtil.formatHumanReadable(date, defaultFormat);
    }

    /**
     * Delegates using the attribute's type id, so the attribute must not be null.
     */
    public String formatAttributeValue(String value, AttributeProperty attribute) {
        return formatAttributeValue(value, attribute.getAttributeTypeId());
    }


    /**
     * Only DATE-type values are changed: they are parsed with the attribute date format and
     * rendered with "format.date.1" through formatNoShift. Text that fails to parse, and values of
     * any other type, are returned unchanged.
     */
    public String formatAttributeValue(String value, Integer attributeTypeId) {
        if (AttributeType.is(attributeTypeId, AttributeType.DATE)) {
            if (dateFormatUtil == null) {
                dateFormatUtil = new DateFormatUtil(new DateTool(), null);
            }
            try {
                Date parse = DateAttributeDef.getFormat().parse(value);
                return dateFormatUtil.formatNoShift(getText("format.date.1"), parse);
            } catch (ParseException e) {
                return value;
            }
        }
        return value;
    }

    /**
     * An attribute-backed property counts as text only when its attribute type is TEXT. Otherwise
     * only the "summary" and "description" fields count.
     */
    public boolean isTextProperty(ChangelogProperty property) {
        if (property.hasAttribute()) {
            return AttributeType.is(property.getAttribute().getAttributeTypeId(), AttributeType.TEXT);
        }
        String field = property.getField();
        return "summary".equals(field) || "description".equals(field);
    }

    public String getBillingTypeLabel(Integer type) {
        return type == null ? "" : getText("lbl.licence.contract.billing.type." + type);
    }

    /**
     * A billing with no status gives an empty string; otherwise BillingUtil picks the message key
     * from the billing and payment id.
     */
    public String getBillingStatusLabel(Billing billing, Integer paymentId) {
        if (billing.getBillingStatus() == null) {
            return "";
        }
        return getText(BillingUtil.getStatusKey(billing, paymentId));
    }

    public Date getBillingStatusDate(Billing billing, Integer paymentId) {
        return BillingUtil.getStatusDate(billing, paymentId);
    }

    /**
     * Returns "#" for a null or invalid commit, a missing project, or a type that is neither
     * Subversion nor Git. For example, project key PRJ and revision 42 give {space
     * url}/rev/PRJ/42, and a Git commit gives {space url}/git/PRJ/{repo}/commit/{revision}.
     */
    public String getCommitLink(CommitInfo commitInfo) {
        if (commitInfo != null && commitInfo.isValid()) {
            Project project = this.projectService.getProject(commitInfo.getProjectId());
            if (project == null) {
                return "#";
            }
            String base = this.getCurrentSpaceUrl();
            if (commitInfo.isSubversion()) {
                return base + "/rev/" + project.getKey() + "/" + commitInfo.getRevision();
            } else if (commitInfo.isGit()) {
                return base + "/git/" + project.getKey() + "/" + commitInfo.getRepoName() + "/commit/" + commitInfo.getRevision();
            } else {
                return "#";
            }
        } else {
            return "#";
        }
    }

    /**
     * Subversion revisions get an "r" prefix, so 42 becomes "r42". A Git hash keeps only its first
     * 10 characters. For a commit outside the current project, or when there is no current
     * project, the project is looked up: a missing project gives an empty string, and only
     * Subversion labels get the key appended, as in "r42 (PRJ)".
     */
    public String getCommitLabel(CommitInfo commitInfo) {
        if (commitInfo != null && commitInfo.isValid()) {
            String ret = commitInfo.getRevision();

            if (commitInfo.isSubversion()) {
                ret = "r" + ret;
            } else if (commitInfo.isGit() && ret != null) {
                if (ret.length() > GIT_REVISION_ABBREV_LENGTH) {
                    ret = ret.substring(0, GIT_REVISION_ABBREV_LENGTH);
                }
            }
            Integer currentProjectId = this.getCurrentProjectId();
            // Compares int values because both ids are Integer objects; the commit's project id
            // must not be null here.
            if (currentProjectId == null || currentProjectId.intValue() != commitInfo.getProjectId().intValue()) {
                Project project = this.projectService.getProject(commitInfo.getProjectId());
                if (project == null) {
                    return "";
                }
                if (commitInfo.isSubversion()) {
                    ret += " (" + project.getKey() + ")";
                }
            }
            return ret;
        } else {
            return "";
        }
    }

    /**
     * A blank repository name gives an empty string. As in getCommitLabel, a commit from another
     * project gets " (KEY)" appended, and an empty string is returned when that project no longer
     * exists.
     */
    public String getCommitRepoName(CommitInfo commitInfo) {
        if (commitInfo == null || !commitInfo.isValid() || StringUtils.isBlank(commitInfo.getRepoName())) {
            return "";
        }
        String repoName = commitInfo.getRepoName();
        Integer currentProjectId = getCurrentProjectId();
        if (currentProjectId == null || currentProjectId.intValue() != commitInfo.getProjectId().intValue()) {
            Project project = this.projectService.getProject(commitInfo.getProjectId());
            if (project == null) {
                return "";
            }
            repoName += " (" + project.getKey() + ")";
        }
        return repoName;
    }

    /**
     * Only Git commits get a branch or tag link, {space url}/git/{key}/{repo}/tree/{name}; every
     * other case returns "#".
     */
    public String getCommitBranchLink(CommitInfo commitInfo) {
        if (commitInfo != null && commitInfo.isValid()) {
            Project project = this.projectService.getProject(commitInfo.getProjectId());
            if (project == null) {
                return "#";
            }
            String base = this.getCurrentSpaceUrl();
            if (commitInfo.isGit()) {
                return base + "/git/" + project.getKey() + "/" + commitInfo.getRepoName() + "/tree/" + commitInfo.getBranchOrTagName();
            } else {
                return "#";
            }
        } else {
            return "#";
        }
    }

    public String getNotificationLabel(NotificationInfo notificationInfo) {
        // A null info or an empty type gives an empty string instead of a lookup with a bare key
        // prefix.
        if (notificationInfo != null && !StringUtils.isEmpty(notificationInfo.getType())) {
            return getText("lbl.changelog.notification." + notificationInfo.getType());
        } else {
            return "";
        }
    }

    /**
     * Twelve options from "01" to "12", with the zero-padded value also used as the label. The
     * returned list cannot be modified.
     */
    public Collection<Option> getCreditCardMonthlies() {
        List<Option> monthlies = new ArrayList<Option>();
        for (int i = 1; i <= 12; i++) {
            String month = String.format("%02d", i);
            monthlies.add(new Option(month, month));
        }
        return Collections.unmodifiableList(monthlies);
    }

    /**
     * Thirteen options: the current year in the space's time zone plus the next twelve, so year Y
     * gives Y through Y+12. TimeZone.getTimeZone falls back to GMT for an unrecognized id.
     */
    public Collection<Option> getCreditCardYearlies() {
        List<Option> yearlies = new ArrayList<Option>();
        String timezone = getCurrentSpace().getTimezone();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        int currentYear = cal.get(Calendar.YEAR);
        for (int i = 0; i <= 12; i++) {
            String year = String.valueOf(currentYear + i);
            yearlies.add(new Option(year, year));
        }
        return Collections.unmodifiableList(yearlies);
    }

    /**
     * Static, so a single JSON string and its expiry are shared by every instance of this action.
     */
    private static String japaneseHolidaysJsonCache = null;

    private static Date japaneseHolidaysJsonCacheExpiration = null;

    /**
     * Only the "ja" language gets holidays; every other language gets an empty JSON array. The
     * cache is rebuilt when it is empty or past its expiry, covering two years before and after
     * now, and it expires one day after the rebuild.
     */
    public String getHolidaysJson() {
        if (!"ja".equals(getCurrentLang())) {
            return "[]";
        }
        Date today = ClockWrapper.now();
        if (japaneseHolidaysJsonCache == null || (japaneseHolidaysJsonCacheExpiration != null && japaneseHolidaysJsonCacheExpiration.getTime() < today.getTime())) {
            Date from = DateUtil.add(today, Calendar.YEAR, -2);
            Date to = DateUtil.add(today, Calendar.YEAR, 2);
            List<Holiday> holidays = holidayService.getJapaneseHolidays(from, to);
            japaneseHolidaysJsonCache = holidaysToJson(holidays).build();
            japaneseHolidaysJsonCacheExpiration = DateUtil.add(today, Calendar.DATE, 1);
        }
        return japaneseHolidaysJsonCache;
    }

    /**
     * A null list gives an empty array. Each holiday becomes an object with year, month, day and
     * name, read through a Calendar in the JVM default time zone.
     */
    private JsonArray<Json> holidaysToJson(List<Holiday> holidays) {
        if (holidays == null) {
            return JsonBuilder.array(0);
        }
        JsonArray<Json> results = JsonBuilder.array(holidays.size());
        for (Holiday holiday : holidays) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(holiday.getDate());
            // Calendar.MONTH counts from zero, so a January date gives 0, and the +1 turns it into
            // 1.
            Json json = JsonBuilder.json(
                    JsonBuilder.property("year", cal.get(Calendar.YEAR)),
                    JsonBuilder.property("month", cal.get(Calendar.MONTH) + 1),
                    JsonBuilder.property("day", cal.get(Calendar.DAY_OF_MONTH)),
                    JsonBuilder.property("name", holiday.getName())
            );
            results.add(json);
        }
        return results;
    }

    public String getIssueJson(Issue issue) {
        // A null issue is rendered as the JSON literal null, so the template still receives valid
        // JSON.
        if (issue == null) {
            return "null";
        }
        IssueToJsonConverter2 conv = IssueToJsonConverter2.create(attributeService, null, this);
        return conv.convertIssue(issue).build(false);
    }

    /**
     * Builds the same option set as getAvailableStatuses, as a JSON array; the converter receives
     * statusId along with the workflow list.
     */
    public String getAvailableStatusesJson(Integer issueId, Integer statusId) {
        List<Status> availableStatuses = workFlowService.getAvailableStatuses(issueId);
        JsonArray<Json> array = IssueToJsonConverter2.convertAvailableStatuses(availableStatuses, statusId, this);
        return array.build(false);
    }

    public String getUsersJson(List<User> users) {
        // A null list is rendered as the JSON literal null; otherwise the users are converted
        // through the static convertUsers.
        if (users == null) {
            return "null";
        }
        IssueToJsonConverter2.create(attributeService, null, this);
        return IssueToJsonConverter2.convertUsers(users).build(false);
    }

    public String bigIconPath(String path) {
        return UserIconUtil.getBigIconPath(path);
    }

    /**
     * Maps the issue type's color to a CSS class; the issue type and its color must not be null.
     */
    public String pillIssueTypeClass(IssueType issueType) {
        return pillIssueTypeClass(issueType.getColor());
    }

    public String pillIssueTypeClass(String color) {
        return "pill--issue-type-" + calcIssueTypeColoringNumber(color);
    }

    /**
     * Matches one of ten exact, case-sensitive color strings to a number from 1 to 10; for
     * example, "#2779ca" gives 5, so the class is "pill--issue-type-5". Any other string throws
     * IllegalArgumentException, and a null color throws NullPointerException from the String
     * switch.
     */
    private int calcIssueTypeColoringNumber(String color) {
        switch (color) {
            case "#e30000":
                return 1;
            case "#990000":
                return 2;
            case "#934981":
                return 3;
            case "#814fbc":
                return 4;
            case "#2779ca":
                return 5;
            case "#007e9a":
                return 6;
            case "#7ea800":
                return 7;
            case "#ff9200":
                return 8;
            case "#ff3265":
                return 9;
            case "#666665":
                return 10;
            default:
                throw new IllegalArgumentException("Specified color is unexpected. [" + color + "]");
        }
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the array, so set writes through to it and
     * add or remove throws UnsupportedOperationException.
     */
    public <T> List<T> convertToList(T[] array) {
        return Arrays.asList(array);
    }

    /**
     * <ul>
     * <li>旧:cookie folding-{key}</li>
     * <li>新:cookie fld_{key}</li>
     * </ul>
     */
    public boolean isFolding(String key, String branch) {
        // An "open" or "close" value in the old cookie decides the result. Otherwise the new
        // cookie is searched by substring: containing "-" plus the branch means open (false),
        // containing only the branch means folded (true). For example, "x-b" with branch "b" gives
        // false and "xb" gives true. A missing or empty cookie gives false.
        String oldValue = getCookie(OLD_COOKIE_FOLDING_PREFIX + key);
        if ("close".equals(oldValue)) {
            return true;
        } else if ("open".equals(oldValue)) {
            return false;
        } else {
            // NOTE ここまでolder cookie
            String v = getCookie(COOKIE_FOLDING_PREFIX + key);
            if (v != null && !"".equals(v)) {
                if (v.contains("-" + branch)) {
                    return false;
                } else if (v.contains(branch)) {
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * 埋込ページかどうかを判定する（/view/embedを含むかどうかをチェックしているだけ）
     *
     * @return 埋込ページかどうか
     */
    public boolean isEmbed() {
        // The request is the one bound to the current thread by WebWork; the check is a plain
        // substring test on the URI.
        HttpServletRequest request = ServletActionContext.getRequest();
        return request.getRequestURI().contains("/view/embed");
    }

    /**
     * 埋め込みページのURLがコメントの個別ページかどうかを判定する
     *
     * @return コメントの個別ページかどうか
     */
    public boolean isEmbedComment() {
        HttpServletRequest request = ServletActionContext.getRequest();
        // Requires the URI to end with /view/embed/{key}-{number}/comment/{number}, where the key
        // is upper-case letters and digits in underscore-joined parts. For example,
        // ".../view/embed/PRJ_A-12/comment/345" matches, while a trailing slash does not; the
        // query string is not part of the URI.
        return request.getRequestURI().matches(".*/view/embed/([A-Z0-9]+(?:_[A-Z0-9]+)*-[0-9]+)/comment/[0-9]+$");
    }

    /**
     * 埋め込みページのuri用にパラメータを取得する
     *
     * @return 付加するクエリパラメータ
     */
    public String embedLoginCheckParameter() {
        HttpServletRequest request = ServletActionContext.getRequest();
        // Picks the separator from whether the request has any parameters, so "?theme=x" leads to
        // "&embedLoginCheck=true". The parameter map can also contain form parameters that do not
        // appear in the URL.
        return request.getParameterMap().isEmpty() ? "?embedLoginCheck=true" : "&embedLoginCheck=true";
    }

    /**
     * 埋め込みページのログインチェックモードを判定する
     *
     * @return ログインチェックかどうか
     */
    public boolean isEmbedLoginCheck() {
        HttpServletRequest request = ServletActionContext.getRequest();
        // Only the exact value "true" enables the mode; a missing parameter or any other value
        // does not.
        String v = request.getParameter("embedLoginCheck");

        return "true".equals(v);
    }

    public String getEmbedTheme() {
        String defaultTheme = "default";
        HttpServletRequest request = ServletActionContext.getRequest();
        String theme = request.getParameter("theme");

        // Only the two listed theme names pass through; a missing or any other value becomes
        // "default".
        return theme != null && (theme.equals("typetalk-light") || theme.equals("typetalk-dark")) ? theme : defaultTheme;
    }

}
