package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.OAuth2AccessToken;

/**
 * OAuth2 Access Token Dao
 */
public interface OAuth2AccessTokenDao {

	public static final Class<?> BEAN = OAuth2AccessToken.class;

	/**
	 * OAuth2アクセストークンを登録
	 * @param accessToken
	 */
	public void insert(OAuth2AccessToken accessToken);

	/**
	 * OAuth2アクセストークンを削除
	 *
	 * @param accessToken
	 */
	public void delete(OAuth2AccessToken accessToken);

	/**
	 * OAuth2アクセストークンを更新
	 *
	 * @param accessToken
	 */
	public void update(OAuth2AccessToken accessToken);

	/**
	 * OAuth2アクセストークンを取得
	 *
	 * @param userId
	 * @param OAuth2ClientId
	 * @return アクセストークン
	 */
	public static final String getOAuth2AccessToken_ARGS = "user_id, oauth2_client_id";
	/**
	 * The _ARGS names map the parameters onto the user_id and oauth2_client_id columns.
	 */
	public OAuth2AccessToken getOAuth2AccessToken(Integer userId, String OAuth2ClientId);

	/**
	 * OAuth2アクセストークンを取得
	 *
	 * @param userId
	 */
	public static final String findByUserId_ARGS = "user_id";
	/**
	 * Returns every token of the user, across all clients.
	 */
	public List<OAuth2AccessToken> findByUserId(Integer userId);

	/**
	 * OAuth2アクセストークンを取得
	 *
	 * @param userId
	 * @param accessToken
	 */
	public static final String findByUserIdAndAccessToken_ARGS = "userId, accessToken";
	/**
	 * Both user and token must match, so a token held by another user is never returned.
	 */
	public static final String findByUserIdAndAccessToken_QUERY = "user_id = /*userId*/1 AND access_token = /*accessToken*/";
	public OAuth2AccessToken findByUserIdAndAccessToken(Integer userId, String accessToken);

	/**
	 * OAuth2アクセストークンを削除
	 *
	 * @param userId
	 */
	public static final String deleteByUserId_ARGS = "userId";
	/**
	 * Removes all access tokens of the user in one statement.
	 */
	public static final String deleteByUserId_SQL = "delete from oauth2_access_token where user_id = /*userId*/1";
	public void deleteByUserId(Integer userId);

}
