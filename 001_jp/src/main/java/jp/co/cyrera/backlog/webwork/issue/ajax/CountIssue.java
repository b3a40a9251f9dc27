package jp.co.cyrera.backlog.webwork.issue.ajax;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.AttributeSearchAware;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.issue.AbstractAttributeAwareFindIssueAction;
import jp.co.cyrera.backlog.webwork.issue.FindIssuePagerViewHelper;

import org.apache.commons.lang.StringUtils;
import org.seasar.dao.pager.PagerViewHelper;

/**
 * 条件を指定して、合致する課題の件数を返す
 *
 */
public class CountIssue extends AbstractAttributeAwareFindIssueAction implements ProjectAware, AttributeSearchAware {

    /**
     * Counts the issues that match a search condition bound from the request and returns
     * {"issues": n} as JSON. The result also carries an "error" object holding field and
     * unknown-attribute messages when the attribute queries had errors. When the condition is not
     * "all over", a project is resolved from projectKey (preferred) or projectId. The caller must
     * be able to read that project, and the condition is narrowed to that project's id.
     * prepareScrubCondition then fills the creator and assignee lists inherited from the
     * superclass, and scrubCondition cleans the condition against them before the ids are fetched.
     * Most attribute-search callbacks read or write the bound condition directly, so they require
     * condition to have been set from the request first.
     */
    private static final long serialVersionUID = 8087689268174858580L;

    /**
     * 絞込条件
     */
    private FindIssueCondition condition;

    /**
     * プロジェクト
     */
    private Project project;

    /**
     * プロジェクトキー
     */
    private String projectKey;

    /**
     * プロジェクトID
     */
    private Integer projectId;

    /**
     * 絞り込み条件を設定する。
     * @param condition 絞り込み条件
     */
    @RequestParam
    public void setCondition(FindIssueCondition condition) {
        this.condition = condition;
    }

    /**
     * 絞り込み条件を返す。
     *
     * @return 絞り込み条件
     */
    @Override
    public FindIssueCondition getCondition() {
        return condition;
    }

    /**
     * プロジェクトを返す。
     */
    @Override
    public Project getProject() {
        // Resolves the project lazily on first access. It can still return null when neither key
        // nor id was supplied, or when no match was found.
        if (project == null)
            ensureProject();

        return project;
    }

    /**
     * プロジェクトキーを設定する。
     *
     * @param projectKey プロジェクトキー
     */
    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    /**
     * プロジェクトIDを設定する。
     *
     * @param projectId プロジェクトID
     */
    @RequestParam
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    /**
     * プロジェクトIDを返す。
     *
     * 未サポートのため常に null を返す。
     */
    @Override
    public Integer getProjectIdFromCondition() {
        // APIではサポートしない。
        return null;
    }

    @Override
    public void setAttributeQueries(List<AttributeQuery> attributeQueries) {
        // Writes straight into the bound condition, so the condition parameter must already be
        // bound when this is called.
        condition.setAttributeQueries(attributeQueries);
    }

    @Override
    public List<AttributeQuery> getAttributeQueries() {
        // Returns an empty list instead of whatever the condition holds when it has no attribute
        // queries.
        if (!condition.hasAttributeQueries()) {
            return Collections.emptyList();
        }
        return condition.getAttributeQueries();
    }

    /**
     * Only the sort name is stored; attributeId is not used.
     */
    @Override
    public void setAttributeSort(String name, Integer attributeId) {
        // The condition stores only the sort name, and attributeId is ignored.
        condition.setAttributeSortName(name);
    }

    @Override
    public String getAttributeSort() {
        return condition.getSort();
    }

    @Override
    public boolean isAttributeSort() {
        return condition.isAttributeSort();
    }

    @Override
    public void resetAttributeSort() {
        condition.setSortDefault();
    }

    /**
     * 条件に合致する課題の件数をJSONで返す。
     *
     * @return 不正な場合に返す文字列（viewパラメータになる）
     */
    @Override
    public String execute() throws Exception {
        User loginUser = getLoginUser();

        // A project is only resolved and permission-checked when the condition is not all-over. An
        // all-over search skips both steps.
        if (!condition.isAllOver()) {
            ensureProject();

            if (project == null) {
                log.warn("projectId、 projectKey とともに指定されていない");
                return "error.notfound";
            }

            if (!authorizationService.canReadProject(loginUser, project.getId())) {
                LOG.debug("プロジェクトの読み込み権限がありませんでした [user.id=" + loginUser.getId() + ", project.id=" + project.getId() + "]");
                return "error.notfound";
            }

            // Replaces any project ids in the request with this single project.
            condition.setProjectId(new Integer[] {project.getId()});
        }

        // UIで表示する為に必要な情報をセットする
        prepareScrubCondition();
        scrubCondition(condition);

        // Only the length of the id array is reported. The ids themselves are not sent.
        int[] issueIds = issueService.findByConditionAsIdAll(loginUser, condition);

        Json json = json(property("issues", issueIds.length));
        // The error object is added next to the count, so a response can carry a count and errors
        // together.
        if (hasAttributeQueryErrors()) {
            Json error = json(
                    property("fields", getAttributeFieldErrorsJson()),
                    property("unknown", getUnknownAttributeQueriesJson())
            );
            json.add(property("error", error));
        }
        AjaxHelper.responseJson(json.build());
        return NONE;
    }

    private JsonBuilder getUnknownAttributeQueriesJson() {
        List<String> msgList = new ArrayList<String>();
        List<AttributeQuery> attrQueries = getUnknownAttributeQueries();
        if (attrQueries != null && attrQueries.size() > 0) {
            for (AttributeQuery attr : attrQueries) {
                // Each unknown query turns into one localized message that includes the query's
                // text value.
                String msg = getText("err.findissue.attribute.unknown", attr.getTextValue());
                msgList.add(msg);
            }

        }
        return JsonBuilder.array(msgList);
    }

    private JsonArray getAttributeFieldErrorsJson() {
        List<String> msgList = new ArrayList<String>();
        Map fieldErrors = getAttributeFieldErrors();
        if (fieldErrors != null && fieldErrors.size() > 0) {
            // Each map value is treated as a list of message strings and flattened into one list,
            // in the map's iteration order.
            for (Object obj : fieldErrors.values()) {
                msgList.addAll((List<String>) obj);
            }
        }

        return JsonBuilder.array(msgList);
    }

    /**
     * The non-all-over branch reads project.getId(), so it depends on execute having already
     * resolved a non-null project.
     */
    private void prepareScrubCondition() {
        if (condition.isAllOver()) {
            User loginUser = getLoginUser();
            users = issueService.getAllCreatedUsers(loginUser);
            assigners = issueService.getAllAssignerUsers(loginUser);
        } else {
            users = issueService.getCreatedUsers(project.getId());
            assigners = issueService.getAssignerUsers(project.getId());
        }
        User unsetUser = new User();
        unsetUser.setId(FindIssueCondition.UNSET_ID);
        unsetUser.setName(getText("lbl.notSet.assignee"));
        // Puts a placeholder "not set" assignee at index 0 with the condition's UNSET_ID. This
        // changes the list returned by the service, which must therefore be mutable.
        assigners.add(0, unsetUser);
    }

    /**
     * CSVファイルを出力する。未サポート。
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public String print() throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * ページャーのビューヘルパーを返す。
     *
     * @return ページャーのビューヘルパー
     */
    @Override
    @RequestParam
    public PagerViewHelper getPagerViewHelper() {
        // Each call builds a new helper around the current condition.
        return new FindIssuePagerViewHelper(condition);
    }

    @Override
    public void setAssignerAndUsers() {
        // do nothing.
        // 特に利用していないので。
    }

    /**
     * プロジェクトが指定している場合、プロジェクトを設定する。
     */
    private void ensureProject() {
        if (StringUtils.isNotEmpty(projectKey)) {
            // A non-empty key wins over the id and is looked up within the current space. Only
            // when the key is empty is projectId used.
            project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        } else if (projectId != null) {
            project = projectService.getProject(projectId);
        }
    }
}
