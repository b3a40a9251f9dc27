/*
 * Fallback task that sends a support notice when an IPN's txn_type is unknown and not in the
 * expected set.
 */
package jp.co.cyrera.backlog.service.paypal.impl;

import java.util.Set;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.paypal.IPNTask;
import jp.co.cyrera.backlog.support.paypal.IPNParams;

/**
 * 想定外の txn_type の IPN 情報が送信された場合に実行される IPN タスク。
 *
 */
public class NotExpectedIPNTask extends IPNTask {

  private Set<String> expectedTxTypes;

  void setExpectedTxTypes(Set<String> expectedTxTypes) {
    this.expectedTxTypes = expectedTxTypes;
  }

  @Override
  public void execute(Space space, IPNParams params) {
    // A notice goes out when no set was given or the type is absent from it; expected types
    // without a task are ignored silently.
    if (expectedTxTypes == null || !expectedTxTypes.contains(params.getTxnType())) {
      String remarks = "想定外の txn_type が送信されました";
      sendNoticeMail(space, params, remarks);
    }
  }
}
