/*
 * Runs a blob cache cleaner on a timer for as long as the web application is up.
 * contextInitialized schedules the cleaner with a 30-minute keep period, first after 30 minutes
 * and then every 30 minutes. contextDestroyed cancels the timer so its thread stops with the
 * context.
 */
package jp.co.cyrera.backlog.servlet;

import backlog.git.rpc.blob.BlobCacheCleaner;

import java.util.Timer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Git のキャッシュを削除するための ServletContextListener です。
 */
public class GitClearCacheListener implements ServletContextListener {

  // == instance variables (private) ==

  protected static Log LOG = LogFactory.getLog(GitClearCacheListener.class);

  /** Timer to clear Git cache */
  private Timer timer = new Timer("Backlog - git cache cleaner");

  // == constants (private) ==

  /** 30分 */
  private static final long KEEP_PERIOD = 1000l * 60l * 30l;
  /** 30分 */
  private static final long START_DELAY = 1000l * 60l * 30l;
  /** 30分 */
  private static final long TIMER_INTERVAL = 1000l * 60l * 30l;

  // == methods (public) ==

  public void contextInitialized(ServletContextEvent sce) {
    LOG.info("Git のキャッシュクリーナーを起動します");
    // schedule(task, delay, period) is fixed-delay, so a late run pushes later runs back rather
    // than being made up.
    timer.schedule(new BlobCacheCleaner(KEEP_PERIOD), START_DELAY, TIMER_INTERVAL);
  }

  public void contextDestroyed(ServletContextEvent sce) {
    if (timer != null) {
      LOG.info("Git のキャッシュクリーナーを停止します");
      // cancel stops all future runs but lets a run already in progress finish.
      timer.cancel();
    }
  }
}
