/*
 * Stores a project's webhooks and their execution history, and turns a project activity into
 * queued delivery jobs. For each webhook of the activity's project that listens to the activity's
 * type, notifyActivity builds a parameter map of webhook id and activity id. The private queue
 * step inserts a JobQueue row named after RequestWebhookJob, then stores the map under that row's
 * id. testNotifyActivity queues the same job with test parameters instead of a stored webhook.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dao.WebhookDao;
import jp.co.cyrera.backlog.dao.WebhookExecutionHistoryDao;
import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.JobQueue;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.Webhook;
import jp.co.cyrera.backlog.entity.WebhookExecutionHistory;
import jp.co.cyrera.backlog.job.RequestWebhookJob;
import jp.co.cyrera.backlog.service.WebhookService;
import jp.co.cyrera.backlog.service.job.JobParameterService;
import jp.co.cyrera.backlog.service.job.JobQueueService;

/**
 * Webhooks are sent by RequestWebhookJob: this service only queues one job per webhook, with the
 * job's parameters keyed by the queue row's id.
 */
public class WebhookServiceImpl extends BaseService implements WebhookService {

	private WebhookDao webhookDao;

	private WebhookExecutionHistoryDao webhookExecutionHistoryDao;

	private JobQueueService jobQueueService;

	private JobParameterService jobParameterService;

	public void setWebhookDao(WebhookDao webhookDao) {
		this.webhookDao = webhookDao;
	}

	public void setWebhookExecutionHistoryDao(WebhookExecutionHistoryDao webhookExecutionHistoryDao) {
		this.webhookExecutionHistoryDao = webhookExecutionHistoryDao;
	}

	public void setJobQueueService(JobQueueService jobQueueService) {
		this.jobQueueService = jobQueueService;
	}

	public void setJobParameterService(JobParameterService jobParameterService) {
		this.jobParameterService = jobParameterService;
	}

	@Override
	public Webhook getWebhook(Integer id) {
		return webhookDao.find(id);
	}

	@Override
	public List<Webhook> getWebhooks(Integer projectId) {
		return webhookDao.findByProjectId(projectId);
	}

	@Override
	public void insertWebhook(Webhook webhook) {
		webhookDao.insert(webhook);
	}

	@Override
	public Webhook updateWebhook(Webhook webhook) {
		webhookDao.update(webhook);
		// Re-reads the row, so the caller gets the stored state rather than the object it passed
		// in.
		return webhookDao.find(webhook.getId());
	}

	@Override
	public void deleteWebhook(Integer id) {
		Webhook webhook = webhookDao.find(id);
		// An id with no webhook is ignored instead of raising an error.
		if (webhook != null) {
			webhookDao.delete(webhook);
		}
	}

	@Override
	public void notifyActivity(ProjectActivity activity) {
		ActivityType type = ActivityType.get(activity.getType());
		// One job is queued per matching webhook, so an activity whose project has three hooks
		// listening to its type queues three jobs.
		for (Webhook webhook : webhookDao.findByProjectId(activity.getProjectId())) {
			// An activity type code that ActivityType.get does not know yields null, and then no
			// webhook is notified.
			if (type != null && webhook.hasActivityType(type)) {
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put(RequestWebhookJob.PARAM_WEBHOOK_ID, webhook.getId().toString());
				parameters.put(RequestWebhookJob.PARAM_ACTIVITY_ID, String.valueOf(activity.getId()));
				queue(parameters);
			}
		}
	}

	@Override
	public void testNotifyActivity(Integer projectId, String hookUrl, Integer userId, Integer activityTypeId) {
		Map<String, String> parameters = new HashMap<String, String>();
		// projectId, userId and activityTypeId must be non-null because toString is called on
		// them; hookUrl is stored as given.
		parameters.put(RequestWebhookJob.PARAM_TEST_PROJECT_ID, projectId.toString());
		parameters.put(RequestWebhookJob.PARAM_TEST_WEBHOOK_URL, hookUrl);
		parameters.put(RequestWebhookJob.PARAM_TEST_USER_ID, userId.toString());
		parameters.put(RequestWebhookJob.PARAM_TEST_ACTIVITY_TYPE, activityTypeId.toString());
		queue(parameters);
	}

	private void queue(Map<String, String> parameters) {
		JobQueue jobQueue = new JobQueue();
		jobQueue.setJobName(RequestWebhookJob.class.getName());
		// The insert must come first: its id is read on the next line to key the parameters, so
		// reversing the steps would store them without a job id.
		jobQueueService.insert(jobQueue);
		jobParameterService.insertFromMap(jobQueue.getId(), parameters);
	}

	@Override
	public void insertWebhookExecutionHistory(WebhookExecutionHistory history) {
		webhookExecutionHistoryDao.insert(history);
	}

	@Override
	public WebhookExecutionHistory findById(Integer projectId, Integer historyId) {
		return webhookExecutionHistoryDao.findById(projectId, historyId);
	}

	@Override
	public List<WebhookExecutionHistory> findHistoryByProjectId(Integer projectId, Integer offset, Integer limit) {
		// Offset and limit page the history, for example offset 20 and limit 10 for the third page
		// of ten.
		return webhookExecutionHistoryDao.findByProjectId(projectId, offset, limit);
	}

	@Override
	public long countHistoryByProjectId(Integer projectId) {
		return webhookExecutionHistoryDao.countByProjectId(projectId);
	}
}
