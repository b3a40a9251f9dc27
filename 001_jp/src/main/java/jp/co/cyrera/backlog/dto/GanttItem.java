/*
 * Holds one Gantt chart row for an issue: its identity, dates, status, assignee, parent issue, the
 * related entities, and the chart offset and length. The child counters rise only through
 * setChildIssue, which tallies a list of child issues by status ID. getChildIssueCount sums them,
 * and GanttGroup uses that sum to decide which rows are parents. Equality and hashing use the ID.
 * Rows with no ID fall back to comparing toString output.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;

public class GanttItem implements Serializable {
    private static final long serialVersionUID = -2838327335768161156L;

    /**
     * S2Dao annotation constants. TABLE names the table, and the _COLUMN constant maps the key
     * property to the issue_key column.
     */
    public static final String TABLE = "issue";
    public static final String key_COLUMN = "issue_key";
    /**
     * The _RELNO constants number the related beans. Each _RELKEYS pairs a column of this table
     * with the related table's column, for example ASSIGNER_ID to ID.
     */
    public static final int assigner_RELNO = 0;
    public static final int status_RELNO = 1;
    public static final int issue_RELNO = 2;
    public static final int project_RELNO = 3;
    public static final String assigner_RELKEYS = "ASSIGNER_ID:ID";
    public static final String status_RELKEYS = "STATUS_ID:ID";
    public static final String issue_RELKEYS = "ID:ID";
    public static final String project_RELKEYS = "PROJECT_ID:ID";

    /**
     * The identity used by equals and hashCode, and the key GanttGroup matches parent IDs against.
     */
    private Integer id;
    private String  key;
    /**
     * @return id
     */
    public Integer getId() {
        return id;
    }
    /**
     * @param id セットする id
     */
    public void setId(Integer id) {
        this.id = id;
    }
    /**
     * @return key
     */
    public String getKey() {
        return key;
    }
    /**
     * @param key セットする key
     */
    public void setKey(String key) {
        this.key = key;
    }
    /**
     * @return summary
     */
    public String getSummary() {
        return summary;
    }
    /**
     * @param summary セットする summary
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }
    /**
     * @return statusId
     */
    public Integer getStatusId() {
        return statusId;
    }
    /**
     * @param statusId セットする statusId
     */
    public void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }
    /**
     * @return status
     */
    public Status getStatus() {
        return status;
    }
    /**
     * @param status セットする status
     */
    public void setStatus(Status status) {
        this.status = status;
    }
    /**
     * @return startDate
     */
    public Date getStartDate() {
        return startDate;
    }
    /**
     * @param startDate セットする startDate
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
    /**
     * @return endDate
     */
    public Date getEndDate() {
        return endDate;
    }
    /**
     * @param endDate セットする endDate
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
    /**
     * @return assignerId
     */
    public Integer getAssignerId() {
        return assignerId;
    }
    /**
     * @param assignerId セットする assignerId
     */
    public void setAssignerId(Integer assignerId) {
        this.assignerId = assignerId;
    }
    /**
     * @return assigner
     */
    public User getAssigner() {
        return assigner;
    }
    /**
     * @param assigner セットする assigner
     */
    public void setAssigner(User assigner) {
        this.assigner = assigner;
    }
    /**
     * @return parentIssueId
     */
    public Integer getParentIssueId() {
        return parentIssueId;
    }
    /**
     * @param parentIssueId セットする parentIssueId
     */
    public void setParentIssueId(Integer parentIssueId) {
        this.parentIssueId = parentIssueId;
    }

    /**
     * @return 子チケットの数
     */
    public Integer getChildIssueCount() {
        // The sum of the four status counters. It stays 0 until setChildIssue has run, since these
        // counters have no setters.
        return openChildIssueCount + inProgressChildIssueCount + resolvedChildIssueCount + closedChildIssueCount;
    }

    /**
     * @return closedChildIssueCount
     */
    public int getClosedChildIssueCount() {
        return closedChildIssueCount;
    }

    /**
     * @return resolvedChildIssueCount
     */
    public int getResolvedChildIssueCount() {
        return resolvedChildIssueCount;
    }

    /**
     * @return inProgressChildIssueCount
     */
    public int getInProgressChildIssueCount() {
        return inProgressChildIssueCount;
    }

    /**
     * @return openChildIssueCount
     */
    public int getOpenChildIssueCount() {
        return openChildIssueCount;
    }

    /**
     * @return issue
     */
    public Issue getIssue() {
        return issue;
    }
    /**
     * @param issue セットする issue
     */
    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    /**
     * @return project
     */
    public Project getProject() {
        return project;
    }
    /**
     * @param project セットする project
     */
    public void setProject(Project project) {
        this.project = project;
    }
    /**
     * @return daysFromChartStart
     */
    public int getDaysFromChartStart() {
        // Set from outside and only stored and printed here. The unit is days, as the name states.
        return daysFromChartStart;
    }
    /**
     * @param daysFromChartStart セットする daysFromChartStart
     */
    public void setDaysFromChartStart(int daysFromChartStart) {
        this.daysFromChartStart = daysFromChartStart;
    }
    /**
     * @return workDays
     */
    public int getWorkDays() {
        return workDays;
    }
    /**
     * @param workDays セットする workDays
     */
    public void setWorkDays(int workDays) {
        this.workDays = workDays;
    }
    private String summary;
    private Integer statusId;
    private Status status;
    private Date startDate;
    private Date endDate;
    private Integer assignerId;
    private User    assigner;
    private Integer parentIssueId;
    /**
     * Start at 0 and only increase, in setChildIssue.
     */
    private int closedChildIssueCount;
    private int resolvedChildIssueCount;
    private int inProgressChildIssueCount;
    private int openChildIssueCount;

    private Issue   issue;
    private Project project;

    private int daysFromChartStart;
    private int workDays;


    /**
     * 子チケットの数をステータスごとに自分に加算する。
     * @param childIssueList 子チケットのリスト
     */
    public void setChildIssue(List<Issue> childIssueList) {
        // 子チケット数をカウントアップ
        for (Issue childIssue : childIssueList) {
            // Status IDs 1 to 4 go to the open, in-progress, resolved and closed counters, and any
            // other ID is skipped. For example, statuses [1, 1, 4, 7] add open 2 and closed 1, for
            // a child count of 3. Calls add up: passing the same list twice doubles the counts.
            switch (childIssue.getStatusId()) {
            case 1:
                ++openChildIssueCount;
                break;
            case 2:
                ++inProgressChildIssueCount;
                break;
            case 3:
                ++resolvedChildIssueCount;
                break;
            case 4:
                ++closedChildIssueCount;
                break;
            }
        }
    }

    /**
     * When both IDs are null, every field that toString prints is compared. When this ID is null
     * and the other's is not, equals(null) on the other's ID gives false.
     */
    public boolean equals( Object obj ){
        if( !(obj instanceof GanttItem) ) return false;
        GanttItem castObj = (GanttItem)obj;
        if( this.getId() == null && castObj.getId() == null ){
            return this.toString().equals(castObj.toString());
        }
        return castObj.getId() != null && castObj.getId().equals(this.id);
    }

    public int hashCode() {
        // Rows without an ID all hash to 0. This agrees with equals, which treats them as equal
        // only through toString.
        return this.id != null ? this.id.hashCode() : 0;
    }

    /**
     * Also drives equals for rows without an ID. Adding or removing a field here changes which
     * unsaved rows count as equal.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(this.id);
        sb.append(",");
        sb.append("key=").append(this.key);
        sb.append(",");
        sb.append("summary=").append(this.summary);
        sb.append(",");
        sb.append("statusId=").append(this.statusId);
        sb.append(",");
        sb.append("startDate=").append(this.startDate);
        sb.append(",");
        sb.append("endDate=").append(this.endDate);
        sb.append(",");
        sb.append("assignerId=").append(this.assignerId);
        sb.append(",");
        sb.append("daysFromChartStart=").append(this.daysFromChartStart);
        sb.append(",");
        sb.append("workDays=").append(this.workDays);
        sb.append(",");
        sb.append("childIssueCount=").append(this.getChildIssueCount());
        sb.append(",");
        sb.append("closedChildIssueCount=").append(this.closedChildIssueCount);
        return sb.toString();
    }
}
