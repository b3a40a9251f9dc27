/*
 * Adds a star (a link with a title, an optional comment and an optional award) to a project. The
 * project comes from projectId or, when that is absent, from the current project, and the user
 * must be able to create issues there. Inputs are then checked and trimmed, the star is stored
 * through StarService, and it is written back as JSON in the new or old UI format. Every rejection
 * is logged and answered 403, except a missing project, which gets 404.
 */
package jp.co.cyrera.backlog.webwork.star;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Star;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.StarService;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class AddStarAction extends StarAction {

	private static final long serialVersionUID = -2381694780638744733L;

	private StarService starService;

	private String url;
	private String title;
	private String awardId;
	private String comment;
	private String projectId;

	public void setStarService(StarService starService) {
		this.starService = starService;
	}

	@RequestParam
	public void setUrl(String url) {
		this.url = url;
	}

	@RequestParam
	public void setTitle(String title) {
		this.title = title;
	}

	@RequestParam
	public void setAwardId(String awardId) {
		this.awardId = awardId;
	}

	@RequestParam
	public void setComment(String comment) {
		this.comment = comment;
	}

	@RequestParam
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	@Override
	public String execute() throws Exception {
		User loginUser = getLoginUser();
		Project currentProject = null;

		// An absent or empty projectId falls back to the current project. A value such as "12a" is
		// refused before Integer.valueOf is reached.
		if (projectId != null && StringUtils.isNotEmpty(this.projectId)) {
			if(!NumberUtils.isDigits(this.projectId)) {
				log.info("数値でない projectId でスターを追加しようとしました [projectId=" + projectId + ", user.id=" + loginUser.getId() + "]");
				responseForbidden();
				return NONE;
			}
			currentProject = projectService.getProject(Integer.valueOf(projectId));
		} else {
			currentProject = getCurrentProject();
		}
		if (currentProject == null) {
			log.info("スターを追加するプロジェクトがみつかりませんでした [user.id=" + loginUser.getId() + "]");
			responseNotFound();
			return NONE;
		}
		if (!authorizationService.canCreateIssue(loginUser, currentProject.getId())) {
			log.info("権限のないユーザがスターを追加しようとしました [projectId=" + currentProject.getId() + ", user.id=" + loginUser.getId() + "]");
			responseForbidden();
			return NONE;
		}

		// Only a URL starting with "http" is accepted, which covers both http and https.
		if (url == null || !url.startsWith("http")) {
			log.info("URL が不正なスターを追加しようとしました [projectId=" + currentProject.getId() + ", user.id=" + loginUser.getId() + "]");
			responseForbidden();
			return NONE;
		}

		// The comment is cut to 300 chars and its trailing whitespace removed. If it is still over
		// 100 chars, it becomes the first 97 plus "...". For example, 150 chars become 97 + 3 =
		// 100.
		String chompComment = chomp(StringUtils.substring(comment, 0, 300));
		if (chompComment != null && chompComment.length() > 100) {
			log.info("長いコメントがついたスターを追加しようとしました [projectId=" + currentProject.getId() + ", user.id=" + loginUser.getId() + "]");
			chompComment = chompComment.substring(0, 97) + "...";
		}

		// awardId is optional, but any given value must be digits before parseInt below sees it.
		if (awardId != null && !NumberUtils.isDigits(awardId)) {
			log.info("数値でない awardId でスターを追加しようとしました [projectId=" + currentProject.getId() + ", user.id=" + loginUser.getId() + "]");
			responseForbidden();
			return NONE;
		}

		String trimTitle = StringUtils.trim(title);
		if (StringUtils.isEmpty(trimTitle)) {
			log.info("不正なタイトルを追加しようとしました [projectId=" + currentProject.getId() + ", user.id=" + loginUser.getId() + "]");
			responseForbidden();
			return NONE;
		}
		// The title must be non-empty after trimming and keeps at most its first 255 chars.
		trimTitle = (trimTitle.length() > 255) ? trimTitle.substring(0, 255) : trimTitle;

		Star star = new Star();
		star.setAwardId(this.awardId == null ? null : Integer.parseInt(this.awardId));
		star.setPresenter(loginUser);
		star.setPresenterId(loginUser.getId());
		star.setProjectId(currentProject.getId());
		star.setUrl(this.url);
		star.setTitle(trimTitle);
		star.setComment(chompComment);

		starService.addStar(star);
		writeJsonResponse(isNewUI() ? star.toJSONString() : star.toJSONStringForOldUI());

		return NONE;
	}

	/**
	 * Strips any trailing run of whitespace, so "ok \r\n" becomes "ok". Null passes through
	 * unchanged.
	 */
	private static String chomp(String s) {
		if (s == null) return null;
		return s.replaceAll("(?:\\s|\r?\n)+$", "");
	}
}
