/*
 * Keeps two queues of index tasks, one for add/update and one for removal, and each refuses a task
 * equal to one already waiting. A run method drains up to its permit count from one queue, submits
 * each task to the Contexts DB pool and blocks until all of them finish. One
 * IndexingIssueWorkerImpl does the actual indexing. It is set up in the constructor with the
 * indexing timings, and its shutdown is registered with Contexts.
 */
package backlog.wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.cyrera.backlog.service.index.IndexingIssueTask;
import jp.co.cyrera.backlog.service.index.impl.IndexingIssueWorkerImpl;
import jp.co.cyrera.backlog.service.index.task.IndexingTask;
import jp.co.cyrera.backlog.service.index.task.UnIndexingTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import backlog.domain.model.config.IndexingConfiguration;
import backlog.domain.model.config.JobConfiguration;
import backlog.support.Contexts;

/**
 * 課題の全文検索インデックスの更新ジョブ。queue* で積み、run* で設定の件数ずつ DB 用スレッドプールで処理する。
 * 同じ課題のジョブが待っていれば積み直さない。
 */
@Singleton
public class JobService {

	private static final Log LOG = LogFactory.getLog(JobService.class);

	/**
	 * Add/update tasks; offer() keeps at most one equal task waiting here.
	 */
	private final BlockingQueue<IndexingIssueTask> indexingQueue = new LinkedBlockingQueue<IndexingIssueTask>();

	/**
	 * Removal tasks, de-duplicated the same way.
	 */
	private final BlockingQueue<IndexingIssueTask> unIndexingQueue = new LinkedBlockingQueue<IndexingIssueTask>();

	private final JobConfiguration job;

	private final Contexts contexts;

	/**
	 * This single worker is shared by every submitted task, so with a DB pool of several threads
	 * its add and delete can run at the same time.
	 */
	private final IndexingIssueWorkerImpl worker;

	@Inject
	public JobService(JobConfiguration job, IndexingConfiguration indexing, Contexts contexts) {
		this.job = job;
		this.contexts = contexts;
		// キューはこのクラスが持つので、ワーカーはスレッドとしては動かさず add/delete だけ使う
		this.worker = new IndexingIssueWorkerImpl(new LinkedBlockingQueue<IndexingIssueTask>());
		this.worker.setExpirationTimeSeconds(indexing.expirationTimeSeconds());
		this.worker.setOptimizePeriodSec(indexing.optimizePeriodSec());
		// Contexts runs this hook after stopping its DB pool, so the worker is shut down once
		// queued pool work has finished or been cut off.
		contexts.onShutdown(new Runnable() {
			public void run() {
				worker.shutdown();
			}
		});
	}

	/**
	 * 課題のインデックス追加・更新を積む
	 */
	public void queueIndexingIssueJob(Integer issueId) {
		offer(indexingQueue, new IndexingTask(issueId));
	}

	/**
	 * 課題のインデックス削除を積む
	 */
	public void queueIndexingIssueJob(Integer spaceId, Integer issueId) {
		// UnIndexingTask takes the issue ID first, the reverse of this method's parameter order.
		offer(unIndexingQueue, new UnIndexingTask(issueId, spaceId));
	}

	private void offer(BlockingQueue<IndexingIssueTask> queue, IndexingIssueTask task) {
		// Locking the queue makes the contains check and the offer one step, so two callers cannot
		// both enqueue equal tasks.
		synchronized (queue) {
			// Equality comes from the tasks' equals; a duplicate is dropped silently.
			if (!queue.contains(task)) {
				queue.offer(task);
			}
		}
	}

	public void runIndexingIssueJob() {
		run(indexingQueue, job.indexingIssueJobPermits());
	}

	public void runUnIndexingIssueJob() {
		run(unIndexingQueue, job.unIndexingIssueJobPermits());
	}

	/**
	 * 最大 permits 件を取り出して処理し、終わるまで待つ。失敗したジョブはログに残して捨てる
	 */
	private void run(BlockingQueue<IndexingIssueTask> queue, int permits) {
		List<IndexingIssueTask> tasks = new ArrayList<IndexingIssueTask>();
		// drainTo does not wait and takes at most the given count. With permits 5 and 3 waiting,
		// it takes 3. With permits 0 it takes 1. An empty queue yields no tasks and the run does
		// nothing.
		queue.drainTo(tasks, Math.max(1, permits));
		List<Future<?>> futures = new ArrayList<Future<?>>();
		for (final IndexingIssueTask task : tasks) {
			// contexts.db() creates the pool on its first use.
			futures.add(contexts.db().submit(new Runnable() {
				public void run() {
					// Only UnIndexingTask carries a space ID, and any other task type is treated
					// as an add.
					if (task instanceof UnIndexingTask) {
						worker.delete(task.getIssueId(), ((UnIndexingTask) task).getSpaceId());
					} else {
						worker.add(task.getIssueId());
					}
				}
			}));
		}
		// futures and tasks share indexes, so index i identifies the failed task's issue ID.
		for (int i = 0; i < futures.size(); i++) {
			try {
				futures.get(i).get();
			} catch (ExecutionException e) {
				// The task's own exception is logged and the task is not queued again.
				LOG.error("課題インデックスの更新に失敗 [issueId=" + tasks.get(i).getIssueId() + "]", e.getCause());
			} catch (InterruptedException e) {
				// On interrupt, the method stops waiting and restores the flag; tasks already
				// submitted keep running in the pool.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
