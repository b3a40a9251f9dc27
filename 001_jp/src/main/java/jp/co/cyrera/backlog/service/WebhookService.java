/*
 * Declares per-project webhook registration, the queuing of send jobs for a project activity or a
 * test request, and the recording and paged reading of send history. The interface holds no state.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.Webhook;
import jp.co.cyrera.backlog.entity.WebhookExecutionHistory;

/**
 * Webhook の登録と、更新情報の通知 (RequestWebhookJob の登録)、送信履歴の管理。
 */
public interface WebhookService {

	public Webhook getWebhook(Integer id);

	public List<Webhook> getWebhooks(Integer projectId);

	public void insertWebhook(Webhook webhook);

	public Webhook updateWebhook(Webhook webhook);

	public void deleteWebhook(Integer id);

	/**
	 * 更新情報の種別を受け取る Webhook ごとに、送信ジョブを登録する。
	 */
	public void notifyActivity(ProjectActivity activity);

	/**
	 * 指定の種別のテストデータを指定の URL に送信するジョブを登録する。
	 */
	public void testNotifyActivity(Integer projectId, String hookUrl, Integer userId, Integer activityTypeId);

	public void insertWebhookExecutionHistory(WebhookExecutionHistory history);

	public WebhookExecutionHistory findById(Integer projectId, Integer historyId);

	/**
	 * offset and limit page through one project's history, and countHistoryByProjectId gives the
	 * total for the same project so those pages can be sized.
	 */
	public List<WebhookExecutionHistory> findHistoryByProjectId(Integer projectId, Integer offset, Integer limit);

	public long countHistoryByProjectId(Integer projectId);
}
