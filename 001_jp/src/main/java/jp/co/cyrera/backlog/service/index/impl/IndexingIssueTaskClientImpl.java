/*
 * Hands issue indexing tasks on after a delay, either to a BlockingQueue or to a JobService. The
 * route is chosen per call by the "indexing.useHazelcast" property. Each addTask schedules one
 * delayed action on a single-thread scheduler, so tasks go out in order of their due time. The
 * queue route skips a task equal to one already waiting. The job route handles only IndexingTask
 * and UnIndexingTask and does nothing for any other type. shutdown cancels additions still waiting
 * for their delay.
 */
package jp.co.cyrera.backlog.service.index.impl;

import backlog.wrapper.JobService;

import com.hazelcast.core.Hazelcast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.core.BacklogCore;
import jp.co.cyrera.backlog.service.index.IndexingIssueTask;
import jp.co.cyrera.backlog.service.index.IndexingIssueTaskClient;
import jp.co.cyrera.backlog.service.index.task.IndexingTask;
import jp.co.cyrera.backlog.service.index.task.UnIndexingTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexingIssueTaskClientImpl implements IndexingIssueTaskClient {

	private final Log LOGGER = LogFactory.getLog(IndexingIssueTaskClientImpl.class);
	
	/**
	 * One thread carries out every delayed addition, so they never run concurrently.
	 */
	private final ScheduledExecutorService addTaskExecutor = Executors.newScheduledThreadPool(1);

	private BlockingQueue<IndexingIssueTask> queue;

	private long addTaskDelaySecForHazelcast = DEFAULT_ADD_TASK_DELAY_SEC_FOR_HAZELCAST;

	private long addTaskDelaySecForJobQueue = DEFAULT_ADD_TASK_DELAY_SEC_FOR_JOB_QUEUE;

	public void setAddTaskDelaySecForHazelcast(long addTaskDelaySecForHazelcast) {
		this.addTaskDelaySecForHazelcast = addTaskDelaySecForHazelcast;
	}

	public void setAddTaskDelaySecForJobQueue(long addTaskDelaySecForJobQueue) {
		this.addTaskDelaySecForJobQueue = addTaskDelaySecForJobQueue;
	}

	public IndexingIssueTaskClientImpl(String queueName) {
		// Hazelcast.getQueue returns the distributed queue with this name, shared by cluster
		// members using the same name.
		queue = Hazelcast.getQueue(queueName);
	}
	
	/**
	 * Any BlockingQueue can be passed in, which lets the queue route run without Hazelcast.
	 */
	public IndexingIssueTaskClientImpl(BlockingQueue<IndexingIssueTask> queue) {
		this.queue = queue;
	}
	
	/**
	 * Field initializers run before the constructor body, so BacklogCore's injector must be ready
	 * when this client is created.
	 */
	private JobService jobService = BacklogCore.getInjector().getInstance(JobService.class);

	@Override
	public void addTask(final IndexingIssueTask task) {
		// The property is read on every call, so changing it affects only tasks added afterwards.
		if (Backlog.getEnvPropertyAsBoolean("indexing.useHazelcast")) {
			runWithHazelcast(task);
		} else {
			runWithJobQueue(task);
		}
	}
	
	private void runWithHazelcast(final IndexingIssueTask task) {
		addTaskExecutor.schedule(new Runnable() {
			public void run() {
				// Equality is decided by the task's equals method. A second task for the same
				// issue is skipped while an equal one is still waiting in the queue.
				if (queue.contains(task)) {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("すでにインデクシングタスクがあるのでキューに追加しない" + " [issueId=" + task.getIssueId() + 
								", queue.size=" + queue.size() + "]");
					}
				} else {
					queue.offer(task);
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("インデクシングタスクをキューに追加 [issueId=" + task.getIssueId() + 
								", queue.size=" + queue.size() + "]");
					}
				}
			}
		}, addTaskDelaySecForHazelcast, TimeUnit.SECONDS);
	}
	
	private void runWithJobQueue(final IndexingIssueTask task) {
		addTaskExecutor.schedule(new Runnable() {
			public void run() {
				// IndexingTask queues a job by issue id alone; UnIndexingTask also passes its
				// space id.
				if (task instanceof IndexingTask) {
					jobService.queueIndexingIssueJob(task.getIssueId());
				} else if (task instanceof UnIndexingTask) {
					UnIndexingTask unIndexingTask = (UnIndexingTask) task;
					jobService.queueIndexingIssueJob(unIndexingTask.getSpaceId(), unIndexingTask.getIssueId());
				}
			}
		}, addTaskDelaySecForJobQueue, TimeUnit.SECONDS);
	}

	@Override
	public void shutdown() {
		// Delayed additions not yet run are discarded, so tasks added within the last delay window
		// before shutdown are not handed on.
		addTaskExecutor.shutdownNow();
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Shutting down IndexingIssueTaskClient");
		}
	}

}
