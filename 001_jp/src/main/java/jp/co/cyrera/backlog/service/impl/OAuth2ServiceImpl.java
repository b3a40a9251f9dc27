/*
 * Handles OAuth2 clients, authorization codes and access tokens by delegating to four DAOs
 * injected through setters. Each method uses its DAO field without a null check, so the setters
 * must run before any call. createAuthorizationCode refreshes the record that
 * findByUserIdAndOAuth2ClientId returns and inserts a new one only when none exists. The
 * delete-by-id and delete-by-token methods look the entity up first and do nothing when it is not
 * found.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.List;

import jp.co.cyrera.backlog.dao.OAuth2AccessTokenDao;
import jp.co.cyrera.backlog.dao.OAuth2AuthorizationCodeDao;
import jp.co.cyrera.backlog.dao.OAuth2ClientDao;
import jp.co.cyrera.backlog.dao.OAuth2ClientDescriptionDao;
import jp.co.cyrera.backlog.entity.OAuth2AccessToken;
import jp.co.cyrera.backlog.entity.OAuth2AuthorizationCode;
import jp.co.cyrera.backlog.entity.OAuth2Client;
import jp.co.cyrera.backlog.entity.OAuth2ClientDescription;
import jp.co.cyrera.backlog.service.OAuth2Service;
import jp.co.cyrera.backlog.util.StringUtil;

public class OAuth2ServiceImpl implements OAuth2Service {

  private OAuth2ClientDao oAuth2ClientDao;
  private OAuth2ClientDescriptionDao oAuth2ClientDescriptionDao;
  private OAuth2AuthorizationCodeDao oauth2AuthorizationCodeDao;
  private OAuth2AccessTokenDao oauth2AccessTokenDao;

  public void setoAuth2ClientDao(OAuth2ClientDao oAuth2ClientDao) {
    this.oAuth2ClientDao = oAuth2ClientDao;
  }

  public void setOAuth2AuthorizationCodeDao(
      OAuth2AuthorizationCodeDao oAuth2AuthorizationCodeDao) {
    oauth2AuthorizationCodeDao = oAuth2AuthorizationCodeDao;
  }

  public void setOAuth2AccessTokenDao(OAuth2AccessTokenDao oauth2AccessTokenDao) {
    this.oauth2AccessTokenDao = oauth2AccessTokenDao;
  }

  public void setoAuth2ClientDescriptionDao(
      OAuth2ClientDescriptionDao oAuth2ClientDescriptionDao) {
    this.oAuth2ClientDescriptionDao = oAuth2ClientDescriptionDao;
  }

  public OAuth2Client getClient(String clientId) {
    return oAuth2ClientDao.getOAuth2Client(clientId);
  }

  public OAuth2AccessToken findByUserIdAndAccessToken(Integer userId, String accessToken) {
    return oauth2AccessTokenDao.findByUserIdAndAccessToken(userId, accessToken);
  }

  /**
   * Looks up the description in the requested language first and falls back to the client's
   * default language. The result can still be null when neither language has a description, and
   * oauth2Client must not be null.
   */
  public OAuth2ClientDescription getDescription(OAuth2Client oauth2Client, String lang) {
    OAuth2ClientDescription description = oAuth2ClientDescriptionDao.getDescriptionByClientIdAdnLang(
        oauth2Client.getClientId(), lang);
    if (description != null) {
      return description;
    } else {
      return oAuth2ClientDescriptionDao.getDescriptionByClientIdAdnLang(oauth2Client.getClientId(),
          oauth2Client.getDefaultLang());
    }
  }

  public OAuth2AuthorizationCode createAuthorizationCode(Integer userId, String clientId,
      String state, String redirectUri) {
    // An existing record for this user and client is reused rather than inserting a second one, so
    // repeated authorization requests for the pair keep the same record id.
    OAuth2AuthorizationCode oldAuthorizationCode =
        oauth2AuthorizationCodeDao.findByUserIdAndOAuth2ClientId(userId, clientId);
    if (oldAuthorizationCode == null) {
      OAuth2AuthorizationCode newAuthorizationCode = new OAuth2AuthorizationCode();
      // The code and the record id are separate strings from makeRandomString(64); the id is set
      // only here and is left unchanged by later refreshes.
      newAuthorizationCode.setCode(StringUtil.makeRandomString(64));
      newAuthorizationCode.setUserId(userId);
      newAuthorizationCode.setOauth2ClientId(clientId);
      newAuthorizationCode.setState(state);
      newAuthorizationCode.setRedirectUri(redirectUri);
      newAuthorizationCode.setId(StringUtil.makeRandomString(64));
      oauth2AuthorizationCodeDao.insert(newAuthorizationCode);
      return newAuthorizationCode;
    } else {
      // Only the code, state and redirect URI are rewritten; userId, clientId and id stay as
      // stored, and the previously stored code value is overwritten.
      oldAuthorizationCode.setCode(StringUtil.makeRandomString(64));
      oldAuthorizationCode.setState(state);
      oldAuthorizationCode.setRedirectUri(redirectUri);
      oauth2AuthorizationCodeDao.update(oldAuthorizationCode);
      return oldAuthorizationCode;
    }
  }

  public OAuth2AuthorizationCode findAuthorizationCodeById(String id) {
    return oauth2AuthorizationCodeDao.findById(id);
  }

  /**
   * A null id and an id with no stored record are both no-ops; the entity is loaded first because
   * the DAO deletes by entity.
   */
  public void deleteAuthorizationCode(String codeId) {
    if (codeId != null) {
      OAuth2AuthorizationCode authorizationCode = findAuthorizationCodeById(codeId);
      if (authorizationCode != null) {
        oauth2AuthorizationCodeDao.delete(authorizationCode);
      }
    }
  }

  public OAuth2AccessToken getAccessToken(Integer userId, String clientId) {
    return oauth2AccessTokenDao.getOAuth2AccessToken(userId, clientId);
  }

  /**
   * A token is removed only when the token string is found together with the given user id;
   * otherwise nothing is deleted.
   */
  public void deleteAccessToken(Integer userId, String accessToken) {
    OAuth2AccessToken token = findByUserIdAndAccessToken(userId, accessToken);
    if (token != null) {
      oauth2AccessTokenDao.delete(token);
    }
  }

  public List<OAuth2AccessToken> findAccessTokenByUserId(Integer userId) {
    return oauth2AccessTokenDao.findByUserId(userId);
  }

  public void deleteAccessTokenByUserId(Integer userId) {
    oauth2AccessTokenDao.deleteByUserId(userId);
  }

  public void deleteAuthorizationCodeByUserId(Integer userId) {
    oauth2AuthorizationCodeDao.deleteByUserId(userId);
  }
}
