/*
 * Contract for handing issue indexing tasks on; both default delays are 60 seconds.
 */
package jp.co.cyrera.backlog.service.index;

public interface IndexingIssueTaskClient {
	
	public static final long DEFAULT_ADD_TASK_DELAY_SEC_FOR_HAZELCAST = 1 * 60;
	public static final long DEFAULT_ADD_TASK_DELAY_SEC_FOR_JOB_QUEUE = 1 * 60;

	public void addTask(IndexingIssueTask task);
	
	public void shutdown();
	
}
