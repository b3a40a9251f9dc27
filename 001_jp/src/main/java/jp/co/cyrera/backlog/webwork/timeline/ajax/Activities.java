/*
 * Serves the timeline's activity feed as JSON for one of three scopes picked from request
 * parameters: a single project, the activity a given user created, or everything related to the
 * login user. execute chooses the scope and checks read permission for the project and user
 * scopes. It then fetches activities from ProjectActivityService, serializes each with toJson, and
 * appends the issue keys the service reports as existing. The request parameter setters must run
 * before execute, because the fields they fill decide the branch and the paging bounds.
 */
package jp.co.cyrera.backlog.webwork.timeline.ajax;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.FindActivityCondition;
import jp.co.cyrera.backlog.dto.activity.Activity;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.webwork.AbstractLastUpdatedItemAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;

public class Activities extends AbstractLastUpdatedItemAction {

	private static final long serialVersionUID = -2034950791947456376L;

	protected static final int LAST_UPDATED_TYPES_ISSUE = 0;
	protected static final int LAST_UPDATED_TYPES_WIKI = 1;
	protected static final int LAST_UPDATED_TYPES_FILE = 2;
	protected static final int LAST_UPDATED_TYPES_SVN = 3;
	protected static final int LAST_UPDATED_TYPES_GIT = 4;
	protected static final int LAST_UPDATED_TYPES_PROJECT = 5;

	private ProjectActivityService projectActivityService;
	private IssueService issueService;
	private UserService userService;
	/**
	 * Paging bounds that go unchanged to whichever service call runs; when the request omits them
	 * they stay null and the service receives null.
	 */
	private Long sinceId;
	private Long maxId;
	/**
	 * Only the default login-user scope uses these ids; the project and user scopes ignore them.
	 */
	private Long[] ignoreIds;
	/**
	 * Takes priority over userId: a positive value selects the project scope even when userId is
	 * also sent, while null, zero or a negative value falls through to the other scopes.
	 */
	private Integer projectId;
	private String userId;

	@Override
	public void setProjectActivityService(ProjectActivityService projectActivityService) {
		this.projectActivityService = projectActivityService;
	}

	@Override
	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public Long getSinceId() {
		return sinceId;
	}

	@RequestParam
	public void setSinceId(Long sinceId) {
		this.sinceId = sinceId;
	}

	public Long getMaxId() {
		return maxId;
	}

	@RequestParam
	public void setMaxId(Long maxId) {
		this.maxId = maxId;
	}

	public Long[] getIgnoreIds() {
		return ignoreIds;
	}

	@RequestParam
	public void setIgnoreIds(Long[] ignoreIds) {
		this.ignoreIds = ignoreIds;
	}

	@Override
	@RequestParam
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	@RequestParam
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String execute() throws Exception {
		List<Activity> activities = new ArrayList<Activity>();

		FindActivityCondition conditions = new FindActivityCondition();
		if (projectId != null && projectId.intValue() > 0) { // プロジェクトIDが指定された場合
			// A failed permission check returns the not-found result instead of an authorization
			// error, and nothing is fetched.
			if (!authorizationService.canReadProject(getLoginUser(), projectId)) {
				log.info("権限のないユーザがユーザプロジェクトにアクセスしました [loginUser.id=" + getLoginUserId() + ",projectId=" + projectId + "]");
				return "error.notfound";
			}

			conditions.setUser(getLoginUser());
			conditions.setProjectIds(new Integer[]{projectId});
			// The project scope caps a page at 10 activities; the other scopes leave the count to
			// the service.
			conditions.setFetchLimit(10);

			// Types are derived from the inherited disabled-types list for this project; when
			// every type is disabled the array is empty, and the check below skips the query and
			// returns an empty activities list.
			conditions.setActivityTypes(getTargetActivityTypes(getLatestUpdatedDisableTypes(), projectId));
			conditions.setSinceId(sinceId);
			conditions.setMaxId(maxId);

			if (conditions.getActivityTypes().length == 0) { // 更新タイプが設定されていない場合は処理をスキップ
				activities = new ArrayList<Activity>();
			} else {
				activities = projectActivityService.getShortActivitiesWithConditions(conditions, isNewUI());
			}
		} else if (StringUtils.isNotBlank(userId)) { // ユーザIDが指定された場合
			if (!authorizationService.canReadUser(getLoginUser(), userId)) {
				log.info("権限のないユーザがユーザプロフィールにアクセスしました [loginUser.id=" + getLoginUserId() + ",userId=" + userId + "]");
				return "error.notfound";
			}
			// The user is looked up in the current space before the fetch, using the raw request
			// value as the id.
			User user = userService.getUser(getCurrentSpace(),userId.toString());
			activities = projectActivityService.getRelatedToUserByCreatedUser(getLoginUser(), user, sinceId, maxId, isNewUI());

		} else {
			activities = projectActivityService.getRelatedToUser(getLoginUser(), sinceId, maxId, ignoreIds, isNewUI());
		}

		List<String> jsons = new ArrayList<String>(activities.size());
		for (Activity activity : activities) {
			jsons.add(activity.toJson());
		}

		// Example: keys X and Y yield the fragment "X","Y" inside the existIssueKeysInActivity
		// array. A null or empty list omits that property entirely, so clients must treat it as
		// optional.
		List<String> existIssueKeysInActivity = projectActivityService.getExistIssueKeysFromActivities(activities);
		if (existIssueKeysInActivity != null && existIssueKeysInActivity.size() > 0) {
			StringBuffer existIssueKeys = new StringBuffer();
			int len = existIssueKeysInActivity.size();
			for (int i = 0; i < len; i++) {
				if (i > 0) {
					existIssueKeys.append(",");
				}
				existIssueKeys.append("\"" + existIssueKeysInActivity.get(i) + "\"");
			}
			AjaxHelper.responseJson("{ \"activities\": [" + StringUtils.join(jsons, ',') + "],\"existIssueKeysInActivity\":[" + existIssueKeys.toString() + "] }");
		} else {
			AjaxHelper.responseJson("{ \"activities\": [" + StringUtils.join(jsons, ',') + "] }");
		}

		// The response has already been written, so NONE tells WebWork to render no view.
		return NONE;
	}

}
