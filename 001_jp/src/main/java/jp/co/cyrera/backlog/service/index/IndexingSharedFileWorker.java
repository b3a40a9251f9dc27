/*
 * Start and stop contract for the shared file indexing worker the executor controls.
 */
package jp.co.cyrera.backlog.service.index;

public interface IndexingSharedFileWorker {
    
    public void start();

    public void shutdown();

}
