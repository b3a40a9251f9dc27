/*
 * Performs one deletion step for a project per run, chosen by the deleteKind parameter: a batch of
 * issues, a batch of project activities, or the project itself. The two batch modes pass projectId
 * and the configured limit to ProjectService and log the count it returns. Any other deleteKind,
 * including null, ends the job with IllegalStateException.
 */
package jp.co.cyrera.backlog.job;

import jp.co.cyrera.backlog.service.ProjectService;

/**
 * プロジェクト削除ジョブ。
 *
 * deleteKind の値に応じて、下記の処理を行う。
 *
 * issue:<br>
 * プロジェクトIDに紐づく課題を指定件数分だけ削除する。
 * プロジェクトIDに紐づく未削除の課題が残っている場合、jobQueueにissue削除ジョブキューを登録する。
 *
 * projectActivity:<br>
 * プロジェクトIDに紐づくプロジェクトのアクティビティを指定件数分だけ削除する。
 * プロジェクトIDに紐づく未削除のプロジェクトのアクティビティが残っている場合、jobQueueにジョブキューを登録する。
 *
 * project<br>
 * プロジェクト自身を削除する。
 *
 *
 */
public class DeleteProjectJob extends AbstractJob implements Job {

	public static final String PARAM_PROJECT_ID = "projectId";
	public static final String PARAM_DELETE_KIND = "deleteKind";

	public static final String DELETE_KIND_ISSUE = "issue";
	public static final String DELETE_KIND_PROJECT_ACTIVITY = "projectActivity";
	public static final String DELETE_KIND_PROJECT = "project";

	private ProjectService projectService;
	/**
	 * Batch size for the issue and activity modes; as a primitive int it stays 0 if setLimit is
	 * never called.
	 */
	private int limit;

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void exeute(JobContext jobContext) {
		String logprefix = jobContext.buildLogPrefix();

		Integer projectId = jobContext.getParameterAsInteger(PARAM_PROJECT_ID);
		String deleteKind = jobContext.getParameter(PARAM_DELETE_KIND);

		if (log.isInfoEnabled()) {
			log.info(logprefix + "delete start.");
		}

		// The constant is on the left of each equals, so a null deleteKind falls through to the
		// final else instead of throwing NullPointerException.
		if (DELETE_KIND_ISSUE.equals(deleteKind)) {
			if (log.isDebugEnabled()) {
				log.debug(logprefix + "deleting " + limit + " issues.");
			}

			int count = projectService.deleteIssuesAndQueueNextJob(projectId, limit);

			if (log.isInfoEnabled()) {
				log.info(logprefix + "deleted " + count + " issues.");
			}
		} else if (DELETE_KIND_PROJECT_ACTIVITY.equals(deleteKind)) {
			if (log.isDebugEnabled()) {
				log.debug(logprefix + "deleting " + limit + " project activities.");
			}

			int count = projectService.deleteProjectAcitivitiesAndQueueNextJob(projectId, limit);

			if (log.isInfoEnabled()) {
				log.info(logprefix + "deleted " + count + " project activities.");
			}
		} else if (DELETE_KIND_PROJECT.equals(deleteKind)) {
			if (log.isDebugEnabled()) {
				log.debug(logprefix + "deleting project");
			}
			// This mode deletes in a single call, with no limit and no returned count.
			projectService.deleteById(projectId);
			if (log.isInfoEnabled()) {
				log.info(logprefix + "deleted project");
			}
		} else {
			throw new IllegalStateException("Unknown deleteKind [" + deleteKind + "]");
		}
	}
}
