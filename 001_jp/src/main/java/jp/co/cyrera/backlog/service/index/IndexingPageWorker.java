/*
 * Start and stop contract for the page indexing worker the executor controls.
 */
package jp.co.cyrera.backlog.service.index;

public interface IndexingPageWorker {
    
    public void start();
    
    public void shutdown();
    
}
