/*
 * Builds a JSON description of one project activity and POSTs it to a webhook URL, then stores an
 * execution history row with the HTTP status. exeute reads the job parameters and picks the real
 * path (stored webhook plus stored activity) or the test path (bare URL plus a generated sample
 * activity). Both paths build the body through createRequestJson, send it through the
 * four-argument sendActivity, and call saveHistory from a finally block, so a row is written even
 * when sending fails. The injected services and the timeout and user-agent settings are shared by
 * every call and must be set before a job runs.
 */
package jp.co.cyrera.backlog.job;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Webhook;
import jp.co.cyrera.backlog.entity.WebhookExecutionHistory;
import jp.co.cyrera.backlog.service.NotifyResourceService;
import jp.co.cyrera.backlog.service.ProjectActivityNotifyService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.WebhookService;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.util.WebhookUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webhookのリクエストを実行するJob.
 * <p/>
 * Webhookにリクエストを送信するとともに、送信履歴を記録します。
 */
public class RequestWebhookJob extends AbstractJob {
	/**
	 * Parameter keys for the real path; both must be present for exeute to send a stored activity
	 * to a stored webhook.
	 */
	public static final String PARAM_WEBHOOK_ID = "webhookId";
	public static final String PARAM_ACTIVITY_ID = "activityId";

	/**
	 * Parameter keys for the test path, used only when the real-path keys are incomplete and a
	 * test URL is given.
	 */
	public static final String PARAM_TEST_PROJECT_ID = "testProjectId";
	public static final String PARAM_TEST_WEBHOOK_URL = "testWebhookUrl";
	public static final String PARAM_TEST_ACTIVITY_TYPE = "testActivityType";
	public static final String PARAM_TEST_USER_ID = "testUserId";

	private WebhookService webhookService;

	private ProjectActivityService projectActivityService;

	private ProjectActivityNotifyService projectActivityNotifyService;

	private NotifyResourceService notifyResourceService;

	private StatusService statusService;

	private UserService userService;

	/**
	 * Passed to RequestConfig in milliseconds; both timeouts are unboxed there, so a null value
	 * fails with NullPointerException on every send.
	 */
	private Integer connectionTimeout;

	private Integer socketTimeout;

	private String userAgent;

	private CyreraAccountService cyreraAccountService;


	public void setWebhookService(WebhookService webhookService) {
		this.webhookService = webhookService;
	}

	public void setProjectActivityService(ProjectActivityService projectActivityService) {
		this.projectActivityService = projectActivityService;
	}

	public void setProjectActivityNotifyService(ProjectActivityNotifyService projectActivityNotifyService) {
		this.projectActivityNotifyService = projectActivityNotifyService;
	}

	public void setNotifyResourceService(NotifyResourceService notifyResourceService) {
		this.notifyResourceService = notifyResourceService;
	}

	public void setStatusService(StatusService statusService) {
		this.statusService = statusService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setConnectionTimeout(Integer connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setSocketTimeout(Integer socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setCyreraAccountService(CyreraAccountService cyreraAccountService) {
	    this.cyreraAccountService = cyreraAccountService;
	    }

	/**
	 * Chooses the path by parameter presence: both ids win over a test URL, and with neither a
	 * warning is logged and nothing is sent or recorded.
	 */
	@Override
	public void exeute(JobContext jobContext) {
		Integer webhookId = jobContext.getParameterAsInteger(PARAM_WEBHOOK_ID);
		Long activityId = jobContext.getParameterAsLong(PARAM_ACTIVITY_ID);
		
		String testUrl = jobContext.getParameter(PARAM_TEST_WEBHOOK_URL);

		if (webhookId != null && activityId != null) {
		    Webhook webhook = webhookService.getWebhook(webhookId);
            ProjectActivity projectActivity = projectActivityService.get(activityId);
            
            sendActivity(jobContext.getJobQueueId(), webhook, projectActivity);
		} else if (testUrl != null) {
	        Integer testProjectId = jobContext.getParameterAsInteger(PARAM_TEST_PROJECT_ID);
	        Integer testActivityType = jobContext.getParameterAsInteger(PARAM_TEST_ACTIVITY_TYPE);
	        Integer testUserId = jobContext.getParameterAsInteger(PARAM_TEST_USER_ID);	
	        
	        sendTestData(jobContext.getJobQueueId(), testProjectId, testUrl, testActivityType, testUserId);
	    } else {
            log.warn("Invalid Webhook [JobQueue ID=" + jobContext.getJobQueueId() + "]");
        }
	}
	
	/**
	 * Collects the activity's notifications, builds the JSON, sends it, and records the result
	 * against the stored webhook's project, id and name.
	 */
	private void sendActivity(final Long jobQueueId, Webhook webhook, ProjectActivity projectActivity) {
	    /**
         * notificationにNotifyResourceを関連付けます。
         */        
        final List<ProjectActivityNotify> notifies = projectActivityNotifyService.findByProjectActivityId(projectActivity.getId());
        
        final List<NotifyResource> notifyResources;
        // With no notifications the resource lookup is skipped and the payload gets an empty
        // notifications array.
        if (notifies.isEmpty()) {
            notifyResources = Collections.emptyList();
        } else {
            // Keyed by notification id so each resource can find its parent in one lookup;
            // duplicate ids collapse to the last notification seen.
            HashMap<Long, ProjectActivityNotify> map = new HashMap<Long, ProjectActivityNotify>();
            for (ProjectActivityNotify notify : notifies) {
                map.put(notify.getId(), notify);
            }
            notifyResources = notifyResourceService.findByProjectActivityNotifyIds(map.keySet().toArray(new Long[map.size()]));
            for (NotifyResource notifyResource : notifyResources) {
                // Attaches the parent notification, which convertProjectActivityNotify later reads
                // for alreadyRead, reason and user.
                notifyResource.setProjectActivityNotify(map.get(notifyResource.getProjectActivityNotifyId()));
            }
        }

        User createdUser = userService.getUser(projectActivity.getCreatedUserId());

        final String json = createRequestJson(projectActivity, notifyResources, createdUser);
        Integer statusCode = null;
        // The finally block writes history even if sending throws; statusCode stays null in that
        // case. Exceptions from JSON building happen before this try, so they leave no history
        // row.
        try {
            statusCode = sendActivity(jobQueueId, webhook.getId(), webhook.getHookUrl(), json);
        } finally {
            WebhookExecutionHistory webhookExecutionHistory = 
                    new WebhookExecutionHistory(jobQueueId, webhook.getProjectId(), webhook.getId(), webhook.getName(), 
                            webhook.getHookUrl(), projectActivity.getType(), json, statusCode);
            saveHistory(webhookExecutionHistory);
        }
	}
	
	/**
	 * Sends a sample activity of the requested type with no notifications; the history row has no
	 * webhook id and stores the URL as both name and URL.
	 */
	private void sendTestData(final Long jobQueueId, Integer projectId, String webhookUrl, Integer testActivityType, 
	        Integer testUserId) {
	    final ProjectActivity activity = WebhookUtil.getTestActivity(ActivityType.get(testActivityType), statusService, cyreraAccountService);
	    User createdUser = userService.getUser(testUserId);
        
        final String content = createRequestJson(activity, Collections.<NotifyResource>emptyList(), createdUser);
        
        Integer statusCode = null;
        try {
            statusCode = sendActivity(jobQueueId, null, webhookUrl, content);
        } finally {
            final WebhookExecutionHistory webhookExecutionHistory = 
                        new WebhookExecutionHistory(jobQueueId, projectId, null, webhookUrl, webhookUrl, 
                        activity.getType(), content, statusCode);
            saveHistory(webhookExecutionHistory);
        }
	}
	
	/**
	 * Creates a fresh client per call with the configured user agent and timeouts, and returns the
	 * HTTP status, or null when an IOException occurs.
	 */
	private Integer sendActivity(final Long jobQueueId, Integer webhookId, String webhookUrl, String content) {
        final HttpPost request = new HttpPost(webhookUrl);
        final HttpEntity entity = new StringEntity(content, ContentType.APPLICATION_JSON);
        request.setEntity(entity);
        
        final HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        httpClientBuilder.setUserAgent(userAgent);
        
        httpClientBuilder.setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setSocketTimeout(socketTimeout)
                .build());

        // The socket factory is built from the parsed URL; if parsing fails a warning is logged
        // and the builder keeps its default factory.
        try {
            httpClientBuilder.setSSLSocketFactory(new SNISSLConnectionSocketFactory(new URL(webhookUrl)));
        } catch (MalformedURLException e) {
            if (log.isWarnEnabled()) {
                log.warn("IOException thrown in Webhook [JobQueue ID=" + jobQueueId
                        + ", webhook.id=" + webhookId
                        + ", webhook.hookUrl=" + webhookUrl + "]");
            }
        }
        
        final HttpClient httpClient = httpClientBuilder.build();
        
        HttpResponse response = null;
        Integer statusCode = null;
        // Any status from 200 to 299 counts as success: 204 is logged at info, while 301 or 500
        // are logged as a warning. Either way the code is returned and recorded.
        try {
            response = httpClient.execute(request);
            
            statusCode = response.getStatusLine().getStatusCode();

            if (statusCode >= 200 && statusCode < 300) {
                if (log.isInfoEnabled()) {
                    log.info("Webhook success [JobQueue ID: " + jobQueueId + "]");
                }
            } else {
                if (log.isWarnEnabled()) {
                    log.warn("Webhook failure [JobQueue ID=" + jobQueueId
                            + ", statusCode=" + statusCode
                            + ", webhook.id=" + webhookId
                            + ", webhook.hookUrl=" + webhookUrl + "]");
                }
            }
        } catch (IOException e) {
            if (log.isWarnEnabled()) {
                log.warn("IOException thrown in Webhook [JobQueue ID=" + jobQueueId
                        + ", webhook.id=" + webhookId
                        + ", webhook.hookUrl=" + webhookUrl + "]");
            }
        } finally {
            // Consuming the entity releases the response stream before the client is closed;
            // response stays null when execute threw.
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
            HttpClientUtils.closeQuietly(httpClient);
        }
        return statusCode;
	}
	
	/**
	 * Assembles the top-level payload: id, project, type, unescaped content, notifications,
	 * createdUser and created. If a put throws JSONException the error is logged and the partially
	 * filled object is still returned.
	 */
	private String createRequestJson(ProjectActivity projectActivity, List<NotifyResource> notifyResources, User createdUser) {
        // Formatted in UTC with the XXX offset pattern, so the zone prints as "Z" rather than
        // "+00:00".
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        final JSONObject json = new JSONObject();
        try {
            json.put("id", projectActivity.getId());
            json.put("project", convertProjects(projectActivity.getProject()));
            json.put("type", projectActivity.getType());
            json.put("content", restoreContentJson(projectActivity.getContentJson()));
            json.put("notifications", convertProjectActivityNotify(notifyResources));
            // When convertUser returns null, org.json's put removes the key, so createdUser is
            // absent rather than null.
            json.put("createdUser", convertUser(createdUser));
            json.put("created", sdf.format(projectActivity.getCreated()));
        } catch (JSONException e) {
            log.error("Webhookリクエストの生成に失敗しました", e);
        }
        return json.toString();
	}
	
	/**
	 * Copies the project fields under the JSON names of the payload, e.g. the burndown flag
	 * becomes chartEnabled and the parent-child issue flag becomes subtaskingEnabled.
	 */
	private JSONObject convertProjects(Project project) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", project.getId());
        json.put("projectKey", project.getKey());
        json.put("name", project.getName());
        json.put("chartEnabled", project.getUseBurndown());
        json.put("subtaskingEnabled", project.getUseParentChildIssue());
        json.put("textFormattingRule", project.getTextFormattingRule());
        json.put("archived", project.isArchived());
        return json;
	}
	
	/**
	 * Keeps the order of the resource list, one JSON object per resource.
	 */
	private JSONArray convertProjectActivityNotify(List<NotifyResource> notifyResources) throws JSONException {
	    final JSONArray array = new JSONArray();
	    for (NotifyResource notifyResource : notifyResources) {
	        array.put(convertProjectActivityNotify(notifyResource));
	    }
	    return array;
	}
	
	/**
	 * The id is the parent notification's id, and resourceAlreadyRead comes from the resource
	 * while alreadyRead comes from the notification.
	 */
	private JSONObject convertProjectActivityNotify(NotifyResource notifyResource) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", notifyResource.getProjectActivityNotifyId());
        json.put("alreadyRead", notifyResource.getProjectActivityNotify().getAlreadyRead());
        json.put("reason", notifyResource.getProjectActivityNotify().getReason());
        json.put("user", convertUser(notifyResource.getProjectActivityNotify().getUser()));
        json.put("resourceAlreadyRead", notifyResource.getAlreadyRead());
        return json;
	}

	/**
	 * userId and mailAddress are always written as JSON null, so the keys exist without values.
	 */
	private JSONObject convertUser(User user) throws JSONException {
	    if (user == null) {
	        return null;
	    }
	    final JSONObject json = new JSONObject();
	    json.put("id", user.getId());
	    json.put("userId", JSONObject.NULL);
	    json.put("name", user.getName());
	    json.put("roleType", convertRole(user.getRoleType()));
	    json.put("lang", user.getLang());
	    json.put("mailAddress", JSONObject.NULL);
	    json.put("cyreraAccount", convertCyreraAccount(user));
	    return json;
	}
	
	/**
	 * Returns JSONObject.NULL rather than null so the key stays in the user object with a null
	 * value when no account is found for the user id.
	 */
	private Object convertCyreraAccount(User user) throws JSONException {
	    CyreraAccount cyreraAccount = cyreraAccountService.findByUserId(user.getId());
        if (cyreraAccount != null) {
            JSONObject json = new JSONObject();
            json.put("name", cyreraAccount.getName());
            json.put("uniqueId", cyreraAccount.getUniqueId());
            json.put("cyreraId", cyreraAccount.getCyreraId());
            return json;
        } else {
            return JSONObject.NULL;
        }
	}

	/**
	 * Maps the stored role code to a number from 1 to 6, with two codes sharing 1; any other code
	 * throws IllegalArgumentException, which aborts building the payload. A null role fails with
	 * NullPointerException when the switch unboxes it.
	 */
	private Integer convertRole(Integer role) {
	    switch (role) {
	        case 0x7f: return 1;
	        case 0xff: return 1;
	        case 0x5e: return 2;
	        case 0x54: return 3;
	        case 0x40: return 4;
	        case 0x14: return 5;
	        case 0x00: return 6;
	        default: 
	            throw new IllegalArgumentException("Illegal id : " + role);
	    }
	}

	/**
	 * The stored content is parsed as JSON and every string in it, at any depth, is HTML-unescaped
	 * before being embedded.
	 */
	private JSONObject restoreContentJson(String contentJson) throws JSONException {
        JSONObject jsonObj = new JSONObject(contentJson);
        return unescapeJSONObject(jsonObj);
    }

    /**
     * Copies each key into a new object: strings are unescaped, e.g. "&lt;b&gt; &amp;" becomes
     * "<b> &"; nested objects and arrays recurse; numbers, booleans and JSONObject.NULL are copied
     * unchanged.
     */
    private JSONObject unescapeJSONObject(JSONObject src) throws JSONException {
        JSONObject dest = new JSONObject();
        final String[] names = JSONObject.getNames(src);
        // getNames returns null for an empty object
        if (names == null) {
            return dest;
        }
        for (String name : names) {
            final Object o = src.get(name);
            if (o instanceof String) {
                dest.put(name, StringEscapeUtils.unescapeHtml((String)o));
            } else if (o instanceof JSONObject) {
                dest.put(name, unescapeJSONObject((JSONObject)o));
            } else if (o instanceof JSONArray) {
                dest.put(name, unescapeJSONArray((JSONArray)o));
            } else {
                dest.put(name, o);
            }
        }
        return dest;
    }
    
    /**
     * Same rules as unescapeJSONObject applied by index, so element order and length are
     * preserved.
     */
    private JSONArray unescapeJSONArray(JSONArray src) throws JSONException {
        JSONArray dest = new JSONArray();
        final int len = src.length();
        for (int i = 0; i < len; i++) {
            final Object o = src.get(i);
            if (o instanceof String) {
                dest.put(StringEscapeUtils.unescapeHtml((String)o));
            } else if (o instanceof JSONObject) {
                dest.put(unescapeJSONObject((JSONObject)o));
            } else if (o instanceof JSONArray) {
                dest.put(unescapeJSONArray((JSONArray)o));
            } else {
                dest.put(o);
            }
        }
        return dest;
    }

    /**
     * Called from both send paths' finally blocks, once per executed job.
     */
    private void saveHistory(WebhookExecutionHistory webhookExecutionHistory) {
        webhookService.insertWebhookExecutionHistory(webhookExecutionHistory);
    }
}
