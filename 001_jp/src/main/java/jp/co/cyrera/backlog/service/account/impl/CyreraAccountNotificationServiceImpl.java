/*
 * Applies notifications about a linked Cyrera account to local data in the current request's
 * space. Each public method first resolves the cyreraId to a CyreraAccount within that space only,
 * and returns after a warning when none is found. An update copies fields from a JSON body onto
 * the account and reapplies them to the user. A delete restores the user's own data and removes
 * the link, and a reset clears the user's OAuth2 tokens and authorization codes.
 */
package jp.co.cyrera.backlog.service.account.impl;

import java.io.IOException;
import java.io.InputStream;

import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.OAuth2Service;
import jp.co.cyrera.backlog.service.account.CyreraAccountNotificationService;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.service.impl.BaseService;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class CyreraAccountNotificationServiceImpl extends BaseService implements CyreraAccountNotificationService {

  private static final Log LOG = LogFactory.getLog(CyreraAccountNotificationServiceImpl.class);

  /**
   * Performs the lookups, saves and user updates, so it must be set before any notification is
   * handled.
   */
  private CyreraAccountService cyreraAccountService;

  /**
   * Used only by resetOAuth2Authorizations.
   */
  private OAuth2Service oauth2Service;

  public void setCyreraAccountService(CyreraAccountService cyreraAccountService) {
    this.cyreraAccountService = cyreraAccountService;
  }

  public void setOAuth2Service(OAuth2Service oauth2Service) {
    this.oauth2Service = oauth2Service;
  }

  /**
   * Reads the whole body in the given encoding and logs it raw at info level before parsing. The
   * stream is not closed here, so the caller keeps ownership of it.
   */
  public void updateAccount(String cyreraId, InputStream content, String encoding) {
    Space space = getBacklogContext().getSpace();

    CyreraAccount cyreraAccount = cyreraAccountService.findBySpaceIdAndCyreraId(space.getId(), cyreraId);
    // An unknown cyreraId in this space is logged and ignored rather than treated as an error.
    if(cyreraAccount == null) {
      if(log.isWarnEnabled()) log.warn("cyrera account not found. cyreraId=" + cyreraId + ",spaceId=" + space.getId());
      return;
    }

    try {
      String contentString = IOUtils.toString(content, encoding);
      if(LOG.isInfoEnabled()) LOG.info("received from Cyrera Account [" + contentString + "]");

      JSONObject jsonObject = new JSONObject(contentString);
      // getString throws JSONException when a key is absent, so unique_id, email and name must all
      // be present. If any is missing, nothing is saved and an IllegalStateException is thrown.
      String uniqueId = jsonObject.getString("unique_id");
      String email = jsonObject.getString("email");
      String name = jsonObject.getString("name");

      cyreraAccount.setUniqueId(uniqueId);
      cyreraAccount.setMailAddress(email);
      cyreraAccount.setName(name);

      // The row is saved first. updateUser then reloads the user: with synchronize on, the user
      // takes the new mail and name, and with it off, the user gets its original data back.
      cyreraAccountService.update(cyreraAccount);
      cyreraAccountService.updateUser(cyreraAccount);
    } catch (JSONException e) {
      // JSONのパースに失敗する場合は、リクエスト自体が不正。
      throw new IllegalStateException("illegal JSON request. ", e);
    } catch (IOException e) {
      // IOExceptionはcontentからの読み取りに失敗したときしか発生しないので、リクエスト自体に問題がある
      throw new IllegalStateException("illegal JSON request. ", e);
    }

  }

  /**
   * Restores the user's original mail, name and icon, then deletes the account row. An unknown
   * cyreraId is logged and ignored.
   */
  public void deleteAccount(String cyreraId) {

    Space space = getBacklogContext().getSpace();

    CyreraAccount cyreraAccount = cyreraAccountService.findBySpaceIdAndCyreraId(space.getId(), cyreraId);
    if(cyreraAccount == null) {
      if(log.isWarnEnabled()) log.warn("cyrera account not found. cyreraId=" + cyreraId + ",spaceId=" + space.getId());
      return;
    }

    cyreraAccountService.restoreAndUpdateFromUserOriginalData(cyreraAccount);
  }

  /**
   * Removes both the access tokens and the authorization codes held for the linked user. An
   * unknown cyreraId is logged and ignored.
   */
  public void resetOAuth2Authorizations(String cyreraId) {
    Space space = getBacklogContext().getSpace();

    CyreraAccount cyreraAccount = cyreraAccountService.findBySpaceIdAndCyreraId(space.getId(), cyreraId);
    if(cyreraAccount == null) {
      if(LOG.isWarnEnabled()) LOG.warn("cyrera account not found. cyreraId=" + cyreraId + ",spaceId=" + space.getId());
      return;
    }

    // Only these two removals happen; the link row and the user's mail, name and icon stay as they
    // are.
    oauth2Service.deleteAccessTokenByUserId(cyreraAccount.getUserId());
    oauth2Service.deleteAuthorizationCodeByUserId(cyreraAccount.getUserId());
    if(LOG.isInfoEnabled()) LOG.info("Successfully deleted access token and authorization code for userId " + cyreraAccount.getUserId());
  }

}
