package jp.co.cyrera.backlog.util.solr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolrClient {

  /**
   * Connection and socket timeouts in milliseconds, applied to every client that createClient
   * builds.
   */
  private int solrConnectionTimeout = 1000;
  private int solrTimeout           = 10000;
  private String solrHost;
  private String solrContextPath;

  public void setSolrHost(String solrHost) {
    this.solrHost = solrHost;
  }

  public void setSolrContextPath(String solrContextPath) {
    this.solrContextPath = solrContextPath;
  }

  /**
   * Returns the id field of each returned doc in the order Solr lists them; no rows parameter is
   * sent, so Solr's default row count caps the result.
   */
  public List<Integer> searchPullRequest(List<Integer> repositoryIds, String keyword) throws IOException, JSONException {
    String query = PullRequestQueryBuilder.queryWithRepository(keyword, repositoryIds);
    if (query == null) {
      return new ArrayList<Integer>();
    }

    HttpClient client = createClient();
    HttpMethod method = createSearchIdsMethod("pull_request", query);
    String responseString;
    try {
      client.executeMethod(method);
      // A non-200 status throws before the body is read; the finally block still releases the
      // connection.
      if (method.getStatusCode() != 200) {
        throw new IllegalStateException("Solr return status code: " + method.getStatusCode());
      }
      // The body has to be read inside the try, before releaseConnection runs in the finally
      // block.
      responseString = method.getResponseBodyAsString();
    } finally {
      method.releaseConnection();
    }

    // response JSON
    //   {
    //     "response": {
    //       "docs": [
    //         {
    //           "id": 123
    //         },
    //         {
    //           "id": 456
    //         }
    //       ]
    //     }
    //   }
    JSONObject root = new JSONObject(responseString);
    JSONObject response = root.getJSONObject("response");
    JSONArray docs = response.getJSONArray("docs");
    int len = docs.length();
    ArrayList<Integer> ids = new ArrayList<Integer>(len);
    for (int i = 0; i < len; i++) {
      // getInt throws JSONException when a doc lacks a numeric id, which aborts the whole search.
      int id = docs.getJSONObject(i).getInt("id");
      ids.add(id);
    }

    return ids;
  }

  /**
   * Returns the whole parsed response rather than just ids, and only the first 10 hits. With nothing
   * to search, a response without docs is returned and Solr is not asked.
   */
  public JSONObject searchPullRequestAll(List<Integer> projectIds, String keyword) throws IOException, JSONException {
    String query = PullRequestQueryBuilder.queryWithProject(keyword, projectIds);
    if (query == null) {
      // Mimics the response.docs shape of a real reply so callers can read both cases the same
      // way.
      return new JSONObject().put("response", new JSONObject().put("docs", new JSONArray()));
    }

    HttpClient client = createClient();
    HttpMethod method = createSearchAllMethod("pull_request", query);
    String responseString;
    try {
      client.executeMethod(method);
      if (method.getStatusCode() != 200) {
        throw new IllegalStateException("Solr return status code: " + method.getStatusCode());
      }

      responseString = method.getResponseBodyAsString();
    } finally {
      method.releaseConnection();
    }
    return new JSONObject(responseString);
  }

  /**
   * Builds a new client for each search, so no connection state is shared between calls.
   */
  private HttpClient createClient() {
    HttpClient client = new HttpClient();
    client.setConnectionTimeout(solrConnectionTimeout);
    client.setTimeout(solrTimeout);
    return client;
  }

  private HttpMethod createSearchIdsMethod(String core, String query) {
    HttpMethod method = new GetMethod("http://" + solrHost + "/" + solrContextPath + "/" + core + "/select");
    List<NameValuePair> params = new ArrayList<NameValuePair>(3);
    params.add(new NameValuePair("q" , query));
    // fl=id makes Solr return only the id field, which is all that searchPullRequest reads.
    params.add(new NameValuePair("fl", "id"));
    params.add(new NameValuePair("wt", "json"));
    method.setQueryString(params.toArray(new NameValuePair[params.size()]));
    return method;
  }

  private HttpMethod createSearchAllMethod(String core, String query) {
    HttpMethod method = new GetMethod("http://" + solrHost + "/" + solrContextPath + "/" + core + "/select");
    List<NameValuePair> params = new ArrayList<>(4);
    params.add(new NameValuePair("q", query));
    // Fixed paging: only the first ten matching docs, starting at offset zero.
    params.add(new NameValuePair("start", "0"));
    params.add(new NameValuePair("rows", "10"));
    params.add(new NameValuePair("wt", "json"));
    method.setQueryString(params.toArray(new NameValuePair[params.size()]));
    return method;
  }
}
