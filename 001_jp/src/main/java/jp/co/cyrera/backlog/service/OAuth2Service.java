/*
 * Declares operations on OAuth 2.0 clients, authorization codes and access tokens. Clients are
 * found by String id and described per language. Codes are created for a user, client, state and
 * redirect URI, and are found or deleted by id. Tokens are fetched per user and client, listed per
 * user, and deleted, and both codes and tokens can be deleted for a whole user id.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.OAuth2AccessToken;
import jp.co.cyrera.backlog.entity.OAuth2AuthorizationCode;
import jp.co.cyrera.backlog.entity.OAuth2Client;
import jp.co.cyrera.backlog.entity.OAuth2ClientDescription;

public interface OAuth2Service {

	public OAuth2Client getClient(String id);

	public OAuth2ClientDescription getDescription(OAuth2Client client, String language);

	public OAuth2AuthorizationCode createAuthorizationCode(Integer userId, String clientId, String state, String redirectUri);

	public OAuth2AuthorizationCode findAuthorizationCodeById(String id);

	public void deleteAuthorizationCode(String codeId);

	public OAuth2AccessToken getAccessToken(Integer userId, String clientId);

	public void deleteAccessToken(Integer userId, String accessToken);

	public List<OAuth2AccessToken> findAccessTokenByUserId(Integer userId);

	public void deleteAccessTokenByUserId(Integer userId);

	public void deleteAuthorizationCodeByUserId(Integer userId);

}
