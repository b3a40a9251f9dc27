/*
 * Shared base for Solr indexing workers. It holds connection timeouts, Solr host, context path and
 * schedule periods, which subclasses read. createClient builds a fresh HttpClient with the current
 * timeouts for each request. doOptimize posts an optimize command to the update URL that each
 * subclass supplies. The DAO lookup goes through the Seasar singleton container.
 */
package jp.co.cyrera.backlog.service.index.impl;

import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.entity.Project;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public abstract class AbstractIndexingSolrWorker {

    /**
     * Both timeouts are in milliseconds: 1000 ms to connect and 120000 ms (2 minutes) for reading
     * the response.
     */
    public static final int DEFAULT_SOLR_CONNECTION_TIMEOUT = 1000;
    public static final int DEFAULT_SOLR_TIMEOUT = 1000 * 60 * 2;
    /**
     * Periods are in seconds: a 30-second delay and an optimize period of 86400 seconds, one day.
     */
    public static final int DEFAULT_DELAY_SEC = 30;
    public static final int DEFAULT_OPTIMIZE_PERIOD_SEC = 60 * 60 * 24; /* 1日に1回 */

    /**
     * getClass() gives the runtime class, so log entries appear under the concrete subclass name.
     */
    protected Log LOG = LogFactory.getLog(getClass());

    protected int solrConnectionTimeout = DEFAULT_SOLR_CONNECTION_TIMEOUT;

    public void setSolrConnectionTimeout(int solrConnectionTimeout) {
        this.solrConnectionTimeout = solrConnectionTimeout;
    }

    protected int solrTimeout = DEFAULT_SOLR_TIMEOUT;
    protected String solrHost;
    protected String solrContextPath;

    public void setSolrTimeout(int solrTimeout) {
        this.solrTimeout = solrTimeout;
    }

    public void setSolrHost(String solrHost) {
        this.solrHost = solrHost;
    }

    public void setSolrContextPath(String solrContextPath) {
        this.solrContextPath = solrContextPath;
    }

    protected long delaySec = DEFAULT_DELAY_SEC;

    public void setDelaySec(long delaySec) {
        this.delaySec = delaySec;
    }

    protected long optimizePeriodSec = DEFAULT_OPTIMIZE_PERIOD_SEC;

    public void setOptimizePeriodSec(long optimizePeriodSec) {
        this.optimizePeriodSec = optimizePeriodSec;
    }
    
    /**
     * A new client per call, so timeout changes made through the setters apply to the next
     * request.
     */
    protected HttpClient createClient() {
        HttpClient client = new HttpClient();
        client.setConnectionTimeout(solrConnectionTimeout);
        client.setTimeout(solrTimeout);
        return client;
    }
    
    /**
     * The DAO is fetched from the Seasar singleton container on every call, so that container must
     * be initialized before this runs.
     */
    protected Project getProject(Integer id) {
        ProjectDao dao = (ProjectDao) SingletonS2ContainerFactory
                .getContainer().getComponent(ProjectDao.class);
        return dao.getProject(id);
    }

    /**
     * Solr のアップデートURLを取得します。
     */
    abstract String getSolrUpdateUrl();

    /**
     * Sends an XML "<optimize/>" POST. A non-200 status is logged at info level and exceptions at
     * error level; nothing is rethrown, so a scheduled caller keeps running.
     */
    protected void doOptimize() {
        String url = getSolrUpdateUrl();
        PostMethod method = new PostMethod(url);
        try {
            HttpClient client = createClient();
            method.setRequestHeader("Content-Type", "text/xml; charset=UTF-8");
            method.setRequestBody("<optimize/>");
            int code = client.executeMethod(method);
            if (code == 200) {
                LOG.info("Solr インデックスの optimize 実行 [" + url + "]");
            } else {
                LOG.info("Solr インデックスの optimize に失敗 (" + code + ") [" + url + "]");
            }
        } catch (Exception e) {
            LOG.error("Solr インデックスの optimize に失敗 [" + url + "]", e);
        } finally {
            // Runs on success and failure alike, so the connection is released after every
            // request.
            method.releaseConnection();
        }
    }
}
