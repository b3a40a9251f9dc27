/*
 * Lets TrackingActionMixin actions run only when tracking is enabled and the request is signed.
 * Otherwise it calls AjaxHelper.responseBadRequest and returns Action.NONE without invoking the
 * action. Other actions pass straight through.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;

import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.TrackingActionMixin;

public class TrackingCheckInterceptor extends BaseInterceptor {

  @Override
  public String intercept(ActionInvocation invocation) throws Exception {
    Action action = invocation.getAction();
    if (TrackingActionMixin.class.isInstance(action)) {
      TrackingActionMixin mixin = TrackingActionMixin.class.cast(action);
      if (!mixin.getEnableMixpanelTracking() || !mixin.isSigned()) {
        AjaxHelper.responseBadRequest();
        return Action.NONE;
      }
    }

    return invocation.invoke();
  }

}
