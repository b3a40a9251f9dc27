/*
 * Picks one of two injected WebdavService instances, decided once at construction by whether
 * Backlog is in develop data mode.
 */
package jp.co.cyrera.backlog.service.webdav.impl;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.service.webdav.WebdavService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebdavServiceFactory {
  
  private static final Log LOG = LogFactory.getLog(WebdavServiceFactory.class);

  /**
   * Fixed when the factory is created, so later mode changes are not seen.
   */
  private final boolean production = !Backlog.isDevelopDataMode();

  private WebdavService productionService;
  private WebdavService developingService;

  public WebdavServiceFactory() {
    LOG.info("WebdavServiceFactory configured as - " + (production ? "production" : "develop"));
  }

  public void setProductionService(WebdavService productionService) {
    this.productionService = productionService;
  }

  public void setDevelopingService(WebdavService developingService) {
    this.developingService = developingService;
  }

  public WebdavService get() {
    // Returns whichever instance was injected for the mode, or null if that setter was never
    // called.
    return production ? productionService : developingService;
  }

}
