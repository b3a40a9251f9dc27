/*
 * Asks Solr to run a full-import on each configured core by sending one HTTP GET per core from a
 * background thread. Cores whose request throws or answers with a status other than 200 are
 * collected and retried on their own. On the enterprise-std cluster only the wiki and issue cores
 * are imported.
 */
package jp.co.cyrera.backlog.service.index.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.service.index.SolrFullImporter;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Solr の full-import をするクラス。
 */
public class SolrFullImporterImpl implements SolrFullImporter {
    private static final Log LOG = LogFactory.getLog(SolrFullImporterImpl.class);
    /**
     * Filled in order with host, context path and core name. With clean=false the existing
     * documents are kept, and optimize=false skips the optimize step after import.
     */
    private static final String FORMAT_SOLR_FULL_IMPORT_URL = "http://%s/%s/%s/dataimport?command=full-import&clean=false&optimize=false";
    private static final String[] SOLR_CORE = {"shared_file", "wiki", "issue", "pull_request"};

    /**
     * Both timeouts are in milliseconds and are applied to the HttpClient built for each round.
     */
    protected int solrConnectionTimeout = 1000;

    public void setSolrConnectionTimeout(int solrConnectionTimeout) {
        this.solrConnectionTimeout = solrConnectionTimeout;
    }

    protected int solrTimeout = 5000;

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

    private String[] solrCore = SOLR_CORE;

    public void setSolrCore(String[] solrCore) {
        this.solrCore = solrCore;
    }

    public String[] getSolrCore() {

        String[] filteringSolrCore = solrCore;

        if (Backlog.getEnvProperty("cluster").equals("enterprise-std")) {
            // Keeps the original order. With the default cores the result is {"wiki", "issue"}.
            filteringSolrCore = Arrays.asList(solrCore).stream().filter(core -> core.equals("wiki") || core.equals("issue")).collect(Collectors.toList()).toArray(new String[0]);
        }

        return filteringSolrCore;
    }

    /**
     * Number of extra rounds after the first, and the wait in milliseconds before every single
     * request.
     */
    private final int retry = 5;
    private final long delay = 30000L;

    @Override
    public void execute() {
        // execute returns at once; all requests and retries happen on the thread named
        // SolrFullImporter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LOG.info("SolrFullImporter を開始");
                List<String> failedCores = doExecute(getSolrCore());
                if (failedCores.size() > 0) {
                    // At most six rounds run in all, and each round sends requests only for the
                    // cores that failed in the round before it.
                    for (int i = 0; i < retry; i++) {
                        failedCores = doExecute(failedCores.toArray(new String[0]));
                        if (failedCores.size() == 0) break;
                    }
                    if (failedCores.size() > 0)
                        LOG.error("full-import リトライするも失敗 [" + StringUtils.join(failedCores, ",") + "]");
                }
                LOG.info("SolrFullImporter が終了");
            }
        }, "SolrFullImporter").start();
    }

    private List<String> doExecute(String[] cores) {
        List<String> failedCores = new ArrayList<>();
        HttpClient client = new org.apache.commons.httpclient.HttpClient();
        client.setConnectionTimeout(solrConnectionTimeout);
        client.setTimeout(solrTimeout);
        for (String core : cores) {
            String url = String.format(FORMAT_SOLR_FULL_IMPORT_URL,
                    solrHost, solrContextPath, core);
            GetMethod method = new GetMethod(url);
            try {
                // The wait comes before every request, including the first, so four cores take at
                // least two minutes per round.
                Thread.sleep(delay);
                int code = client.executeMethod(method);
                if (code == 200)
                    LOG.info("full-import 実行 [" + url + "]");
                else {
                    LOG.error("full-import に失敗 (" + code + ") [" + url + "]");
                    failedCores.add(core);
                }
            } catch (Exception e) {
                LOG.error("full-import に失敗 [" + url + "]", e);
                failedCores.add(core);
            } finally {
                // Releases the connection on success and on failure alike, so the one client can
                // be reused for the next core.
                method.releaseConnection();
            }
        }
        return failedCores;
    }
}
