package jp.co.cyrera.backlog.service.paypal;

import jp.co.cyrera.backlog.support.paypal.IPNParams;

/**
 * {@link IPNParams} の種類毎に {@link IPNTask} を生成するファクトリ。
 *
 */
public interface IPNTaskFactory {

  /**
   * Selects the task that handles one received IPN by its kind.
   */
  IPNTask create(IPNParams params);
}
