/*
 * Stops BaseAction requests whose current space cannot be found, with "error.notfound", or whose
 * licence reports an ended trial, with "error.spaceIsTrialExpired". Every other request proceeds
 * to the action.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.ActionInvocation;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class SpaceTrialCheckInterceptor extends BaseInterceptor {

  @Override
  public String intercept(ActionInvocation invocation) throws Exception {
    if (invocation.getAction() instanceof BaseAction) {
      BaseAction action = (BaseAction) invocation.getAction();
      Space space = action.getCurrentSpace();
      if (space == null) {
        log.error("スペースが取得できませんでした");
        return "error.notfound";
      }
      if (space.getLicence().isTrialExpired()) {
        log.warn("スペースは試用期間が終了した状態です [" + space.getKey() + "]");
        return "error.spaceIsTrialExpired";
      }
    }
    return invocation.invoke();
  }

}
