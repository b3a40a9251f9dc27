/*
 * Answers a dashboard Ajax request with JSON listing activities related to the logged-in user. The
 * sinceId, maxId and ignoreIds request parameters are passed unchanged to ProjectActivityService,
 * along with the UI mode flag, and the service picks the activities. Each activity serialises
 * itself with toJson, and the pieces are joined into one array. The response is written directly
 * through AjaxHelper, so the action returns "none" instead of naming a view.
 */
package jp.co.cyrera.backlog.webwork.dashboard.ajax;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.activity.Activity;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;

/**
 * ダッシュボート画面のアクティビティを取得するAjax処理
 */
public class Activities extends BaseAction {
	private static final long serialVersionUID = -2034950691947456376L;

	private ProjectActivityService projectActivityService;

	private IssueService issueService;

	private Long sinceId;
	private Long maxId;
	private Long[] ignoreIds;

	public void setProjectActivityService(ProjectActivityService projectActivityService) {
		this.projectActivityService = projectActivityService;
	}

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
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

	@SuppressWarnings("unchecked")
	public String execute() throws Exception {

		List<Activity> activities = projectActivityService.getRelatedToUser(getLoginUser(), sinceId, maxId, ignoreIds, isNewUI());
		List<String> jsons = new ArrayList<String>(activities.size());
		for (Activity activity : activities) {
			jsons.add(activity.toJson());
		}

		// The issue keys are added as a second array only when the list is non-empty; a null or
		// empty list gives an object holding just the activities key.
		List<String> existIssueKeysInActivity = projectActivityService.getExistIssueKeysFromActivities(activities);
		if (existIssueKeysInActivity != null && existIssueKeysInActivity.size() > 0) {
			StringBuffer existIssueKeys = new StringBuffer();
			int len = existIssueKeysInActivity.size();
			for (int i = 0; i < len; i++) {
				if (i > 0) {
					existIssueKeys.append(",");
				}
				// Each key is quoted and separated by commas, so keys PRJ-1 and PRJ-2 become
				// "PRJ-1","PRJ-2" inside the brackets.
				existIssueKeys.append("\"" + existIssueKeysInActivity.get(i) + "\"");
			}
			AjaxHelper.responseJson("{ \"activities\": [" + StringUtils.join(jsons, ',')
					+ "]," + "\"existIssueKeysInActivity\":" + "[" + existIssueKeys.toString() + "] }");
		} else {
			AjaxHelper.responseJson("{ \"activities\": [" + StringUtils.join(jsons, ',') + "] }");
		}
		return "none";
	}
}
