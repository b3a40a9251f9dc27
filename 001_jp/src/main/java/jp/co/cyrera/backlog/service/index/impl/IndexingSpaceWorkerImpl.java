/*
 * Reindexes every issue of one space by starting two threads that meet on a shared queue. The
 * provider loads the space's projects, fetches each project's issues and hands them over in
 * batches of at most 50. The handler takes each batch and passes it to the index service, pausing
 * between batches. An empty list is the end marker that stops the handler. The space and the three
 * dependencies must all be set before run is called.
 */
package jp.co.cyrera.backlog.service.index.impl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.IndexService;
import jp.co.cyrera.backlog.service.index.IndexingSpaceWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexingSpaceWorkerImpl implements IndexingSpaceWorker {

    private final Log log = LogFactory.getLog(IndexingSpaceWorkerImpl.class);
    private static final int MAX_ISSUE_COUNT_FOR_INDEXING = 50;
    private Space space;
    /**
     * A SynchronousQueue holds nothing, so each put blocks until the handler takes the batch, and
     * the provider can never run ahead of indexing.
     */
    private BlockingQueue<List<Issue>> queue = new SynchronousQueue<>();
    private IndexService indexService;
    private ProjectDao projectDao;
    private IssueDao issueDao;

    @Override
    public void setIndexService(IndexService indexService) {
        this.indexService = indexService;
    }

    public void setProjectDao(ProjectDao projectDao) {
        this.projectDao = projectDao;
    }

    public void setIssueDao(IssueDao issueDao) {
        this.issueDao = issueDao;
    }

    @Override
    public void setSpace(Space space) {
        this.space = space;
    }

    @Override
    public void run() {
        String spaceKey = space.getKey();
        // Both threads share this worker's queue and DAOs; run returns as soon as they are started
        // and does not wait for indexing to finish.
        new Thread(new IndexIssueProvider(space, queue), "IndexIssueProvider-" + spaceKey).start();
        new Thread(new IndexIssueHandler(space, queue), "IndexIssueHandler-" + spaceKey).start();
        log.debug("インデックス更新開始 [" + space.getKey() + "]");
    }

    class IndexIssueProvider implements Runnable {

        private final Log log = LogFactory.getLog(IndexIssueProvider.class);
        private final Space space;
        private final BlockingQueue<List<Issue>> queue;

        public IndexIssueProvider(Space space, BlockingQueue<List<Issue>> queue) {
            this.space = space;
            this.queue = queue;
        }

        @Override
        public void run() {
            try {
            List<Project> projects = projectDao.getProjects(space.getId());
            for (Project project : projects) {
                log.debug("インデックス更新のため課題の検索を開始します [" + project.getKey() + "]");
                List<Issue> issues = issueDao.findByProjectId(project.getId());
                int issueSize = issues.size();
                if (issueSize == 0) continue;
                // Example with 120 issues: num is 2 and over is 20, giving sublists [0,50),
                // [50,100) and [100,120), and total ends at 120. Exactly 50 issues go to the else
                // branch as one batch.
                if (issueSize > MAX_ISSUE_COUNT_FOR_INDEXING) {
                    int total = 0;
                    int num = issueSize / MAX_ISSUE_COUNT_FOR_INDEXING;
                    int over = issueSize % MAX_ISSUE_COUNT_FOR_INDEXING;
                    for (int i = 0; i < num; i++) {
                        int from = i * MAX_ISSUE_COUNT_FOR_INDEXING;
                        add(issues.subList(from, from + MAX_ISSUE_COUNT_FOR_INDEXING));
                        total += MAX_ISSUE_COUNT_FOR_INDEXING;
                    }
                    if (over > 0) {
                        add(issues.subList(total, total + over));
                        total += over;
                    }
                    log.debug("********** total: " + total + " **********");
                } else {
                    add(issues);
                }
            }
            } finally {
            // Runs even when a DAO call throws, so the handler always receives the empty end
            // marker and leaves its loop.
            add(Arrays.asList());
            }
        }

        private final void add(List<Issue> issues) {
            try {
                queue.put(issues);
                log.debug("provided issues [" + issues.size() + "]");
            } catch (InterruptedException e) {
                log.warn(e, e);
            }
        }
    }

    class IndexIssueHandler implements Runnable {

        private final Space space;
        private final BlockingQueue<List<Issue>> queue;

        public IndexIssueHandler(Space space, BlockingQueue<List<Issue>> queue) {
            this.space = space;
            this.queue = queue;
        }

        @Override
        public void run() {
            for (; ; ) {
                try {
                    List<Issue> issues = queue.take();
                    // The provider skips projects with no issues, so only the end marker arrives
                    // here as an empty list.
                    if (issues.size() == 0) {
                        log.debug("インデックス更新完了 [" + space.getKey() + "]");
                        break;
                    }
                    handle(issues);
                    // A one-second pause after each batch spaces out the calls to the index
                    // service.
                    Thread.sleep(1000);
                } catch (InterruptedException | RuntimeException e) {
                    log.warn(e, e);
                }
            }
        }

        private void handle(List<Issue> issues) {
            indexService.indexingIssues(space, issues);
            log.debug("handled issues [" + issues.size() + "]");
        }
    }
}
