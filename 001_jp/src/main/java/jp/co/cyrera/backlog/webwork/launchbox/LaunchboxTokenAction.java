/*
 * Returns the logged-in user's launchbox token as the JSON response body. It looks up the user's
 * account through the injected service. If there is no account it falls back to a blank token with
 * expire 0. It serializes the token with Jackson, leaving out null properties, and returns NONE
 * because the response is already written.
 */
package jp.co.cyrera.backlog.webwork.launchbox;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opensymphony.webwork.ServletActionContext;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.account.client.core.LaunchboxToken;
import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class LaunchboxTokenAction extends BaseAction {

  private static final long serialVersionUID = 1L;

  private CyreraAccountService cyreraAccountService;

  public void setCyreraAccountService(CyreraAccountService cyreraAccountService) {
    this.cyreraAccountService = cyreraAccountService;
  }

  @Override
  public String execute() throws Exception {
    User user = getLoginUser();

    CyreraAccount cyreraAccount =
      cyreraAccountService.findByUserId(user.getId());
    LaunchboxToken launchboxToken;
    // With no linked account the caller still gets a JSON object, a blank token with expire 0,
    // instead of an error.
    if (cyreraAccount == null) {
      launchboxToken = new LaunchboxToken();
      launchboxToken.setExpire(0);
    } else {
      launchboxToken = cyreraAccountSupport.getLaunchboxToken(cyreraAccount);
    }

    ObjectMapper om = new ObjectMapper();
    // Null properties are omitted, so the blank token serializes only its non-null fields.
    om.setSerializationInclusion(JsonInclude.Include.NON_NULL);

    HttpServletResponse response = ServletActionContext.getResponse();
    response.setContentType("application/json; charset=utf-8");

    PrintWriter writer = response.getWriter();
    om.writeValue(writer, launchboxToken);
    // Flush before returning NONE so the written JSON is pushed out to the response.
    writer.flush();

    return NONE;
  }
}
