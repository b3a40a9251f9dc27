/*
 * Start and stop contract the executor uses for pull request indexing.
 */
package jp.co.cyrera.backlog.service.index;

/**
 * プルリクエストのインデックスを登録するワーカー
 *
 */
public interface IndexingPullRequestWorker {
    
    public void start();
    
    public void shutdown();
    
}
