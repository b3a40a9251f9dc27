/*
 * Routes SVNKit's debug logging into Log4j: each callback maps the java.util.logging level to a
 * Log4j level and writes only when that level is enabled, so disabled levels skip building the
 * message.
 */
package jp.co.cyrera.backlog.service.subversion;

import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.tmatesoft.svn.util.SVNDebugLogAdapter;
import org.tmatesoft.svn.util.SVNLogType;

public class SVNKitLogger extends SVNDebugLogAdapter {

  private static final Logger LOG = LogManager.getLogger(SVNKitLogger.class);

  /**
   * SEVERE maps to ERROR, WARNING to WARN, INFO to INFO, FINE and FINER to DEBUG, and FINEST and
   * ALL to TRACE; anything else, such as CONFIG or null, falls back to INFO.
   */
  private static final Level getLog4JLevel(java.util.logging.Level level) {
    if (java.util.logging.Level.SEVERE.equals(level)) {
      return Level.ERROR;
    } else if (java.util.logging.Level.INFO.equals(level)) {
      return Level.INFO;
    } else if (java.util.logging.Level.WARNING.equals(level)) {
      return Level.WARN;
    } else if (java.util.logging.Level.FINEST.equals(level) || java.util.logging.Level.ALL.equals(level)) {
      return Level.TRACE;
    } else if (java.util.logging.Level.FINER.equals(level) || java.util.logging.Level.FINE.equals(level)) {
      return Level.DEBUG;
    }
    return Level.INFO;
  }

  @Override
  public void log(SVNLogType logType, Throwable th, java.util.logging.Level logLevel) {
    final Level level = getLog4JLevel(logLevel);
    if (LOG.isEnabled(level)) {
      LOG.log(level, "SVN Exception: " + logType.getName(), th);
    }
  }

  @Override
  public void log(SVNLogType logType, String message, java.util.logging.Level logLevel) {
    final Level level = getLog4JLevel(logLevel);
    if (LOG.isEnabled(level)) {
      LOG.log(level, message);
    }
  }

  /**
   * Raw data is written only at TRACE and decoded as UTF-8, with the platform default charset as
   * the fallback in the catch.
   */
  @Override
  public void log(SVNLogType logType, String message, byte[] data) {
    if (LOG.isTraceEnabled()) {
      try {
        LOG.trace(message + "\n" + new String(data, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        LOG.trace(message + "\n" + new String(data));
      }
    }
  }

}
