/*
 * Searches the shared files of one project, with every request parameter written straight into one
 * FindSharedFileCondition that is then given to the service. execute checks that the project
 * exists and is readable before running the search, and self does exactly the same. getUsers
 * queries the list of updaters anew on each call.
 */
package jp.co.cyrera.backlog.webwork.file;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.FindSharedFileCondition;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.webwork.RedirectInput;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;

/**
 * 共有ファイルの検索<br />
 * 更新履歴の検索<br />
 */
public class FindSharedFile extends AbstractViewSharedFile implements FindSharedFileConditionAware, RedirectInput {

    private static final long serialVersionUID = 6621259093806603867L;

    /**
     * Starts as an empty condition so the per-field setters can write into it; setCondition
     * replaces it wholesale, and any field set earlier on the old object is then lost.
     */
    private FindSharedFileCondition condition = new FindSharedFileCondition();

    private Project         project;
    private List<SharedFile> result;
    private List<User>          users;

    @Override
    @RequestParam
    public void setCondition(FindSharedFileCondition condition) {
        this.condition = condition;
    }

    public FindSharedFileCondition getCondition() {
        return condition;
    }

    public Integer getProjectId() {
        return condition.getProjectId();
    }

    @RequestParam
    public void setProjectId(Integer projectId) {
        condition.setProjectId(projectId);
    }

    public String getQuery() {
        return condition.getQuery();
    }

    @RequestParam
    public void setQuery(String query) {
        condition.setQuery(query);
    }

    public Date getFromDate() {
        return condition.getFromDate();
    }

    @RequestParam
    public void setFromDate(Date fromDate) {
        condition.setFromDate(fromDate);
    }

    public Date getToDate() {
        return condition.getToDate();
    }

    @RequestParam
    public void setToDate(Date toDate) {
        condition.setToDate(toDate);
    }

    public Integer getUpdatedUserId() {
        return condition.getUpdatedUserId();
    }

    @RequestParam
    public void setUpdatedUserId(Integer updatedUserId) {
        condition.setUpdatedUserId(updatedUserId);
    }

    public String getSort() {
        return condition.getSort();
    }

    @RequestParam
    public void setSort(String sort) {
        // A blank sort or order is ignored, leaving whatever value the condition already holds.
        if (StringUtils.isNotBlank(sort)) {
            condition.setSort(sort);
        }
    }

    public String getOrder() {
        return condition.getOrder();
    }

    @RequestParam
    public void setOrder(String order) {
        if (StringUtils.isNotBlank(order)) {
            condition.setOrder(order);
        }
    }

    public int getLimit() {
        return condition.getLimit();
    }

    @RequestParam
    public void setLimit(int limit) {
        condition.setLimit(limit);
    }

    @Override
    public Project getProject() {
        return project;
    }

    public List<SharedFile> getResult() {
        return result;
    }

    public List<User> getUsers() {
        // Runs the service query on every call and keeps only the last result in the field; it
        // uses the condition's project id, not the checked project.
        users = sharedFileService.getUpdatedUser(condition.getProjectId());
        return users;
    }

    @Override
    public final String execute() throws Exception {
        // The project comes from the id in the condition, not from a key; a missing one gives
        // not-found.
        project = projectService.getProject(condition.getProjectId());
        if (project == null) {
            return "error.notfound";
        }

        User loginUser = getLoginUser();
        if (!authorizationService.canReadSharedFile(loginUser, project)) {
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        setCurrentProjectId(project.getId());

        // Runs the search with the project, the login user and the full condition; the list is
        // exposed through getResult.
        result = sharedFileService.findByCondition(project, getLoginUser(), condition);
        return SUCCESS;
    }

    public final String self() throws Exception {
        return execute();
    }

}
