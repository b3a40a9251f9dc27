/*
 * Drains queued shared-file change jobs into the Solr shared_file index, and periodically runs
 * doOptimize, on one single-thread scheduler so the two never overlap. doJob reads up to jobLimit
 * jobs and keeps one job per file, with deletions winning. It rebuilds add documents from the
 * current shared-file and project rows, posts them as one committed JSON update, and deletes the
 * jobs only on a 200 reply.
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

import jp.co.cyrera.backlog.dao.JobSharedFileUpdatedDao;
import jp.co.cyrera.backlog.dao.SharedFileDao;
import jp.co.cyrera.backlog.entity.JobSharedFileUpdated;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.service.index.IndexingSharedFileWorker;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class IndexingSharedFileWorkerImpl extends AbstractIndexingSolrWorker implements IndexingSharedFileWorker  {
    private static final String FORMAT_SOLR_UPDATE_URL = "http://%s/%s/shared_file/update";
    private static final String FORMAT_COMMAND_JSON_DELETE = "\"delete\": {\"id\": \"%s\"}";
    /**
     * type and size use %d, so getType must return an integral value and size is passed as a long.
     * dir, name and projectKey are left unquoted for JSONObject.quote, which adds quotes and
     * escaping.
     */
    private static final String FORMAT_COMMAND_JSON_ADD = "\"add\": {" +
            "\"doc\": {" +
            "\"idStr\": \"%s\"," +
            "\"id\": \"%s\"," +
            "\"spaceId\": \"%s\"," +
            "\"projectId\": \"%s\"," +
            "\"type\": %d," +
            "\"dir\": %s," + // 文字列をエスケープ
            "\"name\": %s," + // 文字列をエスケープ
            "\"size\": %d," + // long
            "\"projectKey\": %s," + // 文字列をエスケープ
            "\"updated\": \"%s\"" +
            "}" +
            "}";

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * Batch size that getJobs reads on every run.
     */
    private int jobLimit = 100;

    public void setJobLimit(int jobLimit) {
        this.jobLimit = jobLimit;
    }

    @Override
    public void start() {
        LOG.info("IndexingSharedFileWorkerImpl を開始");

        // Each run starts delaySec after the previous one ends, so slow posts never overlap.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Catching Throwable keeps the schedule alive; an escaping exception would stop
                // every later run.
                try {
                    doJob();
                } catch (Throwable e) {
                    LOG.error("共有ファイルの Solr インデックスの更新に失敗", e);
                }
            }
        }, delaySec, delaySec, TimeUnit.SECONDS);

        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    doOptimize();
                } catch (Throwable e) {
                    LOG.error("共有ファイルの Solr インデックスの optimize に失敗", e);
                }
            }
        }, optimizePeriodSec, optimizePeriodSec, TimeUnit.SECONDS);
    }

    public void doJob() {
        List<JobSharedFileUpdated> allJobs = getJobs();
        if (allJobs.size() == 0) return;   // 処理対象なし

        // 削除対象の共有ファイルを再度更新対象としない
        // 同じ共有ファイルのジョブは最初の 1 件のみ対象とする
        List<Integer> deleteSharedFileIds = new ArrayList<Integer>();
        List<Long> allJobIds = new ArrayList<Long>();
        for (JobSharedFileUpdated job : allJobs) {
            if (job.isTypeDeleted()) deleteSharedFileIds.add(job.getSharedFileId());
            allJobIds.add(job.getId());
        }
        // 処理対象共有ファイルID集合
        Set<Integer> includeSharedFileIdSet = new HashSet<Integer>();
        // 処理対象共有ファイル
        List<JobSharedFileUpdated> jobs = new ArrayList<JobSharedFileUpdated>();
        for (JobSharedFileUpdated job : allJobs) {
            if (!includeSharedFileIdSet.contains(job.getSharedFileId())) {   // 別のジョブで処理対象化されていない
                // Example: jobs [delete 3, update 3, update 8, delete 8, update 9] give
                // deleteSharedFileIds [3, 8]. Delete 3, delete 8 and update 9 are kept. Update 3
                // is dropped because 3 is already included, and update 8 is dropped because 8 has
                // a delete.
                if (job.isTypeDeleted() || !deleteSharedFileIds.contains(job.getSharedFileId())) {   // 削除されていない
                    jobs.add(job);
                    // 処理対象に追加
                    includeSharedFileIdSet.add(job.getSharedFileId());
                }
            }
        }

        // 処理対象コマンドの生成
        ArrayList<String> commands = new ArrayList<String>();
        // Solr 更新用
        List<Integer> addSharedFileIds = new ArrayList<Integer>();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Exceptions while building commands are not caught here. One leaves doJob before any
        // post, is logged by the scheduled task, and the jobs stay queued for the next run.
        for (JobSharedFileUpdated job : jobs) {
            if (job.isTypeDeleted()) {
                commands.add(String.format(FORMAT_COMMAND_JSON_DELETE, job.getSharedFileId()));
            } else {
                // 共有ファイルの追加・更新の場合、最新の内容をDBから取得する
                SharedFile sharedFile = getSharedFile(job.getSharedFileId());
                // A missing file or project is skipped, yet its job id is still deleted after a
                // successful post.
                if (sharedFile == null) continue;
                Project project = getProject(sharedFile.getProjectId());
                if (project == null) continue;  // プロジェクトが存在しない場合は無視

                commands.add(String.format(FORMAT_COMMAND_JSON_ADD,
                        sharedFile.getId(),
                        sharedFile.getId(),
                        project.getSpaceId(),
                        sharedFile.getProjectId(),
                        sharedFile.getType(),
                        JSONObject.quote(sharedFile.getDir()),
                        JSONObject.quote(sharedFile.getName()),
                        sharedFile.getSize() != null ? sharedFile.getSize().longValue() : 0L,
                        JSONObject.quote(project.getKey()),
                        dateFormat.format(sharedFile.getUpdated())));
                addSharedFileIds.add(job.getSharedFileId());
            }
        }

        // Solr API (json形式) commit=true {"command":{}, "command":{}, ...}
        PostMethod method = new PostMethod(getSolrUpdateUrl() + "/json" + "?commit=true");
        try {
            HttpClient client = createClient();
            method.setRequestHeader("Content-Type", "application/json; charset=UTF-8");
            // One JSON object with repeated add and delete keys, which Solr applies in order; a
            // batch in which every job was skipped posts {}.
            method.setRequestBody(String.format("{%s}", StringUtils.join(commands.toArray(new String[]{}), ",")));

            int code = client.executeMethod(method);
            if (code == 200) {
                // コミットできた時だけ DB を更新
                deleteJobs(allJobIds.toArray(new Long[]{}));
                LOG.info("共有ファイルの Solr インデックスを更新 [add=" + StringUtils.join(addSharedFileIds, ",") + ",delete=" + StringUtils.join(deleteSharedFileIds, ",") + "]");
            } else {
                LOG.warn("共有ファイルの Solr インデックスの更新に失敗 [add=" + StringUtils.join(addSharedFileIds, ",") +
                        ",delet=" + StringUtils.join(deleteSharedFileIds, ",") + "]");
            }
        } catch (Exception e) {
            LOG.error("共有ファイルの Solr インデックスの更新に失敗", e);
        } finally {
            method.releaseConnection();
        }
    }

    @Override
    public void shutdown() {
        // Interrupts a running task and drops pending ones; this executor cannot schedule again
        // after it.
        executor.shutdownNow();
        LOG.info("IndexingSharedFileWorkerImpl を終了");
    }

    /** コンテナの SharedFileDao から共有ファイルを取得。 */
    private final SharedFile getSharedFile(Integer id) {
        return ((SharedFileDao) SingletonS2ContainerFactory.getContainer().getComponent(SharedFileDao.class)).get(id);
    }

    /** コンテナの JobSharedFileUpdatedDao から未処理のジョブを取得。 */
    private final List<JobSharedFileUpdated> getJobs() {
        return ((JobSharedFileUpdatedDao) SingletonS2ContainerFactory.getContainer().getComponent(JobSharedFileUpdatedDao.class)).getJobs(jobLimit);
    }

    /**
     * 処理済みのジョブを削除。
     */
    private final void deleteJobs(Long[] jobIds) {
        if (jobIds.length > 0) ((JobSharedFileUpdatedDao) SingletonS2ContainerFactory.getContainer().getComponent(JobSharedFileUpdatedDao.class)).deleteByIds(jobIds);
    }

    @Override
    String getSolrUpdateUrl() {
        return String.format(FORMAT_SOLR_UPDATE_URL, solrHost, solrContextPath);
    }

}
