/*
 * Checks the client's IP address against the current space's rules before the action runs, using
 * RemoteAddressService from the Seasar container. When the container has no BacklogContext, the
 * check is skipped. A validation failure adds the exception's message as an action error and
 * returns "error.invalid_remote_address".
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionInvocation;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.service.RemoteAddressService;
import jp.co.cyrera.backlog.servlet.filters.InvalidRemoteAddressException;
import jp.co.cyrera.backlog.webwork.BaseAction;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class RemoteAddressInterceptor extends BaseInterceptor {

  @Override
  public String intercept(ActionInvocation invocation) throws Exception {

    BacklogContext backlogCtx = (BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class);
    if (null != backlogCtx) {

      HttpServletRequest request = ServletActionContext.getRequest();

      try {
        RemoteAddressService service = (RemoteAddressService) SingletonS2ContainerFactory.getContainer().getComponent(RemoteAddressService.class);
        service.validate(backlogCtx.getSpace(), request.getRemoteAddr());
      } catch (InvalidRemoteAddressException e) {
        // The cast requires any action that fails validation to be a BaseAction.
        BaseAction action = (BaseAction) invocation.getAction();
        action.addActionError(e.getMessage());
        return "error.invalid_remote_address";
      }
    }

    return invocation.invoke();
  }

}
