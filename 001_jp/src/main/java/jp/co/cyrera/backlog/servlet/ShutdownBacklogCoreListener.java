/*
 * Does nothing on startup. When the web application shuts down, it gets the shared Contexts
 * instance from the core injector and calls shutdown on it.
 */
package jp.co.cyrera.backlog.servlet;

import backlog.support.Contexts;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import jp.co.cyrera.backlog.core.BacklogCore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Backlog のスレッドプールを終了させるための ServletContextListener です。
 */
public class ShutdownBacklogCoreListener implements ServletContextListener {

  // == instance variables (private) ==

  protected static Log LOG = LogFactory.getLog(ShutdownBacklogCoreListener.class);

  // == methods (public) ==

  public void contextInitialized(ServletContextEvent sce) {
    // do nothing.
  }

  public void contextDestroyed(ServletContextEvent sce) {
    LOG.info("BacklogCore スレッドプールを停止します");
    // The lookup happens at destroy time, so the injector must still be usable when the context is
    // destroyed.
    Contexts contexts = BacklogCore.getInjector().getInstance(Contexts.class);
    contexts.shutdown();
  }
}
