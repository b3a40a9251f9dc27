/*
 * Holds the display text for one OAuth 2 client in one language (name, site URI and description),
 * keyed by its own numeric id and linked to the client by a string client id.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the oauth2_client_description table.
 */
public class OAuth2ClientDescription extends Entity implements Identity, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "oauth2_client_description";

	private Integer id;
	private String clientId;
	/**
	 * Language of name and description; the class enforces no uniqueness of clientId and lang
	 * together.
	 */
	private String lang;
	private String name;
	private String siteUri;
	private String description;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSiteUri() {
		return siteUri;
	}

	public void setSiteUri(String siteUri) {
		this.siteUri = siteUri;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
