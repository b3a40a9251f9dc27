/*
 * Removes a star. The project is resolved and checked as for adding: 404 if it is missing, 403
 * without the right to create issues. The id must then be all digits. A Star holding the id,
 * project and login user goes to StarService.removeStar. A BacklogRuntimeException from it is
 * logged and answered 403; otherwise the reply is 204 No Content.
 */
package jp.co.cyrera.backlog.webwork.star;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Star;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.StarService;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class DeleteStarAction extends StarAction {

	private static final long serialVersionUID = -6322475569136758166L;

	private StarService starService;

	private String id;
	private String projectId;

	public void setStarService(StarService starService) {
		this.starService = starService;
	}

	@RequestParam
	public void setId(String id) {
		this.id = id;
	}

	@RequestParam
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	@Override
	public String execute() throws Exception {
		User loginUser = getLoginUser();
		Project currentProject = null;

		if (projectId != null && StringUtils.isNotEmpty(this.projectId)) {
			if (!NumberUtils.isDigits(this.projectId)) {
				log.info("数値でない projectId でスターを削除しようとしました [projectId=" + projectId + ", user.id=" + loginUser.getId() + "]");
				responseForbidden();
				return NONE;
			}
			currentProject = projectService.getProject(Integer.valueOf(projectId));
		} else {
			currentProject = getCurrentProject();
		}
		if (currentProject == null) {
			log.info("スターを削除するプロジェクトがみつかりませんでした [user.id=" + loginUser.getId() + "]");
			responseNotFound();
			return NONE;
		}
		if (!authorizationService.canCreateIssue(loginUser, currentProject.getId())) {
			log.info("権限のないユーザがスターを削除しようとしました [projectId=" + currentProject.getId() + ", user.id=" + loginUser.getId() + "]");
			responseForbidden();
			return NONE;
		}
		// isDigits is false for null or empty text too, so a missing id also gets 403.
		if (!NumberUtils.isDigits(this.id)) {
			log.info("数値でない id でスターを削除しようとしました [projectId=" + currentProject.getId() + ", user.id=" + loginUser.getId() + "]");
			responseForbidden();
			return NONE;
		}

		int starId = Integer.parseInt(this.id);
		// The star is built from this request, not loaded, so its project and presenter are the
		// current ones.
		Star star = new Star();
		star.setId(starId);
		star.setProjectId(currentProject.getId());
		star.setPresenter(loginUser);
		star.setPresenterId(loginUser.getId());
		// Only BacklogRuntimeException becomes 403; any other exception leaves execute.
		try {
			starService.removeStar(star);
		} catch (BacklogRuntimeException e) {
			log.info("不正なパラメーターでスターを削除しようとしました [projectId=" + currentProject.getId() + ", user.id=" + loginUser.getId() + "]");
			responseForbidden();
			return NONE;
		}
		AjaxHelper.responseNoContent();
		return NONE;
	}
}
