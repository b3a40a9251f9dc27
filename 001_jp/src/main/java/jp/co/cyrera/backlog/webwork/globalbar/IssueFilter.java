/*
 * Lists, renames and deletes the login user's saved issue filter conditions for the global bar.
 * getIssueFiltersHTML loads them into issueFilters for a view, while getIssueFiltersJson writes
 * them as JSON with name, update time and project icon. delete and update read the filter id from
 * the request, and update also reads the new name; both are bound through the @RequestParam
 * setters. Both reject a non-integer id with a forbidden response and pass the login user's id to
 * the service along with the filter id.
 */
package jp.co.cyrera.backlog.webwork.globalbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.entity.IssueFilterCondition;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.IssueFilterConditionService;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.velocity.tools.generic.DateTool;

public class IssueFilter extends AbstractGlobalBar implements Serializable {

    //
    // constants
    //

    private static final long serialVersionUID = 4282228694248141142L;

    /**
     * The pattern has no zone or offset field, so the client receives a bare date-time.
     */
    private static final String FORMAT_UPDATED = "yyyy-MM-dd'T'HH:mm:ss";

    private static final String FORMAT_JSON    = "{ \"id\": %d, \"name\": \"%s\", \"updated\": \"%s\", \"icon\": \"%s\" }";

    //
    // services
    //

    private IssueFilterConditionService issueFilterConditionService;

    public void setIssueFilterConditionService(final IssueFilterConditionService issueFilterConditionService) {
        this.issueFilterConditionService = issueFilterConditionService;
    }

    /**
     * Kept as a String and checked with isIntId before use, so non-numeric input gets a forbidden
     * response instead of an exception.
     */
    private String id;

    public String getId() {
        return id;
    }

    @RequestParam
    public void setId(final String id) {
        this.id = id;
    }

    private String name;
    public String getName() {
        return name;
    }

    @RequestParam
    public void setName(String name) {
        this.name = name;
    }

    //
    // find filters
    //

    private List<IssueFilterCondition> issueFilters = new ArrayList<IssueFilterCondition>();

    public List<IssueFilterCondition> getIssueFilters() {
        return issueFilters;
    }

    //
    // html
    //

    public String getIssueFiltersHTML() throws Exception {
        issueFilters = issueFilterConditionService.findByUserIdOrderByUpdated(getLoginUserId());
        return "success";
    }

    //
    // json
    //

    public String getIssueFiltersJson() throws Exception {
        AjaxHelper.responseJson("{ \"issue_filters\": " + getIssueFiltersJsonContent() + "}");
        return NONE;
    }

    //
    // delete
    //

    public String delete() throws Exception {
        final User user = getLoginUser();

        // A rejected id is logged with the user's id before the forbidden response.
        if (!isIntId(id)) {
            log.info("数値でない id で検索フィルタを削除しようとしました [id=" + id + ", user.id=" + user.getId() + "]");
            AjaxHelper.responseForbidden();
            return NONE;
        }

        // Success is reported whenever the service call returns without throwing, whatever it
        // matched.
        issueFilterConditionService.deleteById(Integer.parseInt(id), user.getId());

        AjaxHelper.responseJson("{ \"success\": true }");
        return NONE;
    }


    //
    // update
    //

    public String update() throws Exception {
        final User user = getLoginUser();

        if (!isIntId(id)) {
            log.info("数値でない id で検索フィルタを更新しようとしました [id=" + id + ", user.id=" + user.getId() + "]");
            AjaxHelper.responseForbidden();
            return NONE;
        }

        // A blank name (null, empty or whitespace only) returns success false with a localized
        // message, not a forbidden response.
        if (StringUtils.isBlank(name)) {
            AjaxHelper.responseJson(String.format("{\"success\": false, \"message\":\"%s\"}", AjaxHelper.escapeJson(getText("msg.issue.store.filter.condition.invalid.argument"))));
            return NONE;
        }

        // isIntId has already accepted id, so parseInt cannot throw here.
        IssueFilterCondition issueFilterCondition = issueFilterConditionService.getByFilterId(Integer.parseInt(id), user.getId());

        // If no filter matches this id for this user, nothing changes, yet the response below
        // still reports success.
        if (issueFilterCondition != null) {
            issueFilterCondition.setName(name);
            issueFilterConditionService.updateIssueFilterCondtion(issueFilterCondition);
        }

        AjaxHelper.responseJson("{ \"success\": true }");
        return NONE;
    }

    //
    // json content
    //

    public String getIssueFiltersJsonContent() throws Exception {
        final List<IssueFilterCondition> list = issueFilterConditionService.findByUserIdOrderByUpdated(getLoginUserId());


        // For an empty list this returns "[]" directly and never creates the date formatter; the
        // loop path produces the same shape.
        if (list.size() > 0) {
            final DateFormatUtil dateFormatUtil = new DateFormatUtil(new DateTool(), null);
            final List<String> results = new ArrayList<String>(list.size());
            for (final IssueFilterCondition issueFilterCondition : list) {
                // Each entry has the form {"id":5,"name":"...","updated":"...","icon":"..."}.
                // getProjectIcon supplies a fallback icon when the filter has no project.
                final String jsonContent = String.format(FORMAT_JSON
                , issueFilterCondition.getId()
                , escapeJson(issueFilterCondition.getName())
                , dateFormatUtil.format(FORMAT_UPDATED, issueFilterCondition.getUpdated())
                , getProjectIcon(issueFilterCondition.getProject()));
                results.add(jsonContent);
            }

            return "[" + StringUtils.join(results, ",") + "]";
        }

        return "[]";
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty, non-digit or out-of-int-range
     * text. For example, "12" is accepted, while "12a" and "3000000000" are rejected.
     */
    private static boolean isIntId(final String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
