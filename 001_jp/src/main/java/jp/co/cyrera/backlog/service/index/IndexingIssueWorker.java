/*
 * Start and stop contract for the issue indexing worker the executor controls.
 */
package jp.co.cyrera.backlog.service.index;

public interface IndexingIssueWorker {

	public void start();

	public void shutdown();

}
