/*
 * Base for the tasks run when a PayPal IPN arrives, one subclass per kind of notice. Each subclass
 * implements execute and uses the shared helpers to look up the target space, send the result mail
 * and the support notice mail, and pause between tries. Both services are injected through setters
 * and must be set before execute runs.
 */
package jp.co.cyrera.backlog.service.paypal;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.SendMailService;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.support.paypal.IPNParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * IPN 受信に反応するタスクの抽象クラス
 *
 */
public abstract class IPNTask {

  private SendMailService sendMailService;

  protected SpaceService spaceService;

  public void setSendMailService(SendMailService sendMailService) {
    this.sendMailService = sendMailService;
  }

  public void setSpaceService(SpaceService spaceService) {
    this.spaceService = spaceService;
  }

  public abstract void execute(Space space, IPNParams params);

  /**
   * Built per instance from getClass(), so log lines carry the concrete subclass name rather than
   * this base class.
   */
  protected Log log = LogFactory.getLog(getClass());

  protected final void sendMail(Space space, IPNParams params, Map<String, Object> result) {
    sendMailService.sendIPNMail(space, params, result);
  }

  protected final void sendNoticeMail(Space space, IPNParams params, String remarks) {
    sendMailService.sendIPNNoticeMail(space, params, remarks);
  }

  protected final Space getTargetSpace(Integer spaceId) {
    return spaceService.getSpace(spaceId);
  }

  /**
   * Blocks the calling thread for sec whole seconds; an interrupt ends the wait early and
   * execution simply continues.
   */
  protected final void sleep(int sec) {
    try {
      TimeUnit.SECONDS.sleep(sec);
    } catch (InterruptedException e) {
      // ignore exception
    }
  }
}
