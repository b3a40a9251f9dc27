/*
 * Keeps the Solr pull_request index current by requesting a delta-import from its data import
 * handler on a fixed delay, and separately runs doOptimize. Unlike the page and shared-file
 * workers, it reads no job table. Both tasks share one single-thread scheduler, so they never
 * overlap.
 */
package jp.co.cyrera.backlog.service.index.impl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.cyrera.backlog.service.index.IndexingPullRequestWorker;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class IndexingPullRequestWorkerImpl extends AbstractIndexingSolrWorker implements IndexingPullRequestWorker {
    public static final int DEFAULT_DELTA_IMPORT_PERIOD_SEC = 60;

    private static final String FORMAT_SOLR_UPDATE_URL = "http://%s/%s/pull_request/update";

    /**
     * optimize=false keeps each delta-import from optimizing; optimizing is left to the separate
     * optimizePeriodSec schedule.
     */
    private static final String FORMAT_SOLR_DELTA_IMPORT_URL = "http://%s/%s/pull_request/dataimport?command=delta-import&optimize=false";
    /** delta-import の間隔 [秒] */
    private long deltaImportPeriodSec = DEFAULT_DELTA_IMPORT_PERIOD_SEC;

    /**
     * Must be called before start, which reads the period once when scheduling; later changes have
     * no effect.
     */
    public void setDeltaImportPeriodSec(long deltaImportPeriodSec) {
        this.deltaImportPeriodSec = deltaImportPeriodSec;
    }

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    @Override
    public void start() {
        LOG.info("IndexingPullRequestWorkerImpl を開始");

        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Throwable is caught so that one failure does not cancel every future
                // delta-import.
                try {
                    doDeltaImport();
                } catch (Throwable e) {
                    LOG.error("プルリクエストの Solr インデックスの delta-import に失敗", e);
                }
            }
        }, deltaImportPeriodSec, deltaImportPeriodSec, TimeUnit.SECONDS);

        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    doOptimize();
                } catch (Throwable e) {
                    LOG.error("プルリクエストの Solr インデックスの optimize に失敗", e);
                }
            }
        }, optimizePeriodSec, optimizePeriodSec, TimeUnit.SECONDS);
    }

    /**
     * delta-import を実行
     */
    private void doDeltaImport() {
        String url = String.format(FORMAT_SOLR_DELTA_IMPORT_URL, solrHost, solrContextPath);
        GetMethod method = new GetMethod(url);
        try {
            HttpClient client = createClient();
            int code = client.executeMethod(method);
            // A non-200 status is only logged, at info level, and the next scheduled run simply
            // tries again.
            if (code == 200) {
                LOG.info("プルリクエストの Solr インデックスの delta-import 実行 [" + url + "]");
            } else {
                LOG.info("プルリクエストの Solr インデックスの delta-import に失敗 (" + code + ") [" + url + "]");
            }
        } catch (Exception e) {
            LOG.error("プルリクエストの Solr インデックスの delta-import に失敗 [" + url + "]", e);
        } finally {
            method.releaseConnection();
        }
    }

    @Override
    public void shutdown() {
        executor.shutdownNow();
        LOG.info("IndexingPullRequestWorkerImpl を終了");
    }

    @Override
    String getSolrUpdateUrl() {
        return String.format(FORMAT_SOLR_UPDATE_URL, solrHost, solrContextPath);
    }

}
