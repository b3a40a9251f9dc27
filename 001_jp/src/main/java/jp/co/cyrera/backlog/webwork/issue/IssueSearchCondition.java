/*
 * Holds an issue search condition so it can be saved, and serves the project, milestone, component
 * and attribute data that search form needs. Each condition set from a request is wrapped in
 * FindIssue.FindIssueConditionWrapper, and getStoreCondition hands back the unwrapped original.
 * The project is resolved lazily, trying the key first, then the id, then a condition naming a
 * single project. Once found, that project's id also feeds the milestone and component lookups.
 * execute and print always return "error", so save is the action that does the work.
 */
package jp.co.cyrera.backlog.webwork.issue;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.webwork.AttributeAware;
import jp.co.cyrera.backlog.webwork.AttributeSearchAware;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.tracking.IssueActionMixin;
import jp.co.cyrera.backlog.webwork.util.FindIssueConditionUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.seasar.dao.pager.PagerViewHelper;

public class IssueSearchCondition extends AbstractAttributeAwareFindIssueAction
		implements FindIssueConditionAware, AttributeSearchAware, AttributeAware,
		ProjectAware, IssueActionMixin, Serializable {

	private static final long serialVersionUID = 6298565067654427721L;

	private FindIssue.FindIssueConditionWrapper condition;
	private Integer projectId;
	private String projectKey;
	private Project project;

	@RequestParam
	@Override
	public void setCondition(FindIssueCondition condition) {
		// Every incoming condition is wrapped, and all other methods here read the wrapper.
		this.condition = new FindIssue.FindIssueConditionWrapper(condition);
	}

	@Override
	public FindIssueCondition getCondition() {
		return condition;
	}

	@RequestParam
	@Override
	public PagerViewHelper getPagerViewHelper() {
		// Builds a new pager helper on the current wrapper on every call, so no page state is kept
		// between calls.
		return new FindIssuePagerViewHelper(condition);
	}

	@RequestParam
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	@Override
	public Integer getProjectIdFromCondition() {
		// ArrayUtils.getLength returns 0 for a null array, so a missing list gives null. {5} gives
		// 5, and {5, 7} also gives null because more than one project is named.
		if (ArrayUtils.getLength(condition.getProjectId()) == 1) {
			return condition.getProjectId()[0];
		}
		return null;
	}

	@RequestParam
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	@Override
	public Project getProject() {
		if (project == null) {
			// If no project can be resolved, project stays null and the lookup runs again on the
			// next call.
			ensureProject();
		}
		return project;
	}

	public String getQueryString() {
		// Rebuilt on each call, so it follows any change made to the condition.
		return FindIssueConditionUtil.createQueryString("condition", condition);
	}

	@Override
	public void setAttributeQueries(List<AttributeQuery> queries) {
		condition.setAttributeQueries(queries);
	}

	@Override
	public List<AttributeQuery> getAttributeQueries() {
		if (!condition.hasAttributeQueries()) {
			// Gives callers an empty list instead of whatever the condition holds when it has no
			// attribute queries.
			return Collections.emptyList();
		}
		return condition.getAttributeQueries();
	}

	@Override
	public void setAttributeSort(String name, Integer attributeId) {
		// Only the name reaches the condition.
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
		// Clearing an attribute sort puts the condition back on its default sort.
		condition.setSortDefault();
	}

	public String save() throws Exception {
		return storeCondition();
	}

	@Override
	public List<Version> getMilestones() {
		if (milestones == null) {
			// Uses the projectId field, which ensureProject fills only when getProject runs. With
			// only a key supplied, call getProject first or this looks up a null id. The result is
			// cached for later calls.
			milestones = milestoneService.getMilestones(projectId);
		}
		return milestones;
	}

	@Override
	public List<Component> getComponents() {
		if (components == null) {
			// Uses the same projectId and the same caching as getMilestones.
			components = componentService.getComponents(projectId);
		}
		return components;
	}

	@Override
	public boolean hasErrors() {
		// This action never reports validation errors.
		return false;
	}

	@Override
	public FindIssueCondition getStoreCondition() {
		return condition.getWrapee();
	}

	@Override
	public String execute() throws Exception {
		return "error";
	}

	@Override
	public String print() throws Exception {
		return "error";
	}

	private void ensureProject() {
		if (StringUtils.isNotEmpty(projectKey)) {
			// The order sets the priority: a non-empty key wins over an explicit id, and the id
			// wins over the condition's project list.
			project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
		} else if (projectId != null) {
			project = projectService.getProject(projectId);
		} else if (condition != null && condition.getProjectId() != null
				&& condition.getProjectId().length == 1) {
			project = projectService.getProject(condition.getProjectId()[0]);
		}
		if (project != null) {
			// Copying the found id back lets the id-based milestone and component lookups and the
			// current project setting agree with the resolved project.
			setProjectId(project.getId());
			setCurrentProjectId(project.getId());
		}
	}

	@Override
	public void setAssignerAndUsers() {
		// Fetches both lists again when either one is missing. It reads the project field
		// directly, so the project must already be resolved, or project.getId() throws
		// NullPointerException.
		if (users == null || assigners == null) {
			// Creators are loaded only for the full search. A simple search fetches assigners
			// alone.
			if (!condition.isSimpleSearch()) {
				users = issueService.getCreatedUsers(project.getId());
			}
			assigners = issueService.getAssignerUsers(project.getId());
		}
	}
}
