/*
 * Runs space indexing workers one at a time on a single background thread, in the order execute is
 * called. Each call takes an IndexingSpaceWorker from the Seasar2 container, gives it the space
 * and queues it. shutdown refuses new work but lets queued workers finish.
 */
package jp.co.cyrera.backlog.service.index.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.index.IndexingSpaceExecutor;
import jp.co.cyrera.backlog.service.index.IndexingSpaceWorker;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class IndexingSpaceExecutorImpl implements IndexingSpaceExecutor {

    private ExecutorService executor;

    public IndexingSpaceExecutorImpl() {
        super();
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void execute(Space space) {
        executor.execute(createWorker(space));
    }

    @Override
    public void shutdown() {
        if (executor != null && !executor.isShutdown()) executor.shutdown();
    }

    /**
     * コンテナからワーカーを取得し、対象スペースを設定する
     */
    private final IndexingSpaceWorker createWorker(Space space) {
        // Whether the container returns a fresh worker on each call depends on its component
        // configuration.
        IndexingSpaceWorker worker = (IndexingSpaceWorker)SingletonS2ContainerFactory.getContainer().getComponent(IndexingSpaceWorker.class);
        worker.setSpace(space);
        return worker;
    }
}
