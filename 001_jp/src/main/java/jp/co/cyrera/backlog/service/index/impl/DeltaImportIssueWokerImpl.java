/*
 * Runs two periodic HTTP jobs against the Solr issue core: a delta-import and a separate optimize.
 * start schedules both with fixed delays on one shared scheduler thread, so a slow import
 * postpones the next optimize and the reverse. shutdown stops the scheduler and interrupts a
 * running job. The executor is created with the object, so after shutdown a new start fails with
 * RejectedExecutionException.
 */
package jp.co.cyrera.backlog.service.index.impl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.cyrera.backlog.service.index.DeltaImportIssueWorker;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class DeltaImportIssueWokerImpl extends AbstractIndexingSolrWorker implements DeltaImportIssueWorker {

	public static final int DEFAULT_DELTA_IMPORT_PERIOD_SEC = 1 * 60;

	/**
	 * The first %s is the Solr host, the second the context path; the optimize in the base class
	 * posts to this URL.
	 */
	private static final String FORMAT_SOLR_UPDATE_URL = "http://%s/%s/issue/update";
	/**
	 * optimize=false keeps each import from optimizing; optimizing runs on its own, longer
	 * schedule.
	 */
	private static final String FORMAT_SOLR_DELTA_IMPORT_URL = "http://%s/%s/issue/dataimport?command=delta-import&optimize=false";

	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	private long deltaImportPeriodSec = DEFAULT_DELTA_IMPORT_PERIOD_SEC;

	public void setDeltaImportPeriodSec(long deltaImportPeriodSec) {
		this.deltaImportPeriodSec = deltaImportPeriodSec;
	}

	public void start() {
		LOG.info("DeltaImportIssueWokerImpl を開始");
		// The first run comes after one full period, 60 seconds by default. Throwable is caught
		// because a run that throws would stop all later runs of that schedule.
		executor.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try {
					doDeltaImport();
				} catch (Throwable e) {
					LOG.error("課題の Solr インデックスの delta-import に失敗", e);
				}
			}
		}, deltaImportPeriodSec, deltaImportPeriodSec, TimeUnit.SECONDS);

		executor.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try {
					doOptimize();
				} catch (Throwable e) {
					LOG.error("課題 の Solr インデックスの optimize に失敗", e);
				}
			}
		}, optimizePeriodSec, optimizePeriodSec, TimeUnit.SECONDS);

	}

	/**
	 * The URL is built from host and path on every run. A non-200 status is logged at info level,
	 * not thrown.
	 */
	private void doDeltaImport() {
		String url = String.format(FORMAT_SOLR_DELTA_IMPORT_URL, solrHost, solrContextPath);
		GetMethod method = new GetMethod(url);
		try {
			HttpClient client = createClient();
			int code = client.executeMethod(method);
			if (code == 200) {
				LOG.info("課題の Solr インデックスの delta-import 実行 [" + url + "]");
			} else {
				LOG.info("課題の Solr インデックスの delta-import に失敗 (" + code + ") [" + url + "]");
			}
		} catch (Exception e) {
			LOG.error("課題の Solr インデックスの delta-import に失敗 [" + url + "]", e);
		} finally {
			method.releaseConnection();
		}
	}

	public void shutdown() {
		// shutdownNow drops pending runs and interrupts the one in progress.
		executor.shutdownNow();
		LOG.info("DeltaImportIssueWokerImpl を終了");
	}

	String getSolrUpdateUrl() {
		return String.format(FORMAT_SOLR_UPDATE_URL, solrHost, solrContextPath);
	}

}
