/*
 * Converts mail-posting error lists to and from a JSON string shaped as {"errors":[...]}, and
 * copies log entity properties. The createJson overloads build IssuePostMailLogError objects and
 * serialize them with the JsonBuilder helpers. createErrors parses such a string back, calling the
 * three private getErrorProperty readers once per error entry. Every method is static and no state
 * is shared, so calls need no particular order.
 */
package jp.co.cyrera.backlog.util.json;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.cyrera.backlog.dto.issuepostmail.IssuePostMailLogError;
import jp.co.cyrera.backlog.entity.IssuePostMailLog;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * issuePostMailLogのJSON変換処理クラス。
 *
 */
public final class IssuePostMailLogConverter {
  /**
   * 不可視コンストラクタ。
   */
  private IssuePostMailLogConverter() {
  }

  /**
   * JSON形式のエラー文字列${errorStr}からエラー一覧を作成する。
   *
   * @param errorStr JSON形式のエラー文字列
   * @return List<IssuePostMailLogError> エラー一覧
   */
  public static List<IssuePostMailLogError> createErrors(String errorStr) throws JSONException, ParseException {
    JSONObject json;
    JSONArray jsonErrors;
    List<IssuePostMailLogError> errors = new ArrayList<>();

    // A null or empty string skips parsing and returns an empty list rather than null. A non-empty
    // string that is not a JSON object makes the JSONObject constructor throw JSONException.
    if(StringUtils.isNotEmpty(errorStr)){
      json = new JSONObject(errorStr);
      // A missing or JSON-null "errors" entry also leaves the list empty.
      if (json.has("errors") && !json.isNull("errors")) {
        jsonErrors = json.getJSONArray("errors");
        // Each array element must itself be a JSON object. Each one becomes one error whose key,
        // args and varArgs may independently be null when absent.
        for (int i = 0, len = jsonErrors.length(); i < len; i++) {
          JSONObject jsonError = jsonErrors.getJSONObject(i);
          String key = getErrorPropertyKey(jsonError);
          List<Object> args = getErrorPropertyArgs(jsonError);
          Map<String, String> varArgs = getErrorPropertyVarArgs(jsonError);
          IssuePostMailLogError error = new IssuePostMailLogError();
          error.setKey(key);
          error.setArgs(args);
          error.setVarArgs(varArgs);
          errors.add(error);
        }
      }
    }
    return errors;
  }

  /**
   * メール送信エラーから詳細エラーのJSON形式文字列を作成する。
   * <p>作成されたJSONの書式は以下の通り。</p>
   * <pre>
   * {"errors":
   *   [
   *     {
   *       "key": 国際化対応のキー,
   *       "args": 引数値の配列,
   *       "var_args": 引数名と引数値をセットで保持した配列
   *     }, ...
   *   ]
   * }
   * </pre>
   *
   * @param key キー
   * @return エラーJSON
   */
  public static String createJson(final String key) {
    // Passing null args gives an entry with no "args" property, because createJson(List) skips
    // null args.
    return createJson(key, null);
  }

  /**
   * メール送信エラーから詳細エラーのJSON形式文字列を作成する。
   * <p>作成されたJSONの書式は以下の通り。</p>
   * <pre>
   * {"errors":
   *   [
   *     {
   *       "key": 国際化対応のキー,
   *       "args": 引数値の配列,
   *       "var_args": 引数名と引数値をセットで保持した配列
   *     }, ...
   *   ]
   * }
   * </pre>
   *
   * @param key キー
   * @param args 引数
   * @return エラーJSON
   */
  public static String createJson(final String key, final List<Object> args) {
    // Wraps the key in a one-element list, so the output holds exactly one error, and no varArgs
    // are set here.
    List<IssuePostMailLogError> errors = new ArrayList<>();
    IssuePostMailLogError error = new IssuePostMailLogError();
    error.setKey(key);
    error.setArgs(args);
    errors.add(error);

    return createJson(errors);
  }

  /**
   * メール送信エラーから詳細エラーのJSON形式文字列を作成する。
   * <p>作成されたJSONの書式は以下の通り。</p>
   * <pre>
   * {"errors":
   *   [
   *     {
   *       "key": 国際化対応のキー,
   *       "args": 引数値の配列,
   *       "var_args": 引数名と引数値をセットで保持した配列
   *     }, ...
   *   ]
   * }
   * </pre>
   *
   * @param errors 変換されるエラー
   * @return エラーJSON
   */
  public static String createJson(List<IssuePostMailLogError> errors) {
    ArrayList<JsonBuilder> jsonList = new ArrayList<>(errors.size());
    for (IssuePostMailLogError error : errors) {
      // Every error gets a "key" property, even when its key is null; "args" and "var_args" are
      // added only for non-null values.
      Json json = json(property("key", error.getKey()));
      if (error.getArgs() != null){
        List<Object> args = error.getArgs();
    	  json.add(property("args", array(args)));
      }

      if (error.getVarArgs() != null) {
        Map<String, String> varArgs = error.getVarArgs();
        // The map is flattened into an array of {name, value} objects because
        // getErrorPropertyVarArgs reads var_args in that shape. For example {"field":"summary"}
        // becomes [{"name":"field","value":"summary"}], and entry order follows the map's own
        // iteration order.
        ArrayList<JsonBuilder> jsonVarArgList = new ArrayList<>(varArgs.size());
        Iterator<Entry<String, String>> itr = varArgs.entrySet().iterator();
        while (itr.hasNext()) {
          Entry<String, String> entry = itr.next();
          String name = entry.getKey();
          String value = entry.getValue();
          jsonVarArgList.add(json(
              property("name", name),
              property("value", value)));
        }
        json.add(property("var_args", array(jsonVarArgList)));
      }
      jsonList.add(json);
    }
    JsonArray<JsonBuilder> jsonArray = array(jsonList);
    Json errorJson = json(property("errors", jsonArray));
    return errorJson.toString();
  }

  /**
   * Logをコピーする
   *
   * @param dst コピー先のLog
   * @param src コピー元のLog
   */
  public static void copyLog(IssuePostMailLog dst, IssuePostMailLog src) {
    // Copies ten properties one at a time from src to dst; properties of dst not listed here are
    // not touched. A null src or dst throws NullPointerException.
    dst.setId(src.getId());
    dst.setErrors(src.getErrors());
    dst.setProjectId(src.getProjectId());
    dst.setIssueId(src.getIssueId());
    dst.setIssuePostMailRule(src.getIssuePostMailRule());
    dst.setIssuePostMailRuleId(src.getIssuePostMailRuleId());
    dst.setMailAddress(src.getMailAddress());
    dst.setSubject(src.getSubject());
    dst.setBody(src.getBody());
    dst.setCreated(src.getCreated());
  }

  /**
   * JSON形式のエラーからキーを取得します。
   *
   * @param json JSON形式のエラー
   * @return 国際化対応キー
   */
  private static String getErrorPropertyKey(JSONObject json) throws JSONException {
    // Returns null when "key" is absent or JSON null, so a parsed error can carry a null key.
    if (json.has("key") && !json.isNull("key")) {
      return json.getString("key");
    }
    return null;
  }

  /**
   * JSON形式のエラーから引数値を取得します。
   *
   * @param json JSON形式
   * @return 引数値
   */
  private static List<Object> getErrorPropertyArgs(JSONObject json) throws JSONException {
    // Only an array value is converted. A scalar "args", such as a single string, returns null, as
    // does an absent or null entry. Elements are kept as the raw objects org.json returns, e.g.
    // ["a",3] gives a list holding a String and a number.
    if (json.has("args") && !json.isNull("args")) {
      Object values = json.get("args");
      if (values instanceof JSONArray) {
        JSONArray jsonArray = (JSONArray) values;
        List<Object> objectArray = new ArrayList<>();
        for (int i = 0, len = jsonArray.length(); i < len; i++) {
          objectArray.add(jsonArray.get(i));
        }
        return objectArray;
      }
    }
    return null;
  }

  /**
   * JSON形式のエラーから引数名と引数値をセットで取得します。
   *
   * @param json JSON形式
   * @return 引数名と引数値のマップ
   */
  private static Map<String, String> getErrorPropertyVarArgs(JSONObject json) throws JSONException {
    if (json.has("var_args") && !json.isNull("var_args")) {
      JSONArray jsonArray = (JSONArray) json.get("var_args");
      // An empty array returns null rather than an empty map, so a later createJson omits var_args
      // for that error.
      if (0 < jsonArray.length()) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0, len = jsonArray.length(); i < len; i++) {
          JSONObject varArg = jsonArray.getJSONObject(i);
          String name = null;
          String value = null;
          if (varArg.has("name") && !varArg.isNull("name")) {
            name = varArg.getString("name");
          }
          if (varArg.has("value") && !varArg.isNull("value")) {
            value = varArg.getString("value");
          }
          // Pairs whose name or value is missing, null or empty are dropped, and the map can end
          // up empty if every pair is dropped. A repeated name keeps the later value, e.g.
          // [{"name":"a","value":"1"},{"name":"a","value":"2"}] gives a=2.
          if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(value)) {
            map.put(name, value);
          }
        }
        return map;
      }
    }
    return null;
  }
}
