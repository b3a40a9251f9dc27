/*
 * Renders preview HTML for text being edited on an issue, a wiki page or a pull request, and sends
 * it back as JSON with a single "html" property. previewAjax first runs verifyParameters, which
 * maps the target code to an attachment kind, takes the project from the existing item when an id
 * is given, loads that project and checks read permission. Any failed step sends a not-found
 * response and the action returns NONE. On success the text is rendered with a filter context that
 * holds the attachment image info and the checklist flag.
 */
package jp.co.cyrera.backlog.webwork;

import jp.co.cyrera.backlog.dto.AttachmentImageInfo;
import jp.co.cyrera.backlog.dto.AttachmentTarget;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

/**
 * 編集中のWiki、Issue、プルリクエストのコンテンツのプレビュー用Action
 * 
 */
public final class ContentPreview extends BaseAction {

	private static final long serialVersionUID = 1L;
	
	private IssueService issueService;
	private PageService pageService;
	private GitService gitService;
	private WikiService wikiService;

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public void setPageService(PageService pageService) {
		this.pageService = pageService;
	}

	public void setGitService(GitService gitService) {
		this.gitService = gitService;
	}

	public void setWikiService(WikiService wikiService) {
		this.wikiService = wikiService;
	}

	private String target;

	@RequestParam
	public void setTarget(String target) {
		this.target = target;
	}

	private Integer targetId;

	@RequestParam
	public void setTargetId(Integer targetId) {
		this.targetId = targetId;
	}

	private String text;

	@RequestParam
	public void setText(String text) {
		this.text = text;
	}

	private String uploadSessionToken;

	@RequestParam
	public void setUploadSessionToken(String uploadSessionToken) {
		this.uploadSessionToken = uploadSessionToken;
	}

	/**
	 * Stays false when the request has no checklistEnabled parameter.
	 */
	private Boolean checklistEnabled = false;

	@RequestParam
	public void setChecklistEnabled(Boolean checklistEnabled) {
		this.checklistEnabled = checklistEnabled;
	}

	/**
	 * The request value is used only when targetId is absent; otherwise verifyParameters
	 * overwrites it with the project of the existing item.
	 */
	private Integer projectId;

	@RequestParam
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	private AttachmentTarget attachmentTarget;
	/**
	 * Set by verifyParameters and then handed to the renderer in previewAjax.
	 */
	Project project;

	private boolean verifyParameters() throws Exception {
		// Target codes are "i", "w" and "p"; any other value, including null, gets a not-found
		// response. For target=w and targetId=5, page 5 is loaded and its project id replaces any
		// projectId parameter.
		if ("i".equals(target)) {
			if (targetId != null) {
				Issue issue = issueService.getIssueWithoutComment(targetId);
				if (issue == null) {
					log.warn("存在しないIssue : " + targetId);
					AjaxHelper.responseNotFound();
					return false;
				}
				projectId = issue.getProjectId();
			}
			attachmentTarget = AttachmentTarget.ISSUE;
		} else if ("w".equals(target)) {
			if (targetId != null) {
				Page wiki = pageService.getPage(targetId);
				if (wiki == null) {
					log.warn("存在しないPage : " + targetId);
					AjaxHelper.responseNotFound();
					return false;
				}
				projectId = wiki.getProjectId();
			}
			attachmentTarget = AttachmentTarget.WIKI;
		} else if ("p".equals(target)) {
			if (targetId != null) {
				PullRequest pr = gitService.getPullRequest(targetId);
				if (pr == null) {
					log.warn("存在しないPullRequest : " + targetId);
					AjaxHelper.responseNotFound();
					return false;
				}
				projectId = pr.getProjectId();
			}
			attachmentTarget = AttachmentTarget.PULL_REQUEST;
		} else {
			log.warn("target が 不正");
			AjaxHelper.responseNotFound();
			return false;
		}

		// The project is loaded before the permission check, and the check below is made on the
		// same projectId.
		project = projectService.getProject(projectId);

		// 閲覧権限のチェック
		User loginUser = this.getLoginUser();
		// Only read permission is checked here, whereas BaseAction.getCurrentProject also accepts
		// edit permission.
		if (!authorizationService.canReadProject(loginUser, projectId)) {
			LOG.debug("プロジェクトの読み込み権限がありませんでした [user.id=" + loginUser.getId() + ", project.id=" + projectId + "]");
			AjaxHelper.responseNotFound();
			return false;
		}

		return true;
	}

	public String previewAjax() throws Exception {

		// パラメータ検証
		if (!verifyParameters()) return NONE;

		BacklogFilterContext ctx = new BacklogFilterContext();
		// targetId is null when the content is new; the upload session token goes along with it in
		// the attachment image info.
		ctx.setAttachmentImageInfo(new AttachmentImageInfo(attachmentTarget, targetId, uploadSessionToken));
		ctx.setChecklistEnabled(checklistEnabled);

		String html = wikiService.render(text, project, ctx);
		// The JSON is written straight to the response, so NONE is returned and no view result is
		// rendered.
		AjaxHelper.responseJson(JsonBuilder.json(JsonBuilder.property("html", html)));
		return NONE;
	}
}
