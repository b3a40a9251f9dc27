/*
 * Serves an AJAX lookup of issues in one project, filtered by a parent/child setting, a query
 * string and a maxId value, and writes them out as JSON. Request-bound setters fill the fields
 * before execute runs. execute turns away a missing projectId or an unreadable project, fetches
 * one page of issues from IssueService, converts each with IssueToJsonConverter2, and writes the
 * response body itself.
 */
package jp.co.cyrera.backlog.webwork.issue.ajax;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class FindIssueByParentChild extends BaseAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Cap applied in setCount: a request for 500 is stored as 100.
	 */
	private static final Integer COUNT_LIMIT = 100;

	/**
	 * Page size used by getCount when no count parameter was bound.
	 */
	private static final Integer DEFAULT_COUNT = 20;

	private IssueService issueService;

	private WikiService wikiService;

	private AttributeService attributeService;


	private Integer maxId;

	private Integer count;

	private String query;

	private Integer parentChildIssue;

	private Integer projectId;


	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public void setWikiService(WikiService wikiService) {
		this.wikiService = wikiService;
	}

	public void setAttributeService(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	@RequestParam
	public void setMaxId(Integer maxId) {
		this.maxId = maxId;
	}

	public Integer getCount() {
		// Every read of the page size in execute goes through here, so the fallback of 20 and the
		// cap stored by setCount both take effect.
		return count == null ? DEFAULT_COUNT : count;
	}

	@RequestParam
	public void setCount(Integer count) {
		// Only values above the cap are changed: 150 becomes 100, while 30, zero or a negative
		// value are stored as given.
		this.count = count > COUNT_LIMIT ? COUNT_LIMIT : count;
	}

	@RequestParam
	public void setQuery(String query) {
		this.query = query;
	}

	@RequestParam
	public void setParentChildIssue(Integer parentChildIssue) {
		this.parentChildIssue = parentChildIssue;
	}

	@RequestParam
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}


	@Override
	public String execute() throws Exception {
		// A missing project gets the not-found result rather than an empty list.
		if (projectId == null) {
			log.warn("projectId が指定されていない");
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		// プロジェクトが読み取り可能かどうかをチェック
		if (authorizationService.canReadProject(loginUser, projectId) == false) {
			LOG.debug("プロジェクトの読み込み権限がありませんでした [user.id="
					+ loginUser.getId() + ", project.id=" + projectId + "]");
			return "error.notfound";
		}

		IssueToJsonConverter2 issueToJsonConverter = IssueToJsonConverter2.create(
				attributeService, null, this);

		// getCount() is the page size passed to the service, so it is 20 by default and at most
		// 100.
		List<Issue> issues = issueService.findByParentChildIssue(projectId,
				parentChildIssue, maxId, getCount(), query, getCurrentSpace());

		List<JsonBuilder> jsons = new ArrayList<JsonBuilder>();
		for (Issue issue : issues) {
			jsons.add(issueToJsonConverter.convertIssue(issue));
		}

		// complete is true when fewer issues came back than the page size: with count 20, 7
		// results give complete=true and 20 results give complete=false.
		AjaxHelper.responseJson(JsonBuilder.json(JsonBuilder.property("issues", JsonBuilder.array(jsons)),
				JsonBuilder.property("complete", issues.size() != getCount())));

		// "none" means no view is rendered, because the JSON has already been written to the
		// response.
		return "none";
	}
}
