/*
 * Chooses the IPN task for a notice by its txn_type from an injected map. Any type missing from
 * the map goes to one shared NotExpectedIPNTask, which is first given the set of types known here.
 */
package jp.co.cyrera.backlog.service.paypal.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.service.paypal.IPNTask;
import jp.co.cyrera.backlog.service.paypal.IPNTaskFactory;
import jp.co.cyrera.backlog.support.paypal.IPNParams;

/**
 * DI 設定で使うタスクのファクトリ。 {@link IPNTask} の実装は、txn_type 毎にマップされています。
 *
 */
public class IPNTaskFactoryImpl implements IPNTaskFactory {

  private Map<String, IPNTask> tasks;

  private NotExpectedIPNTask notExpectedIPNTask;

  public void setTasks(Map<String, IPNTask> tasks) {
    // A read-only view, so this class cannot change the map, but changes to the map that was
    // passed in still show through.
    this.tasks = Collections.unmodifiableMap(tasks);
  }

  public void setNotExpectedIPNTask(NotExpectedIPNTask notExpectedIPNTask) {
    this.notExpectedIPNTask = notExpectedIPNTask;
  }

  @Override
  public IPNTask create(IPNParams params) {
    IPNTask ret = tasks.get(params.getTxnType());
    if (ret == null) {
      // The same NotExpectedIPNTask instance gets a freshly built set on every unmatched call
      // before it is returned.
      notExpectedIPNTask.setExpectedTxTypes(getExpectedTxTypes());
      return notExpectedIPNTask;
    }
    return ret;
  }

  private Set<String> getExpectedTxTypes() {
    Set<String> txTypes = new HashSet<String>(tasks.keySet());
    // This type counts as expected although it has no task, so an IPN of this type is dropped
    // without a notice mail.
    txTypes.add("recurring_payment_profile_created");
    return Collections.unmodifiableSet(txTypes);
  }
}
