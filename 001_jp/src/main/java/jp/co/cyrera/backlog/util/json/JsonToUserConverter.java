/*
 * Flattens a user JSON object into a single string map. createMap merges three parts: fixed user
 * keys stored as they are, and the mail and userSetting sub-objects stored under the prefixes
 * mail. and userSetting. The prefixes keep keys from different parts from colliding. Each listed
 * key gets an entry, null where the JSON lacks it or holds null, and a missing or non-object
 * sub-object adds no entries for its part.
 */
package jp.co.cyrera.backlog.util.json;

import com.opensymphony.xwork.TextProvider;
import com.opensymphony.xwork.ValidationAware;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonToUserConverter {

	/**
	 * ユーザー情報、ユーザーメール設定、ユーザー設定をmapに変換する
	 */
	public <T extends ValidationAware & TextProvider> Map<String, String> createMap(JSONObject json)
			throws JSONException, ParseException {

		Map<String, String> map = new HashMap<String, String>();

		Map<String, String> userMap = createUserMap(json);
		if (userMap != null) {
			map.putAll(userMap);
		}

		Map<String, String> mailMap = createMailMap(json);
		if (mailMap != null) {
			map.putAll(mailMap);
		}

		Map<String, String> userSettingMap = createUserSettingMap(json);
		if(userSettingMap != null) {
			map.putAll(userSettingMap);
		}

		return map;
	}

	/**
	 * jsonでstringオブジェクトの内容をstringとして取得する
	 */
	private String toString(JSONObject json, String key) throws JSONException {
		// An absent key and a JSON null both give null, so callers can't tell them apart.
		if (json.has(key)) {
			if (json.isNull(key)) {
				return null;
			} else {
				return json.getString(key);
			}
		}
		return null;
	}

	/**
	 * ユーザー情報からmapを作成する
	 */
	private Map<String, String> createUserMap(JSONObject json) throws JSONException {
		Map<String, String> userMap = new HashMap<String, String>();

		String[] keys = {
				"id",
				"spaceId",
				"userId",
				"password",
				"name",
				"mailAddress",
				"roleType",
				"icon",
				"lang",
				"timezone",
				"lastLoginTime",
				"disabled",
				"createdUserId",
				"created",
				"updatedUserId",
				"updated"
		};

		// Listed keys are stored even when missing, so the map always holds all of them, some
		// possibly with null.
		for (String k : keys) {
			String value = toString(json, k);
			userMap.put(k, value);
		}

		return userMap;
	}

	/**
	 * ユーザーメール情報からmapを作成する
	 */
	private Map<String, String> createMailMap(JSONObject json) throws JSONException {
		String key = "mail";

		// A missing, null or non-object mail value skips the whole part instead of filling it with
		// nulls.
		if (!(json.has(key)) || json.isNull(key)) {
			return null;
		}

		if (!(json.get(key) instanceof JSONObject)) {
			return null;
		}

		JSONObject mailJson = (JSONObject)json.get(key);

		Map<String, String> mailMap = new HashMap<String, String>();
		String prefix = key + ".";

		String[] keys = {
				"mail",
				"issue",
				"comment",
				"allIssue",
				"assignedIssue",
				"createdIssue",
				"wiki",
				"notified",
				"summary",
				"subversion",
				"git",
				"myReport",
				"excludeMailTypeInSubject",
				"announcement",
				"forceUtf8",
				"createdUserId",
				"created",
				"updatedUserId",
				"updated"
		};

		for (String k : keys) {
			String value = toString(mailJson, k);
			// For example, issue is stored as mail.issue, and the nested mail key becomes
			// mail.mail.
			mailMap.put(prefix + k, value);
		}

		return mailMap;
	}

	/**
	 * ユーザー設定情報からmapを作成する
	 */
	private Map<String, String> createUserSettingMap(JSONObject json) throws JSONException {
		String key = "userSetting";
		if (!(json.has(key)) || json.isNull(key)) {
			return null;
		}

		if (!(json.get(key) instanceof JSONObject)) {
			return null;
		}

		JSONObject userSettingJson = (JSONObject)json.get(key);

		Map<String, String> userSettingMap = new HashMap<String, String>();
		String prefix = key + ".";

		String[] keys = {
				"disabledCollapseComment",
				"useShortcutKey",
				"showCreatedIssue",
				"usePrivateAddress",
				"privateAddressKey",
				"lastUpdatedNum",
				"lastUpdatedDisabledTypes",
				"createdUserId",
				"created",
				"updatedUserId",
				"updated"
		};

		for (String k : keys) {
			String value = toString(userSettingJson, k);
			userSettingMap.put(prefix + k, value);
		}

		return userSettingMap;
	}
}
