/*
 * Holds one issue's numeric attribute value as a nullable Double, built either from submitted
 * strings or from a stored IssueAttributeValue. Both display methods format the number through the
 * shared NumericAttributeDef format and give an empty string when no number is set, and accept
 * routes visitors to their numeric overload.
 */
package jp.co.cyrera.backlog.dto.attribute;

import jp.co.cyrera.backlog.entity.IssueAttributeValue;

import org.apache.commons.lang.StringUtils;

public class NumericAttributeValue extends AttributeValue {

	private static final long serialVersionUID = -8500654563701965011L;

	private Double number;

	NumericAttributeValue(Integer attributeId, Integer attributeTypeId, Long attributeVersion, String[] origin) {
		super(attributeId, attributeTypeId, attributeVersion, origin);
		String val = getOriginFirstString();
		// Empty or null input leaves number null without flagging an error. For example "12.5"
		// becomes 12.5, while "abc" logs at debug level, sets the conversion error flag and keeps
		// number null.
		if (StringUtils.isNotEmpty(val)) {
			try {
				setNumber(Double.parseDouble(val));
			} catch (NumberFormatException e) {
				if (log.isDebugEnabled()) {
					log.debug("値のフォーマットが不正なため、設定をスキップします。" + val);
				}
				setConversionError(true);
			}
		}
	}

	NumericAttributeValue(IssueAttributeValue value) {
		super(value);
		setNumber(value.getNumber());
	}

	public Double getNumber() {
		return number;
	}

	public void setNumber(Double number) {
		this.number = number;
	}

	@Override
	public <T> void accept(AttributeValueVisitor<T> visitor, T data) {
		visitor.visit(this, data);
	}

	@Override
	public Object getContextValue() {
		return getNumber();
	}

	@Override
	public String getTextValue() {
		return number == null ? "" : NumericAttributeDef.getFormat().format(
				number);
	}

	@Override
	public String getChangelogText() {
		return number == null ? "" : NumericAttributeDef.getFormat().format(
				number);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(",");
		sb.append("number=").append(number);
		return sb.toString();
	}

}
