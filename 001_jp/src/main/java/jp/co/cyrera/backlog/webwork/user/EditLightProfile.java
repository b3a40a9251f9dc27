/*
 * Ajax endpoint that saves the login user's profile (biography and URL list) and returns the
 * rendered result. execute() first checks that the user exists and may edit the profile, then
 * validates the URLs. It cleans the URL list, saves it, and replies with JSON: the user, each URL
 * with its CSS class, and the biography rendered as wiki markup. The profile as it was before the
 * save and the new profile are then passed to storeUpdatedUserToSession.
 */
package jp.co.cyrera.backlog.webwork.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserProfile;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.util.ArrayUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.helper.UserProfileURLHelperAction;
import jp.co.cyrera.backlog.webwork.tracking.UserActionMixin;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.json.JSONArray;
import org.json.JSONObject;

public class EditLightProfile extends BaseAction implements UserActionMixin {

	private static final long serialVersionUID = -308200186767833831L;

	private UserService userService;

	private WikiService wikiService;

	private UserProfile profile;

	/**
	 * Request-bound URL list; execute() replaces it with the cleaned list that is saved.
	 */
	private String[] profileUrl;

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setWikiService(WikiService wikiService) {
		this.wikiService = wikiService;
	}

	public UserProfile getProfile() {
		return this.profile;
	}

	@RequestParam
	public void setProfile(UserProfile profile) {
		this.profile = profile;
	}

	public String[] getProfileUrl() {
		return this.profileUrl;
	}

	@RequestParam
	public void setProfileUrl(String[] profileUrl) {
		this.profileUrl = profileUrl;
	}

	@Override
	public String execute() throws Exception {
		User user = userService.getUser(getLoginUserId());
		if (user == null) {
			// Failures are sent as HTTP status responses: 404 for a missing user, 403 for no edit
			// right, 400 with error JSON for bad URLs. Each returns "none".
			log.warn("自分のプロフィール(ユーザ情報)が無い、有り得ない状態 [user.id=" + getLoginUserId() + "]");

			AjaxHelper.responseNotFound();
			return "none";
		}

		if (!authorizationService.canEditProfile(user)) {
			log.info("権限のないユーザが個人設定の変更にアクセスしました [user.id=" + getLoginUserId() + "]");

			AjaxHelper.responseForbidden();
			return "none";
		}

		Map<String, String> map = check();
		if (!map.isEmpty()) {
			AjaxHelper.responseBadRequest(errorsToJson(map).build());
			return "none";
		}

		// Order matters here. First blanks are dropped, then duplicates: ["a", "", "a", "b"]
		// becomes ["a", "a", "b"], then ["a", "b"].
		profileUrl = ArrayUtil.removeNullOrEmpty(profileUrl);
		profileUrl = uniqueArray(profileUrl);
		profile.setUrllist(profileUrl);

		// The old profile is read before the update, so the session step below gets the before and
		// after state.
		UserProfile oldProfile = userService.getUserProfile(getCurrentSpace(), user.getUserId());
		userService.updateWithProfile(user, profile);
		
		UserProfileURLHelperAction helper = new UserProfileURLHelperAction();
		JSONArray urlJsonArray = new JSONArray();
		for (String url : profileUrl) {
			JSONObject urlJson = new JSONObject();
			urlJson.put("url", url);
			urlJson.put("css", helper.getCssClass(url));
			urlJsonArray.put(urlJson);
		}
		// The biography is rendered as wiki text within the current space so the page can show it
		// without reloading.
		String render = wikiService.render(profile.getBiography(), getCurrentSpace());

		Json response = JsonBuilder.json(JsonBuilder.property("user", user), JsonBuilder.property("urlCss", urlJsonArray), JsonBuilder.property("biographyRender", render));

		AjaxHelper.responseJson(response);

		// Runs after the response has been written.
		storeUpdatedUserToSession(this, user, user, oldProfile, profile, false);
		return "none";
	}

	/**
	 * 入力チェック
	 * 
	 * @return 型チェックエラーMap <br />
	 *         key:フィールド名<br />
	 *         value:エラーメッセージ<br />
	 */
	private Map<String, String> check() {
		Map<String, String> map = new HashMap<String, String>();

		// URLとして正しいか
		if (profileUrl != null && profileUrl.length > 0) {
			UrlValidator urlValidator = new UrlValidator(new String[] { "http", "https" });
			for (int i = 0; i < profileUrl.length; i++) {
				if (StringUtils.isNotEmpty(profileUrl[i]) && !urlValidator.isValid(profileUrl[i])) {
					map.put("profileUrl_" + i, getText("err.invalid.url"));
				}
			}
		}

		return map;
	}

	/**
	 * Keeps the first occurrence of each URL in its original order. A null array stays null.
	 */
	private String[] uniqueArray(String[] org) {
		if (org == null) {
			return null;
		}

		List<String> unique = new ArrayList<String>();

		for (String url : org) {
			if (unique.contains(url) == false) {
				unique.add(url);
			}
		}

		return unique.toArray(new String[0]);
	}

	/**
	 * Builds {"errors": [{"fieldName": key, "message": text}, ...]}. The order follows the
	 * HashMap's iteration, not the URL index.
	 */
	private Json errorsToJson(Map<String, String> map) {
		JsonArray errors = JsonBuilder.array(new Object[0]);
		for (String key : map.keySet()) {
			errors.add(JsonBuilder.json(JsonBuilder.property("fieldName", key), JsonBuilder.property("message", map.get(key))));
		}
		return JsonBuilder.json(JsonBuilder.property("errors", errors));
	}
}
