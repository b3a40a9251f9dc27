/*
 * Supplies the API form of the authentication hooks: an unauthenticated call gets a plain-text 401
 * response, and both preparation steps do nothing.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.webwork.BaseAction;

public class WebApiAuthInterceptor extends AbstractAuthInterceptor {

  @Override
  protected String responseUnauthorized() {
    HttpServletResponse response = ServletActionContext.getResponse();
    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    try {
      response.getWriter().append("401 Unauthorized").flush();
    } catch (IOException e) {
      log.warn(e, e);
    }
    // Action.NONE renders no further result after the body written above. A failed write is only
    // logged, and the 401 status stays set.
    return Action.NONE;
  }

  @Override
  protected void prepareForSessionTimeout(BaseAction action, HttpServletRequest request) {
    // do nothing.
  }

  @Override
  protected void prepareForNotLoggedin(BaseAction action, HttpServletRequest request) {
    // do nothing.
  }

}
