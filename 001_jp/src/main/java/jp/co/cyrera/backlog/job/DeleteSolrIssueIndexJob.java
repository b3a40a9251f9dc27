/*
 * Removes one issue document from a Solr issue index by posting a JSON delete command, with
 * commit=true, to its update endpoint. Host and context path come from setters and the issue id
 * from the job context. A new HttpClient is built for each run and closed in the finally block. A
 * non-200 status is only logged as a warning, while an IOException is rethrown as
 * IllegalStateException.
 */
package jp.co.cyrera.backlog.job;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * 課題のSolr インデックスを削除します。
 *
 *
 */
public class DeleteSolrIssueIndexJob extends AbstractJob implements Job {
	// [hostname]:[port]/[context_path]/issue
	private static final String FORMAT_SOLR_UPDATE_URL = "http://%s/%s/issue/update/json?commit=true";

	protected String solrContextPath;

	private static final String FORMAT_COMMAND_JSON_DELETE = "\"delete\": {\"id\": \"%s\"}";

	public static final String PARAM_ISSUE_ID = "issueId";

	private String solrHost;

	public void setSolrContextPath(String solrContextPath) {
		this.solrContextPath = solrContextPath;
	}

	public void setSolrHost(String solrHost) {
		this.solrHost = solrHost;
	}

	public void exeute(JobContext jobContext) {
		String logprefix = jobContext.buildLogPrefix();

		Integer issueId = jobContext.getParameterAsInteger(PARAM_ISSUE_ID);

		if (log.isDebugEnabled()) {
			log.debug(logprefix + "deleting.");
		}

		List<String> commands = new ArrayList<String>();
		// For issue id 42 this yields "delete": {"id": "42"}; a null id would be formatted as the
		// text null.
		commands.add(String.format(FORMAT_COMMAND_JSON_DELETE, issueId));

		// Both values are inserted as given between the format's fixed slashes.
		String url = String.format(FORMAT_SOLR_UPDATE_URL, solrHost, solrContextPath);

		HttpPost request = new HttpPost(url);

		// The joined commands are wrapped in braces, giving a body such as {"delete": {"id":
		// "42"}}, sent as application/json.
		HttpEntity entity  = new StringEntity(
				String.format("{%s}", StringUtils.join(commands.toArray(new String[0]), ",")),
				ContentType.APPLICATION_JSON);
		request.setEntity(entity);

		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		HttpClient httpClient = httpClientBuilder.build();

		HttpResponse response = null;
		try {
			response = httpClient.execute(request);

			if (log.isInfoEnabled()) {
				log.info(response.toString());
			}

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {

				if (log.isInfoEnabled()) {
					log.info(logprefix + "deleted.");
				}
			} else {
				if (log.isWarnEnabled()) {
					log.warn(logprefix + "failed to delete.");
				}
			}

		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			// The entity is consumed only when a response was received, but the client is closed
			// in every case, including after an IOException.
			if (response != null) {
				EntityUtils.consumeQuietly(response.getEntity());
			}
			HttpClientUtils.closeQuietly(httpClient);
		}
	}
}
