/*
 * Releases resources shared across the process when the web application shuts down. It stops the
 * Seasar TimeoutManager timer, deregisters the JDBC drivers and shuts down every Hazelcast
 * instance in this JVM. Startup does nothing.
 */
package jp.co.cyrera.backlog.servlet.listener;

import com.hazelcast.core.Hazelcast;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.seasar.extension.timer.TimeoutManager;
import org.seasar.framework.util.DriverManagerUtil;

public class ShutdownListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {

	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		
		/*
		 * TimeoutManager のタイマーを停止
		 */
		TimeoutManager.getInstance().stop();
		
		/*
		 * JDBCドライバをデレジスト
		 */
		DriverManagerUtil.deregisterAllDrivers();

		/*
		 * hazelcast インスタンスのシャットダウン
		 */
		Hazelcast.shutdownAll();
	}
}
