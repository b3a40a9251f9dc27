/*
 * Ajax endpoints for managing the login user's API keys. execute() only renders the page.
 * generateApiKey, deleteApiKey and apiKeyList write a JSON response directly and return "none" so
 * no view is rendered. Each one acts on keys of the login user through UserService.
 */
package jp.co.cyrera.backlog.webwork.user;

import java.util.List;

import jp.co.cyrera.backlog.entity.ApiKey;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.json.ApiKeyToJsonConverter;
import jp.co.cyrera.backlog.util.json.ErrorJson;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class EditApiSettings extends BaseAction {

	private static final long serialVersionUID = 3858482722126935063L;

	/**
	 * ユーザ管理サービス
	 */
	private UserService userService;

	/**
	 * メモ
	 */
	private String memo;

	/**
	 * APIキー
	 */
	private String apiKey;

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@RequestParam
	public void setMemo(String memo) {
		this.memo = memo;
	}

	@RequestParam
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	@Override
	public String execute() throws Exception {
		if (getLoginUser() == null) {
			return "error.notfound";
		}

		clearCurrentProject();
		return SUCCESS;
	}

	public String generateApiKey() throws Exception {
		// A null memo is accepted. A memo longer than 255 characters gets an error JSON built from
		// the length message, and no key is created.
		if (memo != null && memo.length() > 255) {
			final ErrorJson errorJson = new ErrorJson();
			String error = getText("err.stringlength.memo", Integer.toString(255));
			errorJson.add(new ErrorJson.ErrorReasonJson(error, error));
			AjaxHelper.responseBodRequestJson(errorJson.toString());
			return "none";
		}

		Integer loginUserId = getLoginUserId();
		// The new key is tied to the login user, and the memo is stored with it.
		ApiKey apiKey = userService.generateApiKey(loginUserId, memo);

		Json result = ApiKeyToJsonConverter.create(this).convert(apiKey);
		AjaxHelper.responseJson(result.build());

		return "none";
	}

	public String deleteApiKey() throws Exception {
		// Without an apiKey parameter the request gets a bare bad-request response.
		if (apiKey == null) {
			AjaxHelper.responseBadRequest();
			return "none";
		}

		Integer loginUserId = getLoginUserId();
		// The login user id is passed along with the key, so the delete is scoped to that user.
		userService.deleteApiKey(apiKey, loginUserId);

		// Success body is {"result": true}.
		AjaxHelper.responseJson(JsonBuilder.json(JsonBuilder.property("result", true)).build());
		return "none";
	}

	public String apiKeyList() throws Exception {
		Integer loginUserId = getLoginUserId();
		List<ApiKey> apiKeys = userService.findApiKeysByUserId(loginUserId);

		// Each key is converted to JSON by the same converter generateApiKey uses, so the list and
		// the new-key response share one shape.
		JsonArray<Json> result = ApiKeyToJsonConverter.create(this).convert(apiKeys);
		AjaxHelper.responseJson(result.build());

		return "none";
	}
}
