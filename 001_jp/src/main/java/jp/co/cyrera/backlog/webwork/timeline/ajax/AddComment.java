/*
 * Adds a comment to an issue over Ajax and answers with the saved comment as JSON, with its
 * content rendered by the wiki engine. execute validates the posted comment, loads the issue and
 * checks create permission. It then saves through CommentService, which also sends the comment
 * mail, builds the response and records tracking data in the session. Every failure path writes an
 * error response and returns NONE, so no outcome renders a view.
 */
package jp.co.cyrera.backlog.webwork.timeline.ajax;

import com.opensymphony.webwork.ServletActionContext;

import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.CommentActionMixin;
import jp.co.cyrera.loom.engine.WikiEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.json.JSONObject;

public class AddComment extends BaseAction implements CommentActionMixin {
	private static final long serialVersionUID = -2034950691947456376L;

	private static final String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Placeholders in order: comment id, content, created time, user id, login id, name, icon. The
	 * %d slots take numbers, and string values must already be JSON-escaped or the JSONObject
	 * parse below fails.
	 */
	private static final String FORMAT_JSON = "{ \"comment\": { "
			+ "\"id\": %d, \"content\": \"%s\", \"created\": \"%s\", "
			+ "\"user\": { \"id\": %d, \"user_id\": \"%s\", \"name\": \"%s\", \"icon\": \"%s\" } "
			+ "} }";

	private DateFormatUtil dateFormatUtil = new DateFormatUtil(new DateTool(), null);

	private CommentService commentService;
	private IssueService issueService;
	private WikiEngine wikiEngine;

	private Comment comment;
	private Issue issue;

	public void setCommentService(CommentService commentSercie) {
		commentService = commentSercie;
	}

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public void setWikiEngine(WikiEngine wikiEngine) {
		this.wikiEngine = wikiEngine;
	}

	public Comment getComment() {
		return comment;
	}

	@RequestParam
	public void setComment(Comment comment) {
		this.comment = comment;
	}

	public Issue getIssue() {
		return issue;
	}

	public String execute() throws Exception {
		// Checks run in a fixed order: a missing issue id answers not found, blank content
		// forbidden, an unknown issue not found, and missing permission not found. A caller
		// without rights therefore cannot tell the issue exists.
		if (comment.getIssueId() == null) {
			AjaxHelper.responseNotFound();
			return NONE;
		} else if (StringUtils.isBlank(comment.getContent())) {
			AjaxHelper.responseForbidden();
			return NONE;
		}

		issue = issueService.getIssueWithoutCommentAndComposite(comment.getIssueId());
		if (issue == null) {
			AjaxHelper.responseNotFound();
			return NONE;
		}

		User loginUser = getLoginUser();
		if (!authorizationService.canCreateComment(loginUser, comment.getIssueId())) {
			log.info("権限のないユーザがコメントを登録しようとしました [comment.issueId="
					+ comment.getIssueId() + ", user.id=" + getLoginUserId() + "]");
			AjaxHelper.responseNotFound();
			return NONE;
		}

		// A fresh Comment copies only issueId and content from the request and takes the project
		// id from the loaded issue, so other posted fields never reach the save. The field is then
		// replaced, so getComment returns the saved entity.
		Comment comment = new Comment();
		comment.setIssueId(this.comment.getIssueId());
		comment.setContent(this.comment.getContent());
		comment.setProjectId(issue.getProjectId());
		commentService.insertAndSendCommentMail(getCurrentSpace(), comment, null);
		this.comment = comment;

		// Formatting and then parsing yields a JSONObject whose content is the original unescaped
		// text again, ready to be swapped for rendered output below.
		JSONObject json = new JSONObject(String.format(FORMAT_JSON, comment.getId(),
				AjaxHelper.escapeJson(comment.getContent()), dateFormatUtil.format(
						FORMAT_DATETIME, comment.getCreated()), loginUser.getId(),
				AjaxHelper.escapeJson(loginUser.getUserId()), AjaxHelper.escapeJson(loginUser
						.getName()), loginUser.getIcon()));

		// The render context carries the request context path, the asset base path, and the
		// issue's project id and key for the wiki engine's render call.
		BacklogFilterContext ctx = new BacklogFilterContext();
		ctx.setBasePath(ServletActionContext.getRequest().getContextPath());
		ctx.setAssetBasePath(assetSupport.getAssetBasePath());
		ctx.setCurrentProjectId(issue.getProjectId());
		ctx.setCurrentProjectKey(issue.getProject().getKey());

		JSONObject jsonComment = json.getJSONObject("comment");
		jsonComment.put("content", wikiEngine.render(jsonComment.getString("content"), ctx));

		AjaxHelper.responseJson(json.toString());

		// Passing the same issue as both old and new, with null notify ids, stores tracking with
		// useNotify false and an empty notify list.
		storeAddedCommentToSession(this, issue, issue, null);

		return NONE;
	}
}
