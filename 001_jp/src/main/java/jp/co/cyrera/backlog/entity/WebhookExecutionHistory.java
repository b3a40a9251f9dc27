/*
 * Records one webhook execution as a mutable bean: the job queue entry and project it belongs to,
 * the webhook id, the name and hook URL, an event code, a content string and a status code. It can
 * be built empty and filled by setters, or built in one step from all of these values.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the webhook_execution_history table.
 */
public class WebhookExecutionHistory extends Entity implements Identity, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "webhook_execution_history";

	public static final int webhook_RELNO = 0;
	public static final String webhook_RELKEYS = "WEBHOOK_ID:ID";

	private Integer id;
	/**
	 * jobQueueId is a Long, while the other ids are Integer.
	 */
	private Long jobQueueId;
	private Integer projectId;
	private Integer webhookId;
	private String name;
	/**
	 * name and hookUrl are held on this record itself, apart from the webhook field, so they keep
	 * whatever values were passed in.
	 */
	private String hookUrl;
	private Integer event;
	private String content;
	private Integer statusCode;
	private Webhook webhook;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Long getJobQueueId() {
		return jobQueueId;
	}

	public void setJobQueueId(Long jobQueueId) {
		this.jobQueueId = jobQueueId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getWebhookId() {
		return webhookId;
	}

	public void setWebhookId(Integer webhookId) {
		this.webhookId = webhookId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHookUrl() {
		return hookUrl;
	}

	public void setHookUrl(String hookUrl) {
		this.hookUrl = hookUrl;
	}

	public Integer getEvent() {
		return event;
	}

	public void setEvent(Integer event) {
		this.event = event;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public Webhook getWebhook() {
		return webhook;
	}

	public void setWebhook(Webhook webhook) {
		this.webhook = webhook;
	}

	/**
	 * Declaring the argument constructor removes Java's implicit no-argument one, so this empty
	 * constructor keeps setter-based creation possible.
	 */
	public WebhookExecutionHistory() {
	}

	/**
	 * Sets every column value except id and leaves the webhook object null; all the boxed values,
	 * statusCode included, may be passed as null and are stored as given.
	 */
	public WebhookExecutionHistory(Long jobQueueId, Integer projectId, Integer webhookId, String name, String hookUrl,
			Integer event, String content, Integer statusCode) {
		this.jobQueueId = jobQueueId;
		this.projectId = projectId;
		this.webhookId = webhookId;
		this.name = name;
		this.hookUrl = hookUrl;
		this.event = event;
		this.content = content;
		this.statusCode = statusCode;
	}

}
