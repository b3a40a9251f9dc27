/*
 * Turns attribute values into display values once, keyed by issue id and attribute id, by running
 * a converter visitor over each value. Lookups then check an optional ViewFilter, and a rejected
 * or missing pair yields emptyString or an empty array instead of null.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.keyvalue.MultiKey;

public class AttributeViewSupport {

  /**
   * Keyed by MultiKey(issueId, attributeId) and unmodifiable once built.
   */
  final Map<MultiKey, ViewValue> valueMap;
  private ViewFilter viewFilter;

  private static final String DEFAULT_EMPTY_STRING = "";
  private String emptyString; // 値が無いならこれを返す

  public AttributeViewSupport(Map<Integer, List<AttributeValue>> values, ViewValueConverter converter) {
    Map<MultiKey, ViewValue> m = new HashMap<MultiKey, ViewValue>();
    for (Map.Entry<Integer, List<AttributeValue>> entry : values.entrySet()) {
      doConvert(entry.getKey(), entry.getValue(), converter, m);
    }
    this.valueMap = Collections.unmodifiableMap(m);
    setEmptyString(DEFAULT_EMPTY_STRING);
  }

  public AttributeViewSupport(Integer issueId, List<AttributeValue> values, ViewValueConverter converter) {
    Map<MultiKey, ViewValue> m = new HashMap<MultiKey, ViewValue>();
    doConvert(issueId, values, converter, m);
    this.valueMap = Collections.unmodifiableMap(m);
    setEmptyString(DEFAULT_EMPTY_STRING);
  }

  /**
   * The converter, acting as a visitor, stores its result in converted under the value's attribute
   * id; only accepted values are kept, and a later value with the same attribute id replaces the
   * earlier one.
   */
  private void doConvert(Integer issueId, List<AttributeValue> values, ViewValueConverter converter,
                         Map<MultiKey, ViewValue> m) {
    Map<Integer, ViewValue> converted = new HashMap<Integer, ViewValue>();
    for (AttributeValue val : values) {
      if (converter.isAcceptable(val)) {
        val.accept(converter, converted);
        MultiKey key = new MultiKey(issueId, val.getAttributeId());
        // If the converter stored nothing for this id, null is kept and lookups fall back to
        // emptyString.
        m.put(key, converted.get(val.getAttributeId()));
      }
    }
  }

  public void setEmptyString(String emptyString) {
    this.emptyString = emptyString;
  }

  public String val(Integer issueId, AttributeDef attr) {
    if (!isMatch(issueId, attr)) {
      return emptyString;
    }
    MultiKey key = new MultiKey(issueId, attr.getId());
    ViewValue value = valueMap.get(key);
    return value != null ? value.get() : emptyString;
  }

  /**
   * Same lookup as val, but returns the origin strings, with an empty array in place of
   * emptyString.
   */
  public String[] list(Integer issueId, AttributeDef attr) {
    if (!isMatch(issueId, attr)) {
      return new String[]{};
    }
    MultiKey key = new MultiKey(issueId, attr.getId());
    ViewValue value = valueMap.get(key);
    return value != null ? value.getOrigin() : new String[]{};
  }

  public boolean isText(AttributeDef attr) {
    return AttributeType.is(attr.getAttributeTypeId(), AttributeType.TEXT);
  }

  public boolean isList(AttributeDef attr) {
    return AttributeType.is(attr.getAttributeTypeId(), AttributeType.LIST);
  }

  public void setViewFilter(ViewFilter viewFilter) {
    this.viewFilter = viewFilter;
  }

  private boolean isMatch(Integer issueId, AttributeDef def) {
    // With no filter set, every issue and attribute pair is shown.
    return viewFilter != null ? viewFilter.matches(issueId, def.getId()) : true;
  }
}
