/*
 * Receives account notifications over HTTP and passes them to the account notification service,
 * which it fetches from the S2Container singleton. doPost routes on the path after the servlet
 * mapping: "/{id}/signout" resets OAuth2 authorizations, "/{id}" updates the account from a JSON
 * body, and any other path gets 404. doDelete deletes the account named by the path. Each handler
 * looks up the service on every request rather than keeping it in a field.
 */
package jp.co.cyrera.backlog.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.service.account.CyreraAccountNotificationService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class CyreraAccountAccountReceiverServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  protected static final Log log = LogFactory.getLog(CyreraAccountAccountReceiverServlet.class);

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
      IOException {
    // splitByWholeSeparator drops empty tokens, so "/abc/signout" gives ["abc","signout"] and
    // "/abc" gives ["abc"].
    String[] pathParts = StringUtils.splitByWholeSeparator(req.getPathInfo(), "/");
    // The match is case-sensitive, so "/abc/SignOut" falls through to the 404 branch.
    if (pathParts.length == 2 && pathParts[1].equals("signout")) {
      doPostResetOAuth2Authorizations(req, resp);
    } else if (pathParts.length == 1) {
      doPostUpdateAccount(req, resp);
    } else {
      if (log.isWarnEnabled()) {
        log.warn("no service handler for " + req.getPathInfo());
      }
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
      IOException {

    S2Container container = SingletonS2ContainerFactory.getContainer();
    CyreraAccountNotificationService cyreraAccountNotificationService =
        (CyreraAccountNotificationService) container
            .getComponent(CyreraAccountNotificationService.class);

    // substringAfter keeps everything after the first slash, so "/abc/def" yields "abc/def" as the
    // id.
    String cyreraId = StringUtils.substringAfter(req.getPathInfo(), "/");

    cyreraAccountNotificationService.deleteAccount(cyreraId);
  }

  /**
   * アカウントの情報を更新します。
   */
  private void doPostUpdateAccount(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // Only the media type before any parameters is compared, so "application/json; charset=UTF-8"
    // becomes "application/json".
    String[] contentTypeParts = StringUtils.split(req.getContentType(), ";");
    String contentType =
        contentTypeParts == null || contentTypeParts.length == 0 ? null : contentTypeParts[0];
    // equalsIgnoreCase accepts null, so a request without a Content-Type also gets 415.
    if (!StringUtils.equalsIgnoreCase(contentType, "application/json")) {
      // Content-Type が application/json 以外はエラーとする。
      resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
      return;
    }

    S2Container container = SingletonS2ContainerFactory.getContainer();
    CyreraAccountNotificationService cyreraAccountNotificationService =
        (CyreraAccountNotificationService) container
            .getComponent(CyreraAccountNotificationService.class);

    String cyreraId = StringUtils.substringAfter(req.getPathInfo(), "/");

    // This is the charset the client declared, and it is null when the client declared none.
    String encoding = req.getCharacterEncoding();

    cyreraAccountNotificationService.updateAccount(cyreraId, req.getInputStream(), encoding);
  }

  private void doPostResetOAuth2Authorizations(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    S2Container container = SingletonS2ContainerFactory.getContainer();
    CyreraAccountNotificationService cyreraAccountNotificationService =
        (CyreraAccountNotificationService) container
            .getComponent(CyreraAccountNotificationService.class);

    // Only the first segment is used, so for "/abc/signout" the id is "abc".
    String cyreraId = StringUtils.splitByWholeSeparator(req.getPathInfo(), "/")[0];

    cyreraAccountNotificationService.resetOAuth2Authorizations(cyreraId);
  }

}
