/*
 * Owns one lazily created DB thread pool and a list of cleanup hooks. shutdown() first stops the
 * pool, waiting up to 30 seconds for running tasks, then runs the hooks in registration order.
 * Every method is synchronized on the instance, so creation, registration and shutdown do not
 * interleave.
 */
package backlog.support;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import backlog.domain.model.config.ThreadPoolConfiguration;

/**
 * BacklogCore の処理を実行するスレッドプール。shutdown() で全て止める。
 */
@Singleton
public class Contexts {

	private static final Log LOG = LogFactory.getLog(Contexts.class);

	private final ThreadPoolConfiguration threadPool;

	/**
	 * Stays null until db() is first called, so shutdown() has nothing to stop if no work was ever
	 * submitted.
	 */
	private ExecutorService db;

	private final List<Runnable> shutdownHooks = new ArrayList<Runnable>();

	@Inject
	public Contexts(ThreadPoolConfiguration threadPool) {
		this.threadPool = threadPool;
	}

	/**
	 * DB を使う処理のスレッドプール（ThreadPoolConfiguration.db() 本）
	 */
	public synchronized ExecutorService db() {
		if (db == null) {
			// A configured count of 0 or below still gives one thread; for example, db() returning
			// 0 yields a pool of size 1.
			db = Executors.newFixedThreadPool(Math.max(1, threadPool.db()));
		}
		return db;
	}

	/**
	 * shutdown() で実行する後片付けを登録する
	 */
	public synchronized void onShutdown(Runnable hook) {
		shutdownHooks.add(hook);
	}

	/**
	 * 実行中の処理の終わりを待ってスレッドプールを止める
	 */
	public synchronized void shutdown() {
		if (db != null) {
			db.shutdown();
			try {
				// Tasks still running after 30 seconds are interrupted through shutdownNow().
				if (!db.awaitTermination(30, TimeUnit.SECONDS)) {
					db.shutdownNow();
				}
			} catch (InterruptedException e) {
				db.shutdownNow();
				// The interrupt flag is restored so the caller of shutdown() can still see the
				// interrupt.
				Thread.currentThread().interrupt();
			}
		}
		for (Runnable hook : shutdownHooks) {
			// A hook that throws is logged and the remaining hooks still run.
			try {
				hook.run();
			} catch (RuntimeException e) {
				LOG.warn("BacklogCore shutdown hook failed", e);
			}
		}
		// Clearing the list means a second shutdown() call does not run the same hooks again.
		shutdownHooks.clear();
	}
}
