/*
 * Runs an OAuth2 authorization-code consent screen. execute checks the client_id, response_type
 * and redirect_uri against the registered client, creates an authorization code bound to the
 * logged-in user, and fills in the text for the consent page. grant and deny take that code's id
 * back from the page through code_id. Either action first confirms that the code belongs to the
 * current user. grant then builds the redirect URI that carries the code, and deny deletes the
 * code and fills in the denial messages. Every failed check returns the same "error.notfound"
 * view.
 */
package jp.co.cyrera.backlog.webwork.oauth2;

import jp.co.cyrera.backlog.entity.OAuth2AuthorizationCode;
import jp.co.cyrera.backlog.entity.OAuth2Client;
import jp.co.cyrera.backlog.entity.OAuth2ClientDescription;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.OAuth2Service;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class AccessRequestAction extends BaseAction {

	private static final long serialVersionUID = 569141611486864385L;

	private OAuth2Service oauth2Service;

	public void setOauth2Service(OAuth2Service oauth2Service) {
		this.oauth2Service = oauth2Service;
	}

	/**
	 * Works in both directions. execute sets it to the new code's id, and the page reads it
	 * through getCode_id. grant and deny receive it through setCode_id and use it as their only
	 * input.
	 */
	private String codeId;

	public String getCode_id() {
		return codeId;
	}

	@RequestParam
	public void setCode_id(String codeId) {
		this.codeId = codeId;
	}

	private String clientId;

	@RequestParam
	public void setClient_id(String clientId) {
		this.clientId = clientId;
	}

	private String redirectUri;

	@RequestParam
	public void setRedirect_uri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	private String responseType;

	@RequestParam
	public void setResponse_type(String responseType) {
		this.responseType = responseType;
	}

	private String scope;

	@RequestParam
	public void setScope(String scope) {
		this.scope = scope;
	}

	private String state;

	@RequestParam
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * These output fields are read by the view. Each one is set only by the action that needs it,
	 * and stays null in the other actions.
	 */
	private String absoluteUri;

	public String getAbsoluteUri() {
		return absoluteUri;
	}

	private String clientDescription;

	public String getClientDescription() {
		return clientDescription;
	}

	private String notice;

	public String getNotice() {
		return notice;
	}

	private String appinfo;

	public String getAppinfo() {
		return appinfo;
	}

	private String appSiteUrl;

	public String getAppSiteUrl() {
		return appSiteUrl;
	}

	public String execute() throws Exception {
		// redirect_uri and state may still be null here. The redirect URI is judged only by the
		// client's validateRedirectURI below.
		if ((responseType == null ) || (clientId ==  null)) {
			return "error.notfound";
		}

		OAuth2Client client = oauth2Service.getClient(clientId);

		// An unknown client and an unsupported response type give the same not-found view as
		// missing parameters, so the response does not reveal which check failed.
		if ((client == null) || !client.validateResponseType(responseType) ) {
			return "error.notfound";
		}

		if ( !client.validateRedirectURI(redirectUri)) {
			return "error.notfound";
		}

		User user = getLoginUser();
		// The code is created before the user decides. It records the user, client, state and
		// redirect URI, so grant and deny can later find it by id alone.
		OAuth2AuthorizationCode authorizationCode =
				oauth2Service.createAuthorizationCode(user.getId(), clientId, state, redirectUri);

		OAuth2ClientDescription clientDescription =	oauth2Service.getDescription(client, getCurrentLang());
		codeId = authorizationCode.getId();
		// If the client has no description in the current language, the fields become empty
		// strings rather than null, so the notice still formats with an empty client name.
		this.clientDescription = (clientDescription == null) ? "" : clientDescription.getDescription();
		String clientName = (clientDescription == null) ? "" : clientDescription.getName();
		// The message arguments are, in order, the client name, the current space's name and the
		// user's login id.
		this.notice = getText("msg.oauth2accessRequest.notice", clientName, getCurrentSpace().getName(), user.getUserId());


		return SUCCESS;
	}

	public String grant() throws Exception {
		if (codeId == null) {
			return "error.notfound";
		}

		User user = getLoginUser();
		OAuth2AuthorizationCode authorizationCode = oauth2Service.findAuthorizationCodeById(codeId);
		// The ownership check means a code id that belongs to another user gives not-found,
		// exactly like an unknown id.
		if ((authorizationCode == null) || !authorizationCode.getUserId().equals(user.getId())) {
			return "error.notfound";
		}

		OAuth2Client client = oauth2Service.getClient(authorizationCode.getOauth2ClientId());
		if (client == null) {
			return "error.notfound";
		}

		// The redirect target comes from the client's registered redirect URI, not from the
		// redirect_uri sent with the original request.
		absoluteUri = authorizationCode.createAbsoluteUri(client.getRedirectUri());

		return SUCCESS;
	}

	public String deny() throws Exception {
		if (codeId == null) {
			return "error.notfound";
		}

		User user = getLoginUser();
		OAuth2AuthorizationCode authorizationCode = oauth2Service.findAuthorizationCodeById(codeId);
		if ((authorizationCode == null) || !authorizationCode.getUserId().equals(user.getId())) {
			return "error.notfound";
		}

		OAuth2Client client = oauth2Service.getClient(authorizationCode.getOauth2ClientId());
		if (client == null) {
			return "error.notfound";
		}

		// The code is removed only after the ownership and client checks pass. The description is
		// looked up afterwards, only to build the messages.
		oauth2Service.deleteAuthorizationCode(codeId);

		OAuth2ClientDescription clientDescription =	oauth2Service.getDescription(client, getCurrentLang());
		String clientName = (clientDescription == null) ? "" : clientDescription.getName();
		this.notice = getText("msg.oauth2accessRequest.denied", clientName);
		this.appinfo = getText("msg.oauth2accessRequest.appinfo", clientName);
		// The site URL is an empty string when no description exists, matching how the name and
		// description fields are handled.
		this.appSiteUrl = (clientDescription == null) ? "" : clientDescription.getSiteUri();

		return SUCCESS;
	}

}
