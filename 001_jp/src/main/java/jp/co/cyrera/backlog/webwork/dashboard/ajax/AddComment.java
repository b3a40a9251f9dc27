/*
 * Adds a comment to an issue from the dashboard and replies with JSON describing it. execute
 * checks the submitted comment, loads the issue, checks the create-comment permission, and saves a
 * fresh Comment through the comment service. It then builds JSON from a format template and
 * replaces the content with wiki-rendered output. Every outcome is written through AjaxHelper and
 * returns "none": a missing issue id, an unknown issue or a denied permission answer not found,
 * and blank content answers forbidden.
 */
package jp.co.cyrera.backlog.webwork.dashboard.ajax;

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

/**
 * ダッシュボード画面のコメント追加（Json）
 */
public class AddComment extends BaseAction implements CommentActionMixin {
	private static final long serialVersionUID = -2034950691947456376L;

	/**
	 * Filled by String.format in execute; the content, user id and name are escaped with
	 * AjaxHelper.escapeJson first, and the result is parsed into a JSONObject.
	 */
	private static final String FORMAT_JSON = "{ \"comment\": { \"id\": %d, \"content\": \"%s\", \"created\": \"%s\", \"user\": { \"id\": %d, \"user_id\": \"%s\", \"name\": \"%s\", \"icon\": \"%s\" } } }";
	private static final String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss";

	@SuppressWarnings("deprecation")
	private DateFormatUtil dateFormatUtil = new DateFormatUtil(new DateTool(), null);

	private CommentService commentService;
	private IssueService issueService;
	private WikiEngine wikiEngine;

	private Comment comment;

	private Issue issue;

	public void setCommentService(CommentService commentSercie) {
		this.commentService = commentSercie;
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
		// The checks run in this order, so a request that lacks both an issue id and content is
		// answered not found rather than forbidden.
		if (this.comment.getIssueId() == null) {
			AjaxHelper.responseNotFound();
			return "none";
		}
		if (StringUtils.isBlank(this.comment.getContent())) {
			AjaxHelper.responseForbidden();
			return "none";
		}
		issue = issueService.getIssueWithoutCommentAndComposite(this.comment.getIssueId());
		if (issue == null) {
			AjaxHelper.responseNotFound();
			return "none";
		}
		User loginUser = getLoginUser();
		boolean rc = authorizationService.canCreateComment(loginUser, this.comment.getIssueId());

		if (!rc) {
			log.info("権限のないユーザがコメントを登録しようとしました [comment.issueId=" + this.comment.getIssueId() + ", user.id=" + getLoginUserId() + "]");
			AjaxHelper.responseNotFound();
			return "none";
		}

		// The new Comment takes only the issue id, the content and the issue's project id, so
		// other submitted fields are not saved; its id and created time are read from it after
		// insertAndSendCommentMail.
		Comment comment = new Comment();
		comment.setIssueId(this.comment.getIssueId());
		comment.setContent(this.comment.getContent());
		comment.setProjectId(issue.getProjectId());
		commentService.insertAndSendCommentMail(getCurrentSpace(), comment, null);
		this.comment = comment;

		JSONObject json = new JSONObject(String.format(FORMAT_JSON, comment.getId(),
				AjaxHelper.escapeJson(comment.getContent()), dateFormatUtil.format(FORMAT_DATETIME,
						comment.getCreated()), loginUser.getId(), AjaxHelper.escapeJson(loginUser.getUserId()),
				AjaxHelper.escapeJson(loginUser.getName()), loginUser.getIcon()));

		storeAddedCommentToSession(this, issue, issue, null);

		// The filter context gives the wiki renderer the request's context path, the asset base
		// path, and the issue's project id and key.
		BacklogFilterContext ctx = new BacklogFilterContext();

		ctx.setBasePath(ServletActionContext.getRequest().getContextPath());
		ctx.setAssetBasePath(assetSupport.getAssetBasePath());
		ctx.setCurrentProjectId(issue.getProjectId());
		ctx.setCurrentProjectKey(issue.getProject().getKey());
		JSONObject jsonComment = json.getJSONObject("comment");
		// Parsing into JSONObject undoes the escaping, so the renderer receives the plain content,
		// and its output replaces the raw text in the response.
		jsonComment.put("content", wikiEngine.render(jsonComment.getString("content"), ctx));
		AjaxHelper.responseJson(json.toString());

		return "none";
	}
}
