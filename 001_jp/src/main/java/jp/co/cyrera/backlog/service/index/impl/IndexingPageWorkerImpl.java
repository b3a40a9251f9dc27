/*
 * Drains queued page-change jobs into the Solr wiki index on a fixed delay, and separately runs
 * doOptimize on its own period. start puts both tasks on one single-thread scheduler, so they
 * never run at the same time. doJob reads up to jobLimit jobs and keeps one job per page, with
 * deletions winning. It rebuilds add documents from the current page and project rows, posts every
 * command as one committed JSON update, and removes the jobs only when Solr answers 200.
 */
package jp.co.cyrera.backlog.service.index.impl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.cyrera.backlog.dao.JobPageUpdatedDao;
import jp.co.cyrera.backlog.dao.PageDao;
import jp.co.cyrera.backlog.entity.JobPageUpdated;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.service.index.IndexingPageWorker;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class IndexingPageWorkerImpl extends AbstractIndexingSolrWorker implements IndexingPageWorker  {
    /**
     * getSolrUpdateUrl fills this from solrHost and solrContextPath, and doJob appends
     * /json?commit=true.
     */
    private static final String FORMAT_SOLR_UPDATE_URL = "http://%s/%s/wiki/update";
    private static final String FORMAT_COMMAND_JSON_DELETE = "\"delete\": {\"id\": \"%s\"}";
    /**
     * The name, content and projectKey slots have no quotes because JSONObject.quote adds quotes
     * and escaping. The other slots are quoted here, so ids reach Solr as strings, and idStr and
     * id both get the page id.
     */
    private static final String FORMAT_COMMAND_JSON_ADD = "\"add\": {" +
            "\"doc\": {" +
            "\"idStr\": \"%s\"," +
            "\"id\": \"%s\"," +
            "\"spaceId\": \"%s\"," +
            "\"projectId\": \"%s\"," +
            "\"name\": %s," +    // 文字列をエスケープ
            "\"content\": %s," +
            "\"projectKey\": %s," +
            "\"updated\": \"%s\"" +
            "}" +
            "}";

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * Maximum number of jobs read per run; getJobs reads it on every run, so a change applies from
     * the next run.
     */
    private int jobLimit = 100;

    public void setJobLimit(int jobLimit) {
        this.jobLimit = jobLimit;
    }

    @Override
    public void start() {
        LOG.info("IndexingPageWorkerImpl を開始");

        // The fixed delay counts from the end of the previous run, so a slow Solr post postpones
        // the next run instead of stacking runs.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Catching Throwable keeps the schedule alive, because the executor never reruns a
                // task whose run threw.
                try {
                    doJob();
                } catch (Throwable e) {
                    LOG.error("Wiki の Solr インデックスの更新に失敗", e);
                }
            }
        }, delaySec, delaySec, TimeUnit.SECONDS);

        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    doOptimize();
                } catch (Throwable e) {
                    LOG.error("Wiki の Solr インデックスの optimize に失敗", e);
                }
            }
        }, optimizePeriodSec, optimizePeriodSec, TimeUnit.SECONDS);
    }

    public void doJob() {
        List<JobPageUpdated> allJobs = getJobs();
        if (allJobs.size() == 0) return;   // 処理対象なし

        // 削除対象のページを再度更新対象としない
        // 同じページのジョブは最初の 1 件のみ対象とする
        List<Integer> deletePageIds = new ArrayList<Integer>();
        List<Long> allJobIds = new ArrayList<Long>(allJobs.size());
        for (JobPageUpdated job : allJobs) {
            if (job.isTypeDeleted()) deletePageIds.add(job.getPageId());
            allJobIds.add(job.getId());
        }
        // 処理対象ページID集合
        Set<Integer> includePageIdSet = new HashSet<Integer>();
        // 処理対象ページ
        List<JobPageUpdated> jobs = new ArrayList<JobPageUpdated>();
        for (JobPageUpdated job : allJobs) {
            if (!includePageIdSet.contains(job.getPageId())) {       // 別のジョブで処理対象化されていない
                // A page with a delete job keeps only that delete, even if other jobs come before
                // it. Example: jobs [update 5, delete 5, update 7, update 7] give deletePageIds
                // [5]. Update 5 is dropped, delete 5 and the first update 7 are kept, and the
                // second update 7 is dropped because 7 is already in includePageIdSet.
                if (job.isTypeDeleted() || !deletePageIds.contains(job.getPageId())) {   // 削除されていない
                    jobs.add(job);
                    // 処理対象に追加
                    includePageIdSet.add(job.getPageId());
                }
            }
        }

        // 処理対象コマンドの生成
        List<String> commands = new ArrayList<String>(jobs.size());
        // Solr 更新用
        List<Integer> addPageIds = new ArrayList<Integer>();

        // Created per run because SimpleDateFormat is not thread-safe. UTC with a literal Z gives
        // the ISO-8601 form that Solr dates need.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            for (JobPageUpdated job : jobs) {
                if (job.isTypeDeleted()) {
                    commands.add(String.format(FORMAT_COMMAND_JSON_DELETE, job.getPageId()));
                } else {
                    // ページの追加・更新の場合、最新の内容をDBから取得する
                    Page page = getPage(job.getPageId());
                    // For a missing page or project no command is sent, but the job id stays in
                    // allJobIds and is deleted after a 200, so the job is not retried.
                    if (page == null) continue;
                    Project project = getProject(page.getProjectId());
                    if (project == null) continue;  // プロジェクトが存在しない場合は無視

                    commands.add(String.format(FORMAT_COMMAND_JSON_ADD,
                            page.getId(),
                            page.getId(),
                            page.getSpaceId(),
                            page.getProjectId(),
                            JSONObject.quote(page.getName()),
                            JSONObject.quote(page.getContent()),
                            JSONObject.quote(project.getKey()),
                            dateFormat.format(page.getUpdated())));
                    addPageIds.add(job.getPageId());
                }
            }
        } catch (Exception e) {
            // Any failure while building commands ends the run before posting; no jobs are
            // deleted, so the same batch is read again next run.
            LOG.warn(e, e);
            return;
        }

        // Solr API (json形式) commit=true {"command":{}, "command":{}, ...}
        PostMethod method = new PostMethod(getSolrUpdateUrl() + "/json" + "?commit=true");
        try {
            HttpClient client = createClient();
            method.setRequestHeader("Content-Type", "application/json; charset=UTF-8");
            // Commands are joined inside one object that repeats the add and delete keys, which
            // Solr's JSON update format applies in order. If every job was skipped, the body is {}
            // and the jobs are still deleted after a 200.
            method.setRequestBody(String.format("{%s}", StringUtils.join(commands.toArray(new String[]{}), ",")));

            int code = client.executeMethod(method);
            if (code == 200) {
                // コミットできた時だけ DB を更新
                deleteJobs(allJobIds.toArray(new Long[]{}));
                LOG.info("Wiki の Solr インデックスを更新 [add=" + StringUtils.join(addPageIds, ",") + ",delete=" + StringUtils.join(deletePageIds, ",") + "]");
            } else {
                LOG.warn("Wiki の Solr インデックスの更新に失敗 [add=" + StringUtils.join(addPageIds, ",") +
                        ",delet=" + StringUtils.join(deletePageIds, ",") + "]");
            }
        } catch (Exception e) {
            LOG.error("Wiki の Solr インデックスの更新に失敗", e);
        } finally {
            method.releaseConnection();
        }
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts a running task and drops pending runs; calling start again
        // afterwards would be rejected by this executor.
        executor.shutdownNow();
        LOG.info("IndexingPageWorkerImpl を終了");
    }

    /** コンテナの PageDao からページを取得。 */
    private final Page getPage(Integer id) {
        return ((PageDao) SingletonS2ContainerFactory.getContainer().getComponent(PageDao.class)).getPage(id);
    }

    /** コンテナの JobPageUpdatedDao から未処理のジョブを取得。 */
    private final List<JobPageUpdated> getJobs() {
        return ((JobPageUpdatedDao) SingletonS2ContainerFactory.getContainer().getComponent(JobPageUpdatedDao.class)).getJobs(jobLimit);
    }

    /**
     * 処理済みのジョブを削除。
     */
    private final void deleteJobs(Long[] jobIds) {
        if (jobIds.length > 0) ((JobPageUpdatedDao) SingletonS2ContainerFactory.getContainer().getComponent(JobPageUpdatedDao.class)).deleteByIds(jobIds);
    }

    @Override
    String getSolrUpdateUrl() {
        return String.format(FORMAT_SOLR_UPDATE_URL, solrHost, solrContextPath);
    }
}
