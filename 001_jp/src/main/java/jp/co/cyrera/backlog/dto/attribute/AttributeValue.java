/*
 * Holds one attribute value of an issue, built either from raw submitted strings (origin) or from
 * a stored IssueAttributeValue, and renders it as text, JSON, a debug string and index or sort
 * field names. Subclasses override getTextValue and accept; the changelog and emptiness defaults
 * follow from getTextValue.
 */
package jp.co.cyrera.backlog.dto.attribute;

import jp.co.cyrera.backlog.entity.IssueAttributeValue;
import jp.co.cyrera.backlog.util.ArrayUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 属性値の基底クラス
 * 
 */
public abstract class AttributeValue extends AttributeValidationSupport {

	private static final String JSON_FORMAT = "\"attributeId\": %d, \"value\" : \"%s\", \"error\": %b, \"origin\" : \"%s\"";

	private static final long serialVersionUID = -6883374575055612253L;

	/**
	 * Per instance and keyed by the runtime class, so each subclass logs under its own name.
	 */
	protected Log log = LogFactory.getLog(getClass());

	private Integer attributeTypeId;
	private String[] origin;

	AttributeValue(Integer attributeId, Integer attributeTypeId, Long attributeVersion, String[] origin) {
		this.attributeTypeId = attributeTypeId;
		this.origin = origin;
		setAttributeId(attributeId);
		setAttributeVersion(attributeVersion);
	}

	/**
	 * Reads only the first element, so the array must hold at least one.
	 */
	AttributeValue(IssueAttributeValue[] values) {
		this(values[0]);
	}

	/**
	 * Sets only the type and attribute id; origin and the version stay unset here.
	 */
	AttributeValue(IssueAttributeValue value) {
		attributeTypeId = value.getAttribute().getAttributeTypeId();
		setAttributeId(value.getAttributeId());
	}

	protected String getOriginFirstString() {
		return ArrayUtil.getFirstString(origin);
	}

	public abstract <T> void accept(AttributeValueVisitor<T> visitor, T data);

	/**
	 * 変更履歴用の文字列取得。 デフォルトは {@link #getTextValue()} と同一。
	 * @return
	 */
	public String getChangelogText() {
		return getTextValue();
	}

	public String getTextValue() {
		return null;
	}

	/**
	 * 値が空かどうか。デフォルト実装は #getTextValue の判定。
	 * @return
	 */
	public boolean isValueEmpty() {
		// Since the base getTextValue returns null, a subclass that does not override it always
		// counts as empty.
		return getTextValue() == null || getTextValue().length() == 0;
	}

	@Override
	protected String getJSONBody() {
		// A null first origin is written as an empty string, because %s would otherwise print the
		// word null inside the quotes.
		String origin = escape(getOriginFirstString());
		if (origin == null) {
			origin = "";
		}

		return String.format(JSON_FORMAT, getAttributeId(), escape(getTextValue()), isError(), origin);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("attributeId=").append(getAttributeId()).append(",");
		sb.append("textValue=").append(getTextValue()).append(",");
		sb.append("origin=").append(StringUtils.join(origin, ","));
		return sb.toString();
	}

	public String toIndexName() {
		// The attribute type is looked up by attributeTypeId, which both constructors set, and it
		// builds the name from the attribute id.
		return AttributeType.get(attributeTypeId).toIndexName(getAttributeId());
	}

	public String toSortName() {
		return AttributeType.get(attributeTypeId).toSortName(getAttributeId());
	}
}
