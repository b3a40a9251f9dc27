/*
 * Start and stop contract for the worker that runs issue delta-imports.
 */
package jp.co.cyrera.backlog.service.index;

public interface DeltaImportIssueWorker {

	public void start();

	public void shutdown();

}
