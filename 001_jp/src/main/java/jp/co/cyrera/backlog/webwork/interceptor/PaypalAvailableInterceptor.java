/*
 * Lets a request through unless its action is a BaseAction that is not flagged as overseas; those
 * requests get "error.notfound" without the action running.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;

import jp.co.cyrera.backlog.webwork.BaseAction;

public class PaypalAvailableInterceptor extends BaseInterceptor {

  private static Class<BaseAction> TARGET = BaseAction.class;

  @Override
  public String intercept(ActionInvocation invocation) throws Exception {
    Action action = invocation.getAction();
    if (TARGET.isInstance(action) && !TARGET.cast(action).isOverseas()) {
      return "error.notfound";
    }
    return invocation.invoke();
  }

}
