package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.OAuth2Client;

/**
 * OAuth2 Clientの取得
 *
 */
public interface OAuth2ClientDao {

    public static final Class<?> BEAN = OAuth2Client.class;

	/**
	 * OAuth2クライアントを登録
	 * @param context
	 */
	public void insert(OAuth2Client context);

	/**
	 * OAuth2クライアントを削除
	 *
	 * @param context
	 */
	public void delete(OAuth2Client context);

	/**
	 * OAuth2クライアントを更新
	 *
	 * @param context
	 */
	public void update(OAuth2Client context);

	/**
	 * OAuth2クライアントを取得
	 *
	 * @param clientId 取得するクライアントのクライアントID
	 */
	public static final String getOAuth2Client_ARGS = "client_id";
	/**
	 * Disabled clients are never returned, so a disabled client's id finds no row.
	 */
	public static final String getOAuth2Client_QUERY = "oauth2_client.CLIENT_ID = /*client_id*/1 AND oauth2_client.DISABLED = false";
	public OAuth2Client getOAuth2Client(String clientId);
}
