/*
 * Extends the pager helper with query strings for a FindIssueCondition. The constructor renders
 * the condition once under a parameter prefix. From that string the getters derive paging links,
 * the same string with chosen parameters dropped, and the string for a reset condition. Later
 * changes to the condition do not alter these strings, except in getInitialQueryString, which
 * reads its cross-project and simple-search flags at call time.
 */
package jp.co.cyrera.backlog.webwork.issue;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.webwork.util.FindIssueConditionUtil;

import org.apache.commons.lang3.StringUtils;
import org.seasar.dao.pager.PagerViewHelper;

/**
 * FindIssueCondition向けPagerViewHelper
 *
 */
public class FindIssuePagerViewHelper extends PagerViewHelper {

    private static final String DEFAULT_HELPER_NAME = "pagerViewHelper";
    private static final String DEFAULT_CONDITION_NAME = "condition";

    private FindIssueCondition condition;
    private final String helperName;
    private final String conditionName;
    private final String queryStringFromCondtion;

    private String[] queries;

    public FindIssuePagerViewHelper(FindIssueCondition condition) {
        this(condition, DEFAULT_CONDITION_NAME, DEFAULT_HELPER_NAME);
    }

    public FindIssuePagerViewHelper(FindIssueCondition condition, String conditionName, String helperName) {
        super(condition);
        this.condition = condition;
        this.conditionName = conditionName;
        this.helperName = helperName;
        queryStringFromCondtion = FindIssueConditionUtil.createQueryString(conditionName, condition);
        // Split once on '&' so that getRemovedQueryStringInternal can filter parameters by name.
        queries = StringUtils.split(queryStringFromCondtion, '&');
    }

    public String getPrevQueryString() {
        // Returns "" when there is no previous page; getNextQueryString does the same when there
        // is no next page.
        if (!isPrev()) {
            return "";
        }
        return getPageQueryString(getPrevOffset());
    }

    public String getNextQueryString() {
        if (!isNext()) {
            return "";
        }
        return getPageQueryString(getNextOffset());
    }

    public String getPageQueryString(int offset) {
        // With the default helper name and offset 40, this appends "&pagerViewHelper.offset=40" to
        // the condition's query string.
        return queryStringFromCondtion + "&" + helperName + ".offset=" + offset;
    }

    public String getQueryString() {
        return queryStringFromCondtion;
    }

    public String getRemovedQueryString(String paramName) {
        return getRemovedQueryStringInternal(paramName);
    }

    public String getRemovedQueryString(String paramName1, String paramName2) {
        return getRemovedQueryStringInternal(paramName1, paramName2);
    }

    public String getInitialQueryString() {
        // A fresh condition is reset by init, and only the cross-project and simple-search flags
        // are carried over, so every other filter returns to its default.
        FindIssueCondition condition = new FindIssueCondition();
        condition.init();
        condition.setAllOver(this.condition.isAllOver());
        condition.setSimpleSearch(this.condition.isSimpleSearch());
        return FindIssueConditionUtil.createQueryString(conditionName, condition);
    }

    private String getRemovedQueryStringInternal(String... removeParamNames) {
        List<String> availables = new ArrayList<>();
        for (String query: queries) {
            if (!matches(query, removeParamNames)) {
                availables.add(query);
            }
        }
        return StringUtils.join(availables, '&');
    }

    private boolean matches(String query, String... removeParamNames) {
        for (String removeParamName: removeParamNames) {
            // A parameter matches only by its exact name, because the prefix ends with "=".
            // Removing "statusId" drops every "condition.statusId=" entry, repeated ones included,
            // but keeps any "condition.statusIds=" entry.
            if (StringUtils.startsWith(query, conditionName + "." + removeParamName + "=")) {
                return true;
            }
        }
        return false;
    }
}
