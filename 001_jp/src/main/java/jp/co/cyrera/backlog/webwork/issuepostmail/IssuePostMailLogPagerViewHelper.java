/*
 * Builds the query strings for page links of the issue-post-mail log list from a search condition.
 * The constructor computes the condition part once, and each page link appends the helper name's
 * offset parameter to it. For example, project 5 with default names and offset 20 gives
 * "projectId=5&pagerViewHelper.offset=20".
 */
package jp.co.cyrera.backlog.webwork.issuepostmail;

import jp.co.cyrera.backlog.dto.FindIssuePostMailLogCondition;

import org.seasar.dao.pager.PagerViewHelper;

public class IssuePostMailLogPagerViewHelper extends PagerViewHelper {

    private static final String DEFAULT_HELPER_NAME = "pagerViewHelper";
    private static final String DEFAULT_CONDITION_NAME = "condition";

    private FindIssuePostMailLogCondition condition;
    private final String helperName;
    private final String conditionName;
    /**
     * Fixed at construction, so later changes to the condition are not reflected.
     */
    private final String queryStringFromCondtion;

    /**
     * コンストラクタ
     */
    public IssuePostMailLogPagerViewHelper(final FindIssuePostMailLogCondition condition) {
        this(condition, DEFAULT_CONDITION_NAME, DEFAULT_HELPER_NAME);
    }

    /**
     * コンストラクタ
     */
    public IssuePostMailLogPagerViewHelper(final FindIssuePostMailLogCondition condition,
                                           final String conditionName, final String helperName) {

        super(condition);
        this.condition = condition;
        this.conditionName = conditionName;
        this.helperName = helperName;
        // Runs last because createQueryStringFromCondition reads condition and conditionName,
        // which must already be set.
        queryStringFromCondtion = createQueryStringFromCondition();
    }

    /** 前ページのクエリ文字列を取得する */
    public String getPrevQueryString() {
        // When there is no previous page, an empty string is returned instead of a link query.
        if (!isPrev()) {
            return "";
        }
        return getPageQueryString(getPrevOffset());
    }

    /** 次ページのクエリ文字列を取得する */
    public String getNextQueryString() {
        if (!isNext()) {
            return "";
        }
        return getPageQueryString(getNextOffset());
    }

    /** 指定されたページングオフセットのクエリを取得する */
    public String getPageQueryString(int offset) {
        return queryStringFromCondtion + "&" + helperName + ".offset=" + offset;
    }

    /** 検索条件をクエリ文字列に変換したものを取得する */
    public String getQueryString() {
        return queryStringFromCondtion;
    }

    /** クエリ文字列に変換する */
    private final String createQueryStringFromCondition() {
        if (condition == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        // Without a project, the parameter is written empty under the condition name, e.g.
        // "condition.projectId=" with the defaults; with a project, it is written as a plain
        // "projectId=" value.
        if (condition.getProjectId() == null) {
            sb.append(conditionName).append(".projectId=");
        } else {
            sb.append("projectId=");
            sb.append(condition.getProjectId());
        }

        return sb.toString();
    }
}
