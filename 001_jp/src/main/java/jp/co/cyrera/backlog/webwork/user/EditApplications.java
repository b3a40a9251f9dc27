/*
 * Lists the external applications that the login user has authorized through OAuth2 and lets the
 * user revoke one. execute() builds the list as a JSON string for the page to read through
 * getInitialDataJson(). cancel() is an Ajax call that deletes the access token named by the id
 * parameter and replies with no content.
 */
package jp.co.cyrera.backlog.webwork.user;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.entity.OAuth2AccessToken;
import jp.co.cyrera.backlog.entity.OAuth2Client;
import jp.co.cyrera.backlog.entity.OAuth2ClientDescription;
import jp.co.cyrera.backlog.service.OAuth2Service;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class EditApplications extends BaseAction {

	private static final long serialVersionUID = -6181683061745368318L;

	/**
	 * Holds an access-token string, the same value sent as "id" in each application entry.
	 */
	private String id;

	private UserService userService;
	private OAuth2Service oauth2Service;

	private String initialDataJson;

	@RequestParam
	public void setId(String id) {
		this.id = id;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setOAuth2Service(OAuth2Service oauth2Service) {
		this.oauth2Service = oauth2Service;
	}

	public String getInitialDataJson() {
		return this.initialDataJson;
	}

	@Override
	public String execute() throws Exception {
		if (getLoginUser() == null) {
			return "error.notfound";
		}

		this.initialDataJson = this.createInitialDataJson().build();
		clearCurrentProject();
		return SUCCESS;
	}

	public String cancel() throws Exception {
		if (getLoginUser() == null) {
			return "error.notfound";
		}

		// The login user id is passed with the token, so the delete is scoped to that user's
		// tokens.
		this.oauth2Service.deleteAccessToken(getLoginUserId(), this.id);
		AjaxHelper.responseNoContent();

		return "none";
	}

	public Json createInitialDataJson() {
		Integer loginUserId = getLoginUserId();
		List<OAuth2AccessToken> tokenList = this.oauth2Service.findAccessTokenByUserId(loginUserId);

		DateFormatUtil.createWithCurrentLocaleContext();

		ArrayList<Json> applications = new ArrayList<Json>();
		// Builds one entry per token; a user who authorized several times gets one entry for each
		// token.
		for (OAuth2AccessToken token : tokenList) {
			OAuth2Client client = oauth2Service.getClient(token.getOauth2ClientId());
			// Tokens whose client can no longer be found are left out of the list.
			if (client == null) {
				continue;
			}

			OAuth2ClientDescription description = oauth2Service.getDescription(client, getCurrentLang());
			String name, siteUri;
			// Without a description for the current language, the name and site URL are sent as
			// empty strings.
			name = description == null ? "" : description.getName();
			siteUri = description == null ? "" : description.getSiteUri();

			// Only clients with the authorization_code grant type are listed; tokens of other
			// grant types are skipped.
			if (client.getGrantType().equals("authorization_code")) {
				Json applicationJson = Json.json(Json.property("id", token.getAccessToken()), Json.property("clientId", client
						.getClientId()), Json.property("name", name), Json.property("siteUrl", siteUri), Json.property("lastUsage",
						DateFormatUtil.toIso8601Format(token.getUpdated())), Json.property("usageStart", DateFormatUtil
						.toIso8601Format(token.getCreated())));
				applications.add(applicationJson);
			}
		}

		// Result has the shape {"applications": [ {id, clientId, name, siteUrl, lastUsage,
		// usageStart}, ... ]}.
		return Json.json(Json.property("applications", Json.array(applications)));
	}

}
