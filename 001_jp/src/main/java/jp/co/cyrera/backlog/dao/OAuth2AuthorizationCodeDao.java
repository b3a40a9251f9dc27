package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.OAuth2AuthorizationCode;

/**
 * OAuth2 Authorization Code Dao
 */
public interface OAuth2AuthorizationCodeDao {

	public static final Class<?> BEAN = OAuth2AuthorizationCode.class;

	/**
	 * OAuth2認可コードを登録
	 * @param personalAPIKey
	 */
	public void insert(OAuth2AuthorizationCode personalAPIKey);

	/**
	 * OAuth2認可コードを削除
	 *
	 * @param OAuth2AuthorizationCode
	 */
	public void delete(OAuth2AuthorizationCode OAuth2AuthorizationCode);

	/**
	 * OAuth2認可コードを更新
	 *
	 * @param personalAPIKey
	 */
	public void update(OAuth2AuthorizationCode personalAPIKey);

	/**
	 * OAuth2認可コードを取得
	 *
	 * @param code
	 * @return 認可コード
	 */
	public static final String getOAuth2AuthorizationCode_ARGS = "code";
	/**
	 * No query constant, so the condition comes from the code argument name.
	 */
	public OAuth2AuthorizationCode getOAuth2AuthorizationCode(String code);

	/**
	 * OAuth2認可コードを取得
	 *
	 * @param key
	 */
	public static final String findById_ARGS = "id";
	/**
	 * The String key binds to the id column.
	 */
	public OAuth2AuthorizationCode findById(String key);

	/**
	 * OAuth2認可コードを取得
	 *
	 * @param userId
	 * @param OAuth2ClientId
	 */
	public static final String findByUserIdAndOAuth2ClientId_ARGS = "user_id, oauth2_client_id";
	/**
	 * The _ARGS names map the parameters onto the user_id and oauth2_client_id columns.
	 */
	public OAuth2AuthorizationCode findByUserIdAndOAuth2ClientId(Integer userId, String OAuth2ClientId);

	/**
	 * OAuth2認可コードを削除
	 *
	 * @param userId
	 */
	public static final String deleteByUserId_ARGS = "userId";
	/**
	 * Removes all authorization codes of the user in one statement.
	 */
	public static final String deleteByUserId_SQL = "delete from oauth2_authorization_code where user_id = /*userId*/1";
	public void deleteByUserId(Integer userId);

}
