/*
 * Runs each intercepted method call on a shared cached thread pool and returns null to the caller
 * at once, without waiting for the result. Failures in the background call are logged, not
 * rethrown. shutdown stops the pool, waiting up to terminationTimeout twice before giving up.
 */
package jp.co.cyrera.backlog.interceptors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInvocation;

/**
 * メソッド単位で非同期処理を行うためのインターセプター。
 */
public class AsyncInterceptor extends BaseInterceptor {

    /**
     * シャットダウン時のタイムアウト(ms)
     */
    private long terminationTimeout = 60 * 1000;

    /**
     * Static, so every instance shares one pool, and shutdown on any instance stops it for all.
     */
    private static ExecutorService pool = Executors.newCachedThreadPool();

    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        // The real method's return value is discarded.
        pool.execute(new Runnable() {
            public void run() {
                if (log.isDebugEnabled()) {
                    log.debug("メソッド" + invocation.getMethod().getName() + "を別スレッドで非同期に実行します。");
                }
                try {
                    invocation.proceed();
                    if (log.isDebugEnabled()) {
                        log.debug("メソッド" + invocation.getMethod().getName() + "の実行が完了しました。");
                    }
                } catch (Throwable t) {
                    log.error("メソッド" + invocation.getMethod().getName() + "の実行中にエラーが発生しました。原因 : " + t.getMessage(), t);
                }
            }
        });
        // Callers get null whatever the intercepted method would return.
        return null;
    }

    public void shutdown() {
        pool.shutdown();
        try {
            // Waits for queued tasks first, then interrupts them with shutdownNow and waits again:
            // up to 120 s in all with the default 60000 ms.
            if (!pool.awaitTermination(terminationTimeout, TimeUnit.MILLISECONDS)) {
                pool.shutdownNow();
                if (!pool.awaitTermination(terminationTimeout, TimeUnit.MILLISECONDS)) {
                    log.error("ExecutorService did not terminate.");
                }
            }
        } catch (InterruptedException ie) {
            pool.shutdownNow();
        }
    }

}
