/*
 * Returns the child issues of one parent issue as a bare JSON array, optionally filtered by status
 * IDs and paged by count and offset. execute checks that parentIssueId was bound, then loads the
 * parent without comments to learn its project. It checks read permission on that project before
 * asking IssueService for the children and converting each one with IssueToJsonConverter2.
 */
package jp.co.cyrera.backlog.webwork.issue.ajax;

import java.util.List;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class GetChildIssueList extends BaseAction {
	private static final long serialVersionUID = 1L;

	private IssueService issueService;
	private WikiService wikiService;
	private AttributeService attributeService;

	private Integer parentIssueId;
	/**
	 * Can hold several bound values and is passed to the service unchanged.
	 */
	private Integer[] statusId;
	/**
	 * No default or cap is applied here, unlike FindIssueByParentChild. count and offset reach the
	 * service exactly as bound, which may be null.
	 */
	private Integer count;
	private Integer offset;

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
	public void setParentIssueId(Integer parentIssueId) {
		this.parentIssueId = parentIssueId;
	}

	@RequestParam
	public void setStatusId(Integer[] statusId) {
		this.statusId = statusId;
	}

	@RequestParam
	public void setCount(Integer count) {
		this.count = count;
	}

	@RequestParam
	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	@Override
	public String execute() throws Exception {

		// A missing id gets a bad-request response, which is kept apart from the not-found answers
		// below.
		if (parentIssueId == null) {
			log.warn("parentIssueId が指定されていない");
			AjaxHelper.responseBadRequest();
			return "none";
		}

		User loginUser = getLoginUser();
		// The parent is loaded only to find its project for the permission check.
		Issue parentIssue = issueService.getIssueWithoutComment(parentIssueId);
		if (parentIssue == null) {
			AjaxHelper.responseNotFound();
			return "none";
		}
		// An unreadable project gets the same not-found answer as a missing parent, so the two
		// cases look the same to the caller.
		if (authorizationService.canReadProject(loginUser, parentIssue.getProjectId()) == false) {
			LOG.debug("プロジェクトの読み込み権限がありませんでした [user.id="
					+ loginUser.getId() + ", project.id=" + parentIssue.getProjectId() + "]");
			AjaxHelper.responseNotFound();
			return "none";
		}

		IssueToJsonConverter2 converter = IssueToJsonConverter2.create(attributeService, null, this);

		List<Issue> issues = issueService.getChildIssueList(parentIssueId, statusId, count, offset);

		// The response is a plain array, with no complete flag like FindIssueByParentChild's.
		JsonArray<Json> issuesJson = JsonBuilder.array();
		for (Issue issue : issues) {
			issuesJson.add(converter.convertIssue(issue));
		}

		AjaxHelper.responseJson(issuesJson);
		return "none";

	}
}
