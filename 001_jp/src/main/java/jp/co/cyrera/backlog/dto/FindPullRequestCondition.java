/*
 * Carries the filter, sort and paging settings for a pull request search, on top of the offset and
 * limit kept by DefaultPagerCondition. The filter arrays read back as empty arrays when unset. The
 * sort key can only take values from a fixed set, and other values are ignored. copy() gives an
 * independent condition that can be changed without touching the original's ID list.
 */
package jp.co.cyrera.backlog.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.seasar.dao.pager.DefaultPagerCondition;

public class FindPullRequestCondition extends DefaultPagerCondition {

    /**
     * The only sort keys setSort accepts. The set is unmodifiable, so this list can't be widened
     * at run time.
     */
    private final static Set<String> SORT_VALUE = Collections
            .unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] {
                    "number", "issue", "status", "assigner", "createdUser", "created", "updated" })));

    private Integer repositoryId;
    private Integer[] issueId;
    private Integer[] statusId;
    private Integer[] assignerId;
    private Integer[] createdUserId;
    private String query;

    /**
     * Starts at "number", so getSort never returns null even when setSort is never called or is
     * given a rejected value.
     */
    private String sort = "number";
    private boolean order = true;

    private List<Integer> ids;

    public FindPullRequestCondition() {
        // Page size starts at 100. A caller may still override it through setLimit.
        this.setLimit(100);
    }

    public Integer getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(Integer repositoryId) {
        this.repositoryId = repositoryId;
    }

    public Integer[] getIssueId() {
        // A null field is returned as a new empty array, so callers can loop without a null check.
        // A non-null array is returned as stored, not copied.
        return issueId == null ? new Integer[0] : issueId;
    }

    public void setIssueId(Integer[] issueId) {
        this.issueId = issueId;
    }

    public Integer[] getStatusId() {
        return statusId == null ? new Integer[0] : statusId;
    }

    public void setStatusId(Integer[] statusId) {
        this.statusId = statusId;
    }

    public Integer[] getAssignerId() {
        return assignerId == null ? new Integer[0] : assignerId;
    }

    public void setAssignerId(Integer[] assignerId) {
        this.assignerId = assignerId;
    }

    public Integer[] getCreatedUserId() {
        return createdUserId == null ? new Integer[0] : createdUserId;
    }

    public void setCreatedUserId(Integer[] createdUserId) {
        this.createdUserId = createdUserId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        // A value outside SORT_VALUE, including null, is silently dropped and the previous key
        // stays. For example, setSort("title") leaves "number" in place.
        if (SORT_VALUE.contains(sort))
            this.sort = sort;
    }

    public void setOrder(boolean order) {
        this.order = order;
    }

    public boolean isOrder() {
        return order;
    }

    public List<Integer> getIds() {
        return ids;
    }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }

    /**
     * The ID list is copied into a new ArrayList, but the filter arrays are shared by reference,
     * so changing an element of one of those arrays shows in both conditions. Offset and limit are
     * copied after the constructor's default limit of 100, which replaces it.
     */
    public FindPullRequestCondition copy() {
        FindPullRequestCondition copy = new FindPullRequestCondition();
        copy.setOffset(this.getOffset());
        copy.setLimit(this.getLimit());
        copy.repositoryId = this.repositoryId;
        copy.issueId = this.issueId;
        copy.statusId = this.statusId;
        copy.assignerId = this.assignerId;
        copy.createdUserId = this.createdUserId;
        copy.query = this.query;
        copy.sort = this.sort;
        copy.order = this.order;
        if (ids != null) {
            copy.ids = new ArrayList<Integer>(ids);
        }

        return copy;
    }

}
