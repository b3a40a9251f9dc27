/*
 * Holds one issue's free-text attribute value, taken from the first submitted string or from a
 * stored IssueAttributeValue. Both constructors go through setText, so every stored text has
 * passed through StringUtil.removeControl. The context and text values both return that stripped
 * string, and accept routes visitors to their text overload.
 */
package jp.co.cyrera.backlog.dto.attribute;

import jp.co.cyrera.backlog.entity.IssueAttributeValue;
import jp.co.cyrera.backlog.util.StringUtil;

public class TextAttributeValue extends AttributeValue {

	private static final long serialVersionUID = 753989430334443662L;

	private String text;

	TextAttributeValue(Integer attributeId, Integer attributeTypeId,
			Long attributeVersion, String[] origin) {
		super(attributeId, attributeTypeId, attributeVersion, origin);
		setText(getOriginFirstString());
	}

	TextAttributeValue(IssueAttributeValue value) {
		super(value);
		setText(value.getText());
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = StringUtil.removeControl(text);
	}

	@Override
	public <T> void accept(AttributeValueVisitor<T> visitor, T data) {
		visitor.visit(this, data);
	}

	@Override
	public Object getContextValue() {
		return getText();
	}

	@Override
	public String getTextValue() {
		return getText();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(",");
		sb.append("text=").append(text);
		return sb.toString();
	}

}
