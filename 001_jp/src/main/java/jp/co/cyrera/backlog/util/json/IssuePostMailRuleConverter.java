/*
 * Turns a JSON object describing a mail posting rule into an IssuePostMailRule, fills an
 * auto-setting DTO and a filtering DTO, and stores each DTO on the rule both as an object and as
 * XStream XML; getAutoSetting and getFiltering reverse that XML step. createIssuePostMailRule
 * reads top-level keys through small private readers. Composite fields go through toMap and
 * toValueArray, which normalize arrays, scalars and objects into one map holding "values",
 * "other_text" and "type". The only shared state is the attribute key prefix. XStream instances
 * are built afresh on each call, so reading stored XML relies on each create*XStream method
 * keeping the same aliases for writing and reading.
 */
package jp.co.cyrera.backlog.util.json;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.co.cyrera.backlog.dto.IssuePostMailRuleAutoSettingAttributeDto;
import jp.co.cyrera.backlog.dto.IssuePostMailRuleAutoSettingDto;
import jp.co.cyrera.backlog.dto.IssuePostMailRuleFilteringDto;
import jp.co.cyrera.backlog.entity.IssuePostMailRule;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IssuePostMailRuleのJSON変換処理クラス。
 *
 */
public final class IssuePostMailRuleConverter {
  /**
   * Top-level keys starting with this prefix are treated as custom attribute entries by
   * setAttributeValues and passed on with the full key, prefix included.
   */
  private static final String PREFIX_ATTRIBUTE_KEY = "attribute_";

  /**
   * JSONオブジェクトからIssuePostMailRuleを生成する。
   */
  public IssuePostMailRule createIssuePostMailRule(JSONObject json) throws JSONException, ParseException {
    // Each block depends only on its own key, with one exception: setAttributeValues must run
    // before toAutoSettingXml so the attributes reach the stored XML.
    IssuePostMailRule rule = new IssuePostMailRule();

    String key = null;
    String value = null;
    Integer projectId = null;
    key = "projectId";
    projectId = toInteger(json, key);
    rule.setProjectId(projectId);

    Integer id = null;
    key = "id";
    id = toInteger(json, key);
    rule.setId(id);

    Timestamp ts = null;
    key = "updated";
    value = toString(json, key);
    // A blank or absent "updated" leaves the timestamp unset. A non-blank value must follow the
    // JDBC escape format yyyy-[m]m-[d]d hh:mm:ss[.f...], or Timestamp.valueOf throws
    // IllegalArgumentException.
    if (StringUtils.isNotBlank(value)) {
      ts = Timestamp.valueOf(value);
      rule.setUpdated(ts);
    }

    key = "ruleName";
    value = toString(json, key);
    rule.setRuleName(value);

    key = "mailAddress";
    value = toString(json, key);
    rule.setMailAddress(value);

    Map<String, Object> map = null;
    IssuePostMailRuleAutoSettingDto autoSetting = new IssuePostMailRuleAutoSettingDto();
    key = "summary";
    map = toMap(json, key);
    if (map != null) {
      // Only the first element of "values" is used as the type. For example {"values":["2","3"]}
      // and {"values":"2"} both set "2", while an empty, all-empty or null values sets null. A
      // missing "values" key leaves the type untouched.
      if (map.containsKey("values")) {
        Object[] o = toValueArray(map.get("values"));
        String summaryType = null;
        if (o != null && o.length > 0) {
          summaryType = o[0].toString();
        }
        autoSetting.setSummaryType(summaryType);
      }
      // Custom text is written only when "other_text" is present, including when it is null; an
      // absent key leaves the DTO's existing value.
      if (map.containsKey("other_text")) {
        if (map.get("other_text") == null) {
          autoSetting.setSummaryCustom(null);
        } else {
          autoSetting.setSummaryCustom(map.get("other_text").toString());
        }
      }
    }

    key = "createdUser";
    map = toMap(json, key);
    if (map != null) {
      if (map.containsKey("values")) {
        // Here "values" is read as a single scalar user id, e.g. "values":"15" or 15 gives 15. An
        // empty string leaves the id unset, and non-numeric text makes Integer.valueOf throw
        // NumberFormatException.
        if (map.get("values") != null) {
          Object o = map.get("values");
          if (StringUtils.isNotEmpty(o.toString())) {
            autoSetting.setCreatedUserId(Integer.valueOf(o.toString()));
          }
        }
      }
      // Unlike other_text above, a missing "type" explicitly sets the user type to null.
      if (map.containsKey("type")) {
        Object o = map.get("type");
        autoSetting.setCreatedUserType(o == null ? null : o.toString());
      } else {
        autoSetting.setCreatedUserType(null);
      }
    }

    key = "issueType";
    // Plain ids for issue type, assignee and priority come through toInteger, so a blank string or
    // JSON null gives null.
    Integer issueTypeId = toInteger(json, key);
    autoSetting.setIssueTypeId(issueTypeId);

    Integer[] componentIds = null;
    key = "component";
    // List fields such as components, notified users and versions come through toIntegerArray,
    // which drops negative ids. It gives null when the key is absent, null or not an array.
    componentIds = toIntegerArray(json, key);
    autoSetting.setComponentIds(componentIds);

    key = "assigner";
    Integer assignerId = toInteger(json, key);
    autoSetting.setAssignerId(assignerId);

    key = "limitDate";
    // Uses the same first-value-plus-custom-text pattern as summary, here for the limit date;
    // startDate below follows it too.
    map = toMap(json, key);
    if (map != null) {
      if (map.containsKey("values")) {
        Object[] o = toValueArray(map.get("values"));
        String limitDateType = null;
        if (o != null && o.length > 0) {
          limitDateType = o[0].toString();
        }
        autoSetting.setLimitDateType(limitDateType);
      }
      if (map.containsKey("other_text")) {
        if (map.get("other_text") == null) {
          autoSetting.setLimitDateCustom(null);
        } else {
          autoSetting.setLimitDateCustom(map.get("other_text").toString());
        }
      }
    }

    Integer[] notifiedUserIds = null;
    key = "notifiedUsers";
    notifiedUserIds = toIntegerArray(json, key);
    autoSetting.setNotifiedUserIds(notifiedUserIds);

    key = "priority";
    Integer priority = toInteger(json, key);
    autoSetting.setPriority(priority);

    Integer[] affectedVersionIds = null;
    key = "version";
    affectedVersionIds = toIntegerArray(json, key);
    autoSetting.setAffectedVersionIds(affectedVersionIds);

    Integer[] fixedVersionIds = null;
    key = "milestone";
    fixedVersionIds = toIntegerArray(json, key);
    autoSetting.setFixedVersionIds(fixedVersionIds);

    key = "estimatedHours";
    // Hours stay as raw strings; no numeric parsing happens here.
    value = toString(json, key);
    autoSetting.setEstimatedHours(value);

    key = "actualHours";
    value = toString(json, key);
    autoSetting.setActualHours(value);

    key = "startDate";
    map = toMap(json, key);
    if (map != null) {
      if (map.containsKey("values")) {
        Object[] o = toValueArray(map.get("values"));
        String startDateType = null;
        if (o != null && o.length > 0) {
          startDateType = o[0].toString();
        }
        autoSetting.setStartDateType(startDateType);
      }
      if (map.containsKey("other_text")) {
        if (map.get("other_text") == null) {
          autoSetting.setStartDateCustom(null);
        } else {
          autoSetting.setStartDateCustom(map.get("other_text").toString());
        }
      }
    }

    // Attributes are added before serializing so that the XML captures them. Moving this call
    // after toAutoSettingXml would leave them out of autoSettingXml.
    setAttributeValues(json, autoSetting);
    rule.setAutoSetting(autoSetting);
    String autoSettingXml = toAutoSettingXml(autoSetting);
    rule.setAutoSettingXml(autoSettingXml);

    IssuePostMailRuleFilteringDto filtering = new IssuePostMailRuleFilteringDto();
    key = "exceptReply";
    map = toMap(json, key);
    // exceptReply defaults to false and is true only when the first value's text is exactly "1".
    // For example ["1"] or [1] give true, while ["0"], ["true"] or a missing key give false.
    Boolean exceptReply = false;
    if (map != null) {
      if (map.containsKey("values")) {
        Object[] o = toValueArray(map.get("values"));
        if (o != null && o.length > 0) {
          exceptReply = o[0].toString().equals("1") ? true : false;
        }
      }
    }
    filtering.setExceptReply(exceptReply);

    String[] exceptWords = null;
    key = "exceptWords";
    // Empty words are dropped. An absent, null or non-array exceptWords leaves the array null.
    exceptWords = toStringArray(json, key);
    filtering.setExceptWords(exceptWords);

    rule.setFiltering(filtering);
    String filteringXml = toFilteringXml(filtering);
    rule.setFilteringXml(filteringXml);

    return rule;
  }

  /**
   * 自動設定XMLから項目対応表を取得する。
   *
   * @param autoSettingXml 自動設定XML
   * @return 項目対応表
   */
  public IssuePostMailRuleAutoSettingDto getAutoSetting(String autoSettingXml) {
    // Blank or null input returns null, so callers must handle null. Other input is parsed with
    // the same aliases used by toAutoSettingXml, so XML it produced maps back to the DTO.
    if (StringUtils.isBlank(autoSettingXml)) {
      return null;
    }
    return (IssuePostMailRuleAutoSettingDto)createAutoSettingXStream().fromXML(autoSettingXml);
  }

  /**
   * フィルタリング情報XMLからフィルタリング条件を取得する。
   *
   * @param filteringXml フィルタリング情報XML
   * @return フィルタリング条件
   */
  public IssuePostMailRuleFilteringDto getFiltering(String filteringXml) {
    // Blank or null input returns null. Other input is read with the filtering aliases used by
    // toFilteringXml.
    if (StringUtils.isBlank(filteringXml)) {
      return null;
    }
    return (IssuePostMailRuleFilteringDto)createFilteringXStream().fromXML(filteringXml);
  }

  /**
   * マップの"values"の値を配列として取得する。単一の値は要素1つの配列、nullはnullとなる。
   *
   * @param values "values"の値
   * @return 値の配列
   */
  private Object[] toValueArray(Object values) {
    // An Object[] produced by toMap passes through unchanged. Null or JSONObject.NULL gives null,
    // and any other scalar is wrapped, e.g. "2" becomes ["2"].
    if (values instanceof Object[]) {
      return (Object[])values;
    }
    if (values == null || JSONObject.NULL.equals(values)) {
      return null;
    }
    return new Object[]{values};
  }

  /**
   * JSONオブジェクトから文字列を取得する。
   *
   * @param json JSONオブジェクト
   * @param key キー
   * @return 文字列
   */
  private String toString(JSONObject json, String key) throws JSONException {
    // Absent and JSON-null keys both give null, so callers cannot tell them apart.
    if (json.has(key)) {
      if (json.isNull(key)) {
        return null;
      }
      return json.getString(key);
    }
    return null;
  }

  /**
   * JSONオブジェクトからInteger配列を取得する。
   *
   * @param json JSONオブジェクト
   * @param key キー
   * @return Integer配列
   */
  private Integer[] toIntegerArray(JSONObject json, String key) throws JSONException {
    // Returns null when the key is absent, null or holds a non-array value. An empty array gives
    // an empty Integer array, not null.
    Integer[] result = null;
    if (json.has(key) && !json.isNull(key)) {
      Object values = json.get(key);
      if (values instanceof JSONArray) {
        result = jsonArrayToIntegerArray((JSONArray) values);
      }
    }
    return result;
  }

  /**
   * JSONオブジェクトからIntegerを取得する。
   *
   * @param json JSONオブジェクト
   * @param key キー
   * @return Integer
   */
  private Integer toInteger(JSONObject json, String key) throws JSONException {
    // A value whose text is blank, such as "" or " ", returns null before getInt is reached; a
    // value such as "12" or 12 gives 12.
    if (json.has(key)) {
      if (json.isNull(key)) {
        return null;
      }
      if (StringUtils.isNotBlank(json.get(key).toString())) {
        return json.getInt(key);
      }
    }
    return null;
  }

  /**
   * JSONオブジェクトからString配列を取得する。
   *
   * @param json JSONオブジェクト
   * @param key キー
   * @return String配列
   */
  private String[] toStringArray(JSONObject json, String key) throws JSONException {
    String[] result = null;
    if (json.has(key) && !json.isNull(key)) {
      Object values = json.get(key);
      if (values instanceof JSONArray) {
        result = jsonArrayToStringArray((JSONArray) values);
      }
    }
    return result;
  }

  /**
   * JSONオブジェクトからマップを取得する。
   *
   * <p>
   * JSONオブジェクト{ "values" : [ "value1", "value2" ] "other_text" : "text" }をマップに変換し、
   * 以下の一時的な構造体に詰め込む。
   *
   * <p><code>
   * Map<String, Object> map = {
   *   "values" -> [ "value1", "value2" ],
   *   "other_text" -> "text"
   * };
   * </code></p>
   *
   * @param json JSONオブジェクト
   * @param key キー
   * @return マップ
   */
  private Map<String, Object> toMap(JSONObject json, String key) throws JSONException {
    // Calls toMap(Object) only for present, non-null values, so a null result means the key was
    // missing or JSON null.
    if (json.has(key) && !json.isNull(key)) {
      return toMap(json.get(key));
    }
    return null;
  }

  /**
   * JSON形式のオブジェクトからマップを取得する。
   *
   * <p>
   * JSONオブジェクト{ "values" : "value1", "other_text" : "text" }をマップに変換し、
   * 以下の一時的な構造体に詰め込む。
   *
   * <p><code>
   * Map<String, Object> map = {
   *   "values" -> "value1",
   *   "other_text" -> "text"
   * };
   * </code></p>
   *
   * <p>
   * JSON配列{ "value1", "value2" }をマップに変換し、
   * 以下の一時的な構造体に詰め込む。
   *
   * <p><code>
   * Map<String, Object> map = {
   *   "values" -> [ "value1", "value2" ]
   * };
   * </code></p>
   *
   * @param o JSON形式のオブジェクト
   * @return マップ
   */
  private Map<String, Object> toMap(Object o) throws JSONException {
    // Normalizes three input shapes into one map. An object adds "values", "other_text" and "type"
    // only when present; an array becomes "values" as an Object[]; any other value becomes
    // "values" unchanged. Keys missing from the input are missing from the map, which is why
    // callers test containsKey.
    Map<String, Object> map = new HashMap<>();
    if (o instanceof JSONObject) {
      JSONObject json = (JSONObject)o;
      if (json.has("values")) {
        Object values = json.get("values");
        // Array values become an Object[] with empty entries removed. Scalar values, including
        // JSONObject.NULL, are stored unchanged and later normalized by toValueArray.
        if (values instanceof JSONArray) {
          Object[] objectArray = jsonArrayToObjectArray((JSONArray)values);
          map.put("values", objectArray);
        } else {
          map.put("values", values);
        }
      }
      if (json.has("other_text")) {
        // JSON null is stored as a real null, so callers see a present key with a null value,
        // which differs from an absent key.
        if (json.isNull("other_text")) {
          map.put("other_text", null);
        } else {
          String otherText = json.getString("other_text");
          map.put("other_text", otherText);
        }
      }
      if (json.has("type")) {
        if (json.isNull("type")) {
          map.put("type", null);
        } else {
          String type = json.getString("type");
          map.put("type", type);
        }
      }
    } else if (o instanceof JSONArray) {
        Object[] objectArray = jsonArrayToObjectArray((JSONArray)o);
        map.put("values", objectArray);
    } else {
      map.put("values", o);
    }
    return map;
  }

  /**
   * JSONオブジェクトから属性値を取得し、autoSettingに追加する。
   *
   * @param json JSONオブジェクト
   * @param autoSetting 追加対象のautoSetting
   */
  private void setAttributeValues(JSONObject json, IssuePostMailRuleAutoSettingDto autoSetting) throws JSONException {
    // Every top-level key carrying the attribute prefix is handed on. The order in which
    // attributes are added follows the JSONObject's key iteration.
    Iterator<String> keys  = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (key.startsWith(PREFIX_ATTRIBUTE_KEY)) {
        Object attribute = json.get(key);
        Map<String, Object> map = toMap(attribute);
        // value may be an Object[] for array input or a raw scalar, as toMap leaves it. toMap
        // stores other_text only as a String or null, so the cast below holds; array or scalar
        // attributes have no other_text and give null.
        Object value = map.containsKey("values") ? map.get("values") : null;
        String otherText = map.containsKey("other_text") ? (String)map.get("other_text") : null;
        autoSetting.addAttributeValue(key, value, otherText);
      }
    }
  }

  /**
   * 自動設定情報をXMLに変換する。
   *
   * @param dto 自動設定情報
   * @return 自動設定XML
   */
  private String toAutoSettingXml(IssuePostMailRuleAutoSettingDto dto) {
    XStream stream = createAutoSettingXStream();
    return stream.toXML(dto);
  }

  /**
   * {@link XStream}を生成する。
   *
   * <p>
   * 自動設定情報に特化して各種設定を行い、{@link XStream}を生成する。
   * </p>
   *
   * @return {@link XStream}
   */
  private XStream createAutoSettingXStream() {
    // A new XStream is built on every call. The aliases name the XML root element autoSetting and
    // attribute elements attribute, and reading must use this same setup for those names to
    // resolve.
    XStream stream = new XStream(new DomDriver());
    // 明示的にデシリアライズしてよい型を指定する（ワイルドカードで指定）
    stream.allowTypesByWildcard(new String[]{"jp.co.cyrera.backlog.**"});
    stream.alias("autoSetting", IssuePostMailRuleAutoSettingDto.class);
    stream.alias("attribute", IssuePostMailRuleAutoSettingAttributeDto.class);
    // Dates are converted in the JVM default time zone, so XML written and read under different
    // default zones can yield different instants.
    stream.registerConverter(new DateConverter(TimeZone.getDefault()));
    return stream;
  }

  /**
   * フィルタリング情報をXMLに変換する。
   *
   * @param dto フィルタリング情報
   * @return フィルタリングXML
   */
  private String toFilteringXml(IssuePostMailRuleFilteringDto dto) {
    XStream stream = createFilteringXStream();
    return stream.toXML(dto);
  }

  /**
   * {@link XStream}を生成する。
   *
   * <p>
   * フィルタリング情報に特化して各種設定を行い、{@link XStream}を生成する。
   * </p>
   *
   * @return {@link XStream}
   */
  private XStream createFilteringXStream() {
    // Uses the same setup as the auto-setting XStream, but with only the filtering root alias.
    XStream stream = new XStream(new DomDriver());
    // 明示的にデシリアライズしてよい型を指定する（ワイルドカードで指定）
    stream.allowTypesByWildcard(new String[]{"jp.co.cyrera.backlog.**"});
    stream.alias("filtering", IssuePostMailRuleFilteringDto.class);
    stream.registerConverter(new DateConverter(TimeZone.getDefault()));
    return stream;
  }

  /**
   * JSON配列からオブジェクト配列を生成する。空の要素は除外する。
   *
   * @param jsonArray JSON配列
   * @return オブジェクト配列
   */
  private Object[] jsonArrayToObjectArray(JSONArray jsonArray) throws JSONException {
    // Elements whose text is empty are skipped, e.g. ["a","","b"] gives ["a","b"]. A JSON null
    // element is kept, since JSONObject.NULL prints as "null".
    List<Object> objectList = new ArrayList<>();
    for (int i = 0, len = jsonArray.length(); i < len; i++) {
      Object o = jsonArray.get(i);
      if (o != null && StringUtils.isNotEmpty(o.toString())) {
        objectList.add(o);
      }
    }
    return objectList.toArray(new Object[objectList.size()]);
  }

  /**
   * JSON配列から整数配列を生成する。負の値は除外する。
   *
   * @param jsonArray JSON配列
   * @return 整数配列
   * @throws JSONException 例外
   */
  private Integer[] jsonArrayToIntegerArray(JSONArray jsonArray) throws JSONException {
    // Negative ids are dropped, e.g. [3,-1,7] gives [3,7]. Every element must be readable as an
    // int, or getInt throws JSONException.
    List<Integer> integerList = new ArrayList<>(jsonArray.length());
    for (int i = 0, len = jsonArray.length(); i < len; i++) {
      int id = jsonArray.getInt(i);
      if (id >= 0) {
        integerList.add(id);
      }
    }
    return integerList.toArray(new Integer[integerList.size()]);
  }

  /**
   * JSON配列から文字列配列を生成する。空の要素は除外する。
   *
   * @param jsonArray JSON配列
   * @return 文字列配列
   * @throws JSONException 例外
   */
  private String[] jsonArrayToStringArray(JSONArray jsonArray) throws JSONException {
    // Empty strings are skipped, e.g. ["spam","","ad"] gives ["spam","ad"].
    List<String> stringList = new ArrayList<>(jsonArray.length());
    for (int i = 0, len = jsonArray.length(); i < len; i++) {
      String str = jsonArray.getString(i);
      if (StringUtils.isNotEmpty(str)) {
        stringList.add(str);
      }
    }
    return stringList.toArray(new String[stringList.size()]);
  }
}
