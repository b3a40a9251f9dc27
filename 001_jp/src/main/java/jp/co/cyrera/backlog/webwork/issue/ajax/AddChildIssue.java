/*
 * Links one existing issue under another as its child and answers with JSON for an Ajax call. Both
 * ids come from request parameters. The action checks edit permission on the parent, loads both
 * issues and then applies the rules in checkParentIssue. If the link is allowed, it saves the
 * child with its new parent id and returns the reloaded parent, converted to JSON. Missing ids,
 * missing issues and missing permission go to the "error.notfound" view, while a link that is
 * refused returns {"result": false}.
 */
package jp.co.cyrera.backlog.webwork.issue.ajax;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class AddChildIssue extends BaseAction {

	private static final long serialVersionUID = 1L;

	private IssueService issueService;
	private WikiService wikiService;
	private AttributeService attributeService;

	private Integer parentIssueId;
	private Integer childIssueId;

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
	public void setChildIssueId(Integer childIssueId) {
		this.childIssueId = childIssueId;
	}

	@Override
	public String execute() throws Exception {
		// The two ids are bound as nullable Integers, so a parameter that is absent shows up here
		// as null.
		if (parentIssueId == null) {
			log.warn("parentIssueId が指定されていない");
			return "error.notfound";
		}

		if (childIssueId == null) {
			log.warn("childIssueId が指定されていない");
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		// Only the parent's edit permission is checked, and this happens before either issue is
		// loaded.
		if (!authorizationService.canEditIssue(loginUser, parentIssueId)) {
			LOG.debug("課題の編集権限がありませんでした [user.id=" + loginUser.getId() + ", issue.id=" + parentIssueId + "]");
			return "error.notfound";
		}

		Issue childIssue = issueService.getIssueWithoutComment(childIssueId);
		Issue parentIssue = issueService.getIssueWithoutComment(parentIssueId);

		if (parentIssue == null) {
			log.warn("指定された parentIssueId の課題が存在しない");
			return "error.notfound";
		}

		if (childIssue == null) {
			log.warn("指定された childIssueId の課題が存在しない");
			return "error.notfound";
		}

		// Linking an issue to itself is not sent to an error view. It gets the ordinary JSON
		// refusal.
		if (parentIssueId.equals(childIssueId)) {
			AjaxHelper.responseJson(json(property("result", false)));
			return NONE;
		}

		// Example: parent 10 with no parent in project 3, and child 11 with no parent in project
		// 3, gives true. If child 11 already had parent 7, or sat in project 4, the result would
		// be false.
		if (checkParentIssue(parentIssue, childIssue)) {

			childIssue.setParentIssueId(parentIssueId);
			Space space = getCurrentSpace();
			issueService.updateIssue(space, childIssue);

			// The parent is read again after the update, so the JSON is built from the stored
			// state and not from the copy loaded before the change.
			parentIssue = issueService.getIssueWithoutComment(parentIssueId);
			IssueToJsonConverter2 converter = IssueToJsonConverter2.create(attributeService, wikiService, this);
			AjaxHelper.responseJson(json(property("result", true),
					property("updatedParentIssue", converter.convertIssue(parentIssue))));

		} else {
			AjaxHelper.responseJson(json(property("result", false)));
		}

		return NONE;
	}

	/**
	 * Allows only one level of nesting. The parent must not be a child itself, the child must not
	 * already have a parent, and both must belong to the same project.
	 */
	private boolean checkParentIssue(Issue parent, Issue child) {
		// 親課題が親を持つ場合
		if (parent.getParentIssueId() != null) {
			return false;
		}
		// 子課題が親を持ってる場合
		if (child.getParentIssueId() != null) {
			return false;
		}

		return parent.getProjectId().equals(child.getProjectId());
	}
}
