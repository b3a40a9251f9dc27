/*
 * Holds the filters, sort key and paging state for an issue search, and passes them on as a pager
 * condition because it extends DefaultPagerCondition. Each ID-array setter stores the result of
 * ArrayUtil.removeNull. The component, affected-version, fixed-version, assignee and resolution
 * setters also record whether the sentinel UNSET_ID (-1) was present, so a query can treat that
 * case apart from the real IDs returned by the matching ...WithoutUnset getter. The sort, file and
 * parent/child setters drop values outside fixed allowed sets. The constructor runs init(), which
 * can be called again to reuse an instance; it leaves currentOffset, the condition strings and
 * map, and attributeSortField as they were.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.util.ArrayUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.seasar.dao.pager.DefaultPagerCondition;

public class FindIssueCondition extends DefaultPagerCondition implements Serializable {

    private static final long serialVersionUID = -2532809100039501227L;

    public static final int DEFAULT_LIMIT = 20;

    public FindIssueCondition() {
        init();
    }

    /**
     * Resets the search to its starting state. Because the constructor calls it after the field
     * initializers have run, its values win: order starts as true in its declaration but ends up
     * false here.
     */
    public void init() {
        // pagerCondition
        setLimit(-1);
        // setOffset resolves to this class's override further down, which turns negative offsets
        // into 0.
        setOffset(0);
        setCount(0);
        // custom
        setProjectId(null);
        setIssueTypeId(null);
        setComponentId(null);
        setVersionId(null);
        setFixedVersionId(null);
        setStatusId(null);
        setPriority(null);
        setAssignerId(null);
        setCreatedUserId(null);
        setResolutionId(null);
        setFile(null);
        setSpaceId(null);
        setCreatedRange(null);
        setUpdatedRange(null);
        setStartDateRange(null);
        setLimitDateRange(null);
        setParentChildIssue(null);
        setParentIssueId(null);
        setQuery(null);
        setQueryResultId(null);
        // false is DESC, so together with setSortDefault a new condition sorts by the UPDATED key
        // in descending order.
        setOrder(false);
        // This also clears attributeSort, because setSort resets it whenever it accepts a key.
        setSortDefault();
        this.resultId = null;
        this.setProjectIdForResultId(null);
        this.setSimpleSearch(true);
        this.setAllOver(false);
        this.setAttributeQueries(null);
    }

    /**
     * Sentinel that callers may put into an ID filter; setters detect it with equals, so any
     * Integer holding -1 matches, not only this instance.
     */
    public static final Integer UNSET_ID = new Integer(-1);
    public static final String LABEL_KEY_NOTSET_COMPONENT = "lbl.notSet.category";
    public static final String LABEL_KEY_NOTSET_MILESTONE = "lbl.notSet.milestone";
    public static final String LABEL_KEY_NOTSET_VERSION = "lbl.notSet.version";
    public static final String LABEL_KEY_NOTSET_ASIGNEE = "lbl.notSet.assignee";
    public static final String LABEL_KEY_NOTSET_RESOLUTION = "lbl.notSet.resolution";

    public static final Component UNSET_COMPONENT = new Component();
    static {
        UNSET_COMPONENT.setId(UNSET_ID);
    }

    public static final Version UNSET_VERSION = new Version();
    static {
        UNSET_VERSION.setId(UNSET_ID);
    }
    /**
     * Affected and fixed version filters both compare against UNSET_VERSION's id, which is the
     * same -1 value as the others.
     */
    public static final User UNSET_ASSIGNER = new User();
    static {
        UNSET_ASSIGNER.setId(UNSET_ID);
    }
    /**
     * The same object as UNSET_ID; it is used directly in place of an entity's id.
     */
    public static final Integer UNSET_RESOLUTION_ID = UNSET_ID;

    public static final Integer FILE_ATTACHMENT = 1;
    public static final Integer FILE_SHARED = 2;
    /**
     * Read-only list of the only values setFile keeps; it is wrapped unmodifiable so the shared
     * static cannot be altered.
     */
    private static List<Integer> FILE_ACCEPTABLE;
    static {
        List<Integer> acceptable = new ArrayList<Integer>();
        acceptable.add(FILE_ATTACHMENT);
        acceptable.add(FILE_SHARED);
        FILE_ACCEPTABLE = Collections.unmodifiableList(acceptable);
    }

    /**
     * setParentChildIssue accepts the closed range from NOT_CHILD_ISSUE to PARENT_ISSUE, so these
     * four values must stay contiguous, with 1 lowest and 4 highest.
     */
    public static final Integer NOT_CHILD_ISSUE = 1;
    public static final Integer CHILD_ISSUE = 2;
    public static final Integer LONELY_ISSUE = 3;
    public static final Integer PARENT_ISSUE = 4;
    public static final boolean ASC = true;
    public static final boolean DESC = false;
    /**
     * Whitelist checked by setSort; "LIMIT_DATE,PRIORITY" is a single key that names two columns
     * and is accepted only as that exact string.
     */
    private static final String[] SORT_PROPERTIES = new String[] { "ID",
            "ISSUE_TYPE", "COMPONENT", "VERSION", "MILESTONE", "SUMMARY",
            "STATUS", "PRIORITY", "CREATED", "UPDATED", "CREATED_USER_ID",
            "UPDATED_USER_ID", "ASSIGNER", "START_DATE", "LIMIT_DATE",
            "ESTIMATED_HOURS", "ACTUAL_HOURS", "LIMIT_DATE,PRIORITY",
            "PROJECT", "FILE_ATTACHMENT", "FILE_SHARED", "CHILD_ISSUE" };
    private static final Set<String> SORT_PROPERTIES_SET = new HashSet<String>(
            Arrays.asList(SORT_PROPERTIES));

    /**
     * ISSUE table column names paired by name with the filter properties below; versionId pairs
     * with AFFECTED_VERSION_ID.
     */
    public static final String TABLE = "ISSUE";
    public static final String projectId_COLUMN = "PROJECT_ID";
    public static final String issueTypeId_COLUMN = "ISSUE_TYPE_ID";
    public static final String componentId_COLUMN = "COMPONENT_ID";
    public static final String versionId_COLUMN = "AFFECTED_VERSION_ID";
    public static final String fixedVersionId_COLUMN = "FIXED_VERSION_ID";
    public static final String statusId_COLUMN = "STATUS_ID";
    public static final String assignerId_COLUMN = "ASSIGNER_ID";

    private Integer[] projectId;
    private Integer[] issueTypeId;
    private Integer[] componentId;
    /**
     * Each unset flag is written only by its array's setter, so it matches the array only while
     * that array is replaced through the setter and not edited in place.
     */
    private boolean unsetComponent;
    private Integer[] versionId;
    private boolean unsetAffectedVersion;
    private Integer[] fixedVersionId;
    private boolean unsetFixedVersion;
    private Integer[] statusId;
    private Integer[] priority;
    private Integer[] assignerId;
    private boolean unsetAssigner;
    private Integer[] createdUserId;
    private Integer[] resolutionId;
    private boolean unsetResolution;
    private Integer[] file;
    private DateRange createdRange;
    private DateRange updatedRange;
    private DateRange startDateRange;
    private DateRange limitDateRange;
    private Integer[] parentChildIssue;
    private Integer[] parentIssueId;
    private String sort;

    public void setProjectId(Integer[] projectId) {
        this.projectId = ArrayUtil.removeNull(projectId);
    }

    public Integer[] getProjectId() {
        return projectId;
    }

    public void setIssueTypeId(Integer[] issueTypeId) {
        this.issueTypeId = ArrayUtil.removeNull(issueTypeId);
    }

    public Integer[] getIssueTypeId() {
        return issueTypeId;
    }

    public Integer[] getComponentId() {
        return componentId;
    }

    /**
     * After storing the array, sets the flag if it holds -1: {5, -1} gives true and {5} gives
     * false. ArrayUtils.contains returns false for a null array, so a null stored array clears the
     * flag.
     */
    public void setComponentId(Integer[] componentId) {
        this.componentId = ArrayUtil.removeNull(componentId);
        unsetComponent = ArrayUtils.contains(this.componentId,
                UNSET_COMPONENT.getId());
    }

    public boolean isUnsetComponent() {
        return unsetComponent;
    }

    /**
     * Returns an empty array rather than null when no filter is set, so callers can loop without a
     * null check.
     */
    public Integer[] getComponentIdWithoutUnset() {
        if (componentId == null) {
            return ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY;
        }
        if (!unsetComponent) {
            // With no sentinel present, this is the stored array itself, not a copy.
            return componentId;
        }
        // Copies every ID except -1 in its original order: {3, -1, 7} becomes {3, 7}, and {-1}
        // alone becomes an empty array.
        List<Integer> temp = new ArrayList<Integer>();
        for (int i = 0; i < componentId.length; i++) {
            if (!UNSET_COMPONENT.getId().equals(componentId[i])) {
                temp.add(componentId[i]);
            }
        }
        return temp.toArray(new Integer[] {});
    }

    public Integer[] getVersionId() {
        return versionId;
    }

    /**
     * Same pattern as setComponentId, comparing against UNSET_VERSION's id.
     */
    public void setVersionId(Integer[] versionId) {
        this.versionId = ArrayUtil.removeNull(versionId);
        unsetAffectedVersion = ArrayUtils.contains(this.versionId,
                UNSET_VERSION.getId());
    }

    public boolean isUnsetAffectedVersion() {
        return unsetAffectedVersion;
    }

    /**
     * Same null, no-sentinel and copy cases as getComponentIdWithoutUnset, applied to the
     * affected-version array.
     */
    public Integer[] getAffectedVersionIdWithoutUnset() {
        if (versionId == null) {
            return ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY;
        }
        if (!unsetAffectedVersion) {
            return versionId;
        }
        List<Integer> temp = new ArrayList<Integer>();
        for (int i = 0; i < versionId.length; i++) {
            if (!UNSET_VERSION.getId().equals(versionId[i])) {
                temp.add(versionId[i]);
            }
        }
        return temp.toArray(new Integer[] {});
    }

    public Integer[] getFixedVersionId() {
        return fixedVersionId;
    }

    /**
     * Checked against UNSET_VERSION like the affected-version filter, but the fixed-version array
     * keeps its own separate flag.
     */
    public void setFixedVersionId(Integer[] fixedVersionId) {
        this.fixedVersionId = ArrayUtil.removeNull(fixedVersionId);
        unsetFixedVersion = ArrayUtils.contains(this.fixedVersionId,
                UNSET_VERSION.getId());
    }

    public boolean isUnsetFixedVersion() {
        return unsetFixedVersion;
    }

    public Integer[] getFixedVersionIdWithoutUnset() {
        if (fixedVersionId == null) {
            return ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY;
        }
        if (!unsetFixedVersion) {
            return fixedVersionId;
        }
        List<Integer> temp = new ArrayList<Integer>();
        for (int i = 0; i < fixedVersionId.length; i++) {
            if (!UNSET_VERSION.getId().equals(fixedVersionId[i])) {
                temp.add(fixedVersionId[i]);
            }
        }
        return temp.toArray(new Integer[] {});
    }

    public void setStatusId(Integer[] statusId) {
        this.statusId = ArrayUtil.removeNull(statusId);
    }

    public Integer[] getStatusId() {
        return statusId;
    }

    public Integer[] getPriority() {
        return priority;
    }

    public void setPriority(Integer[] priority) {
        this.priority = ArrayUtil.removeNull(priority);
    }

    public Integer[] getAssignerId() {
        return assignerId;
    }

    /**
     * Same pattern as setComponentId, comparing against UNSET_ASSIGNER's id.
     */
    public void setAssignerId(Integer[] assignerId) {
        this.assignerId = ArrayUtil.removeNull(assignerId);
        unsetAssigner = ArrayUtils.contains(this.assignerId,
                UNSET_ASSIGNER.getId());
    }

    public boolean isUnsetAssigner() {
        return unsetAssigner;
    }

    public Integer[] getAssignerIdWithoutUnset() {
        if (assignerId == null) {
            return ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY;
        }
        if (!unsetAssigner) {
            return assignerId;
        }
        List<Integer> temp = new ArrayList<Integer>();
        for (int i = 0; i < assignerId.length; i++) {
            if (!UNSET_ASSIGNER.getId().equals(assignerId[i])) {
                temp.add(assignerId[i]);
            }
        }
        return temp.toArray(new Integer[] {});
    }

    public Integer[] getCreatedUserId() {
        return createdUserId;
    }

    public void setCreatedUserId(Integer[] createdUserId) {
        this.createdUserId = ArrayUtil.removeNull(createdUserId);
    }

    public Integer[] getResolutionId() {
        return resolutionId;
    }

    /**
     * Same pattern, comparing directly against UNSET_RESOLUTION_ID because there is no resolution
     * entity constant.
     */
    public void setResolutionId(Integer[] resolutionId) {
        this.resolutionId = ArrayUtil.removeNull(resolutionId);
        unsetResolution = ArrayUtils
                .contains(this.resolutionId, UNSET_RESOLUTION_ID);
    }

    public boolean isUnsetResolution() {
        return unsetResolution;
    }

    public Integer[] getResolutionIdWithoutUnset() {
        if (resolutionId == null) {
            return ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY;
        }
        if (!unsetResolution) {
            return resolutionId;
        }
        List<Integer> temp = new ArrayList<Integer>();
        for (int i = 0; i < resolutionId.length; i++) {
            if (!UNSET_RESOLUTION_ID.equals(resolutionId[i])) {
                temp.add(resolutionId[i]);
            }
        }
        return temp.toArray(new Integer[] {});
    }

    public Integer[] getFile() {
        return file;
    }

    public void setFile(Integer[] file) {
        // An empty or null input stores null, not an empty array.
        if (!ArrayUtils.isEmpty(file)) {
            List<Integer> given = Arrays.asList(file);
            // Keeps only 1 and 2. CollectionUtils.intersection keeps each value at the lower of
            // its two counts, so {2, 5, 2} becomes {2}. An input with no allowed value leaves an
            // empty array, not null.
            Collection<Integer> l = CollectionUtils.intersection(
                    FILE_ACCEPTABLE, given);
            this.file = l.toArray(new Integer[l.size()]);
        } else {
            this.file = null;
        }
    }

    public DateRange getCreatedRange() {
        return createdRange;
    }

    public void setCreatedRange(DateRange createdRange) {
        this.createdRange = createdRange;
    }

    /**
     * A null range gives a null bound. Otherwise the bound comes from DateRange's unshifted
     * Timestamp accessors, and the end uses the next-day variant.
     */
    public Timestamp getCreatedRangeBegin() {
        return createdRange != null ? createdRange
                .getBeginUnshiftedTimestamp() : null;
    }

    public Timestamp getCreatedRangeEnd() {
        return createdRange != null ? createdRange
                .getEndUnshiftedNextDayTimestamp() : null;
    }

    public DateRange getUpdatedRange() {
        return updatedRange;
    }

    public void setUpdatedRange(DateRange updatedRange) {
        this.updatedRange = updatedRange;
    }

    public Timestamp getUpdatedRangeBegin() {
        return updatedRange != null ? updatedRange
                .getBeginUnshiftedTimestamp() : null;
    }

    public Timestamp getUpdatedRangeEnd() {
        return updatedRange != null ? updatedRange
                .getEndUnshiftedNextDayTimestamp() : null;
    }

    public DateRange getStartDateRange() {
        return startDateRange;
    }

    public void setStartDateRange(DateRange startDateRange) {
        this.startDateRange = startDateRange;
    }

    /**
     * Unlike the created and updated bounds, the start and limit bounds are plain Dates from
     * getBegin and getEndNextDay rather than Timestamps.
     */
    public Date getStartDateRangeBegin() {
        return startDateRange != null ? startDateRange.getBegin() : null;
    }

    public Date getStartDateRangeEnd() {
        return startDateRange != null ? startDateRange.getEndNextDay() : null;
    }

    public DateRange getLimitDateRange() {
        return limitDateRange;
    }

    public void setLimitDateRange(DateRange limitDateRange) {
        this.limitDateRange = limitDateRange;
    }

    public Date getLimitDateRangeBegin() {
        return limitDateRange != null ? limitDateRange.getBegin() : null;
    }

    public Date getLimitDateRangeEnd() {
        return limitDateRange != null ? limitDateRange.getEndNextDay() : null;
    }

    public Integer[] getParentChildIssue() {
        return parentChildIssue;
    }

    public void setParentChildIssue(Integer[] parentChildIssue) {
        // Keeps the input order and any duplicates, but drops nulls and values outside 1..4: {0,
        // 2, null, 4, 9} becomes {2, 4}. If nothing passes, the result is an empty array; only a
        // null input stores null.
        if (parentChildIssue != null) {
            ArrayList<Integer> list = new ArrayList<Integer>();
            for (Integer integer : parentChildIssue) {
                if (integer != null
                        && NOT_CHILD_ISSUE.intValue() <= integer.intValue()
                        && integer.intValue() <= PARENT_ISSUE.intValue()) {
                    list.add(integer);
                }
            }
            this.parentChildIssue = list.toArray(new Integer[list.size()]);
        } else {
            this.parentChildIssue = null;
        }
    }

    public Integer[] getParentIssueId() {
        return parentIssueId;
    }

    public void setParentIssueId(Integer[] parentIssueId) {
        this.parentIssueId = ArrayUtil.removeNull(parentIssueId);
    }

    public void setSort(String sort) {
        // A blank or unlisted key is ignored, so the previous sort and attributeSort stay in
        // effect instead of being cleared.
        if (StringUtils.isNotBlank(sort) && SORT_PROPERTIES_SET.contains(sort)) {
            this.sort = sort;
            // Marks the sort as a fixed column key, undoing an earlier setAttributeSortName.
            this.attributeSort = false;
        }
    }

    public String getSort() {
        return sort;
    }

    public void setSortDefault() {
        // Always accepted, because "UPDATED" is in the whitelist.
        this.setSort("UPDATED");
    }

    /**
     * true sorts ascending (ASC) and false descending (DESC). The initializer is overwritten by
     * init during construction.
     */
    private boolean order = true;
    private Integer spaceId;
    private String query;
    private Integer[] queryResultId;
    private int[] resultId;
    private Integer[] projectIdForResultId;

    public void setOrder(boolean order) {
        this.order = order;
    }

    public boolean isOrder() {
        return order;
    }

    /**
     * Plain negation of order, offered as a separate boolean property.
     */
    public boolean isNotOrder() {
        return !order;
    }

    public void setSpaceId(Integer spaceId) {
        this.spaceId = spaceId;
    }

    public Integer getSpaceId() {
        return spaceId;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    /**
     * true for null, empty or whitespace-only text.
     */
    public boolean isQueryEmpty() {
        return StringUtils.isBlank(query);
    }

    /**
     * Stored as given, without the removeNull step the other ID setters apply.
     */
    public void setQueryResultId(Integer[] queryResultId) {
        this.queryResultId = queryResultId;
    }

    public Integer[] getQueryResultId() {
        return queryResultId;
    }

    public int[] getResultId() {
        return resultId;
    }

    public void setResultId(int[] resultId) {
        this.resultId = resultId;
    }

    public Integer[] getProjectIdForResultId() {
        return projectIdForResultId;
    }

    public void setProjectIdForResultId(Integer[] projectIdForResultId) {
        this.projectIdForResultId = ArrayUtil.removeNull(projectIdForResultId);
    }

    /**
     * A separate value from the pager offset: it starts at -1, is never clamped by the setOffset
     * override and is not reset by init.
     */
    private int currentOffset = -1;

    public void setCurrentOffset(int currentOffset) {
        this.currentOffset = currentOffset;
    }

    public int getCurrentOffset() {
        return this.currentOffset;
    }

    private boolean simpleSearch = true;

    public boolean isSimpleSearch() {
        return simpleSearch;
    }

    public void setSimpleSearch(boolean simpleSearch) {
        this.simpleSearch = simpleSearch;
    }

    private boolean allOver = false;
    private String conditionString;

    public boolean isAllOver() {
        return this.allOver;
    }

    public void setAllOver(boolean allOver) {
        this.allOver = allOver;
    }

    public void setConditionString(String conditionString) {
        this.conditionString = conditionString;
    }

    public String getCondtionString() {
        return this.conditionString;
    }

    /**
     * LinkedHashMap keeps keys in insertion order. The setter replaces the whole map, including
     * with null, and init leaves it untouched.
     */
    private Map<String, String[]> conditionStringMap = new LinkedHashMap<String, String[]>();
    private String conditionValueString;

    public Map<String, String[]> getConditionStringMap() {
        return this.conditionStringMap;
    }

    public void setConditionStringMap(Map<String, String[]> conditionStringMap) {
        this.conditionStringMap = conditionStringMap;
    }

    public void setConditionValueString(String conditionValueString) {
        this.conditionValueString = conditionValueString;
    }

    public String getCondtionValueString() {
        return this.conditionValueString;
    }

    private List<AttributeQuery> attributeQueries;

    public List<AttributeQuery> getAttributeQueries() {
        return attributeQueries;
    }

    public void setAttributeQueries(List<AttributeQuery> attributeQueries) {
        this.attributeQueries = attributeQueries;
    }

    /**
     * true only if at least one query reports non-empty: a null or empty list gives false, and a
     * list whose queries are all empty also gives false.
     */
    public boolean hasAttributeQueries() {
        if (CollectionUtils.isEmpty(attributeQueries)) {
            return false;
        }
        for (AttributeQuery query : attributeQueries) {
            if (!query.isQueryEmpty())
                return true;
        }
        return false;
    }

    private boolean attributeSort = false;
    private String attributeSortField;

    public boolean isAttributeSort() {
        return attributeSort;
    }

    /**
     * Accepts any name starting with "attribute_", such as "attribute_12", and stores it in the
     * same sort field setSort uses. The attributeSort flag tells the two kinds apart, and
     * attributeSortField is not set here.
     */
    public void setAttributeSortName(String sortName) {
        if (StringUtils.isNotEmpty(sortName)
                && sortName.startsWith("attribute_")) {
            this.sort = sortName;
            this.attributeSort = true;
        }
    }

    public String getAttributeSortField() {
        return attributeSortField;
    }

    public void setAttributeSortField(String attributeSortField) {
        this.attributeSortField = attributeSortField;
    }

    @Override
    public void setOffset(int offset) {
        // Negative offsets become 0, so setOffset(-5) stores 0 and 0 or more is kept unchanged.
        if (offset > -1) {
            super.setOffset(offset);
        } else {
            super.setOffset(0);
        }
    }

    /**
     * These read the filtered array, so a value rejected by setParentChildIssue is never found
     * here.
     */
    public boolean findNotChildIssues() {
        return containsParentChildIssue(FindIssueCondition.NOT_CHILD_ISSUE);
    }

    public boolean findChildIssues() {
        return containsParentChildIssue(FindIssueCondition.CHILD_ISSUE);
    }

    public boolean findParentIssues() {
        return containsParentChildIssue(FindIssueCondition.PARENT_ISSUE);
    }

    /**
     * A null filter returns false. Calling equals on each element is fine here because
     * setParentChildIssue never stores nulls.
     */
    private boolean containsParentChildIssue(Integer value) {
        if (parentChildIssue != null) {
            for (Integer i : parentChildIssue) {
                if (i.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
