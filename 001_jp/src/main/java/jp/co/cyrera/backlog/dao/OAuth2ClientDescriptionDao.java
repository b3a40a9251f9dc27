/*
 * Reads the description of an OAuth2 client in a given language.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.OAuth2ClientDescription;

/**
 * OAuth2 Client Descriptionの取得
 *
 */
public interface OAuth2ClientDescriptionDao {

    public static final Class<?> BEAN = OAuth2ClientDescription.class;

	/**
	 * OAuth2クライアントの説明を取得
	 *
	 * @param clientId 取得するクライアントのクライアントID
	 * @param lang 取得する言語コード
	 */
	public static final String getDescriptionByClientIdAdnLang_ARGS = "client_id, lang";
	/**
	 * Both CLIENT_ID and LANG must match, and one description object is returned for that client
	 * and language.
	 */
	public static final String getDescriptionByClientIdAdnLang_QUERY = "oauth2_client_description.CLIENT_ID = /*client_id*/1 AND oauth2_client_description.LANG = /*lang*/1";
	public OAuth2ClientDescription getDescriptionByClientIdAdnLang(String clientId, String lang);
}
