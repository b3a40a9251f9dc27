/*
 * Holds the filter, sort and paging settings for a shared-file search: project, updated-date
 * range, updating user, text query, and sort field and order. It turns these into query-ready
 * values: a LIKE pattern for the text and a date upper bound one day past the chosen end date.
 * toString prints the settings together with the pager's offset and limit.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;
import java.util.Date;

import jp.co.cyrera.backlog.util.DateUtil;

import org.seasar.dao.pager.DefaultPagerCondition;

public class FindSharedFileCondition extends DefaultPagerCondition implements Serializable {
    private static final long serialVersionUID = -4439436209905182333L;

    /**
     * Default sort field and direction, applied in the constructor through the setters.
     */
    public static final String DEFAULT_SORT = "NAME";

    public static final String DEFAULT_ORDER = "ASC";

    private Integer projectId;
    private Date fromDate;
    private Date toDate;
    private Integer updatedUserId;
    private String query;
    private String sort;
    private String order;
    /**
     * Only set and read back. toString leaves it out.
     */
    private String conditionString;

    public FindSharedFileCondition() {
        // The limit is set to -1 rather than a positive page size. What -1 means is decided by
        // DefaultPagerCondition.
        setLimit(-1);
        setSort(DEFAULT_SORT);
        setOrder(DEFAULT_ORDER);
    }

    /**
     * @param projectId The projectId to set.
     */
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    /**
     * @return Returns the projectId.
     */
    public Integer getProjectId() {
        return projectId;
    }

    /**
     * @return Returns the fromDate.
     */
    public Date getFromDate() {
        return fromDate;
    }

    /**
     * @param fromDate The fromDate to set.
     */
    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    /**
     * @return Returns the toDate.
     */
    public Date getToDate() {
        return toDate;
    }

    /**
     * @param toDate The toDate to set.
     */
    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    /**
     * @return Returns the updatedUserId.
     */
    public Integer getUpdatedUserId() {
        return updatedUserId;
    }

    /**
     * @param updatedUserId The updatedUserId to set.
     */
    public void setUpdatedUserId(Integer updatedUserId) {
        this.updatedUserId = updatedUserId;
    }

    /**
     * @param query The query to set.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getSort() {
        return sort;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setConditionString(String conditionString) {
        this.conditionString = conditionString;
    }

    /**
     * The getter's bean property name is condtionString, which differs from the setter's
     * conditionString. Bean tools that pair getters with setters by name therefore see them as two
     * separate properties.
     */
    public String getCondtionString() {
        return this.conditionString;
    }

    public String getQueryLike() {
        // The query is wrapped in % with no escaping, so % and _ in the text act as wildcards. A
        // null query gives "%null%".
        return "%" + getQuery() + "%";
    }

    public Date getFromDateLimit() {
        // Returns fromDate unchanged, null included. The lower bound needs no shift.
        if (fromDate == null) {
            return null;
        } else {
            return fromDate;
        }
    }

    /**
     * A null toDate gives null. Otherwise the result is the day after toDate. For example, a
     * toDate on the 10th yields the 11th, which serves as an upper bound that takes in the whole
     * of the 10th.
     */
    public Date getToDateLimit() {
        if (toDate == null) {
            return null;
        } else {
            //toDateの指定日まで検索に含める
            return DateUtil.addDate(toDate, 1);
        }
    }

    /**
     * Prints every field except conditionString, plus offset and limit from the pager, as
     * comma-separated name=value pairs.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("projectId=").append(projectId);
        sb.append(",");
        sb.append("fromDate=").append(fromDate);
        sb.append(",");
        sb.append("toDate=").append(toDate);
        sb.append(",");
        sb.append("updatedUserId=").append(updatedUserId);
        sb.append(",");
        sb.append("query=").append(query);
        sb.append(",");
        sb.append("sort=").append(sort);
        sb.append(",");
        sb.append("order=").append(order);
        sb.append(",");
        sb.append("offset=").append(getOffset());
        sb.append(",");
        sb.append("limit=").append(getLimit());
        return sb.toString();
    }

}
