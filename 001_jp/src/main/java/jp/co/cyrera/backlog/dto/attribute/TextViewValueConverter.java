/*
 * Shows a list value's free-text entry as the localized "lbl.other" label followed by the text in
 * parentheses, for example the label then "(foo)".
 */
package jp.co.cyrera.backlog.dto.attribute;

import com.opensymphony.xwork.TextProvider;

import java.util.Map;

public class TextViewValueConverter extends ViewValueConverter {

	protected TextProvider provider;

	public TextViewValueConverter(Map<Integer, AttributeDef> attributeMap,
			TextProvider provider) {
		super(attributeMap);
		this.provider = provider;
	}

	@Override
	protected String processOtherText(String otherText) {
		StringBuilder buf = new StringBuilder();
		buf.append(provider.getText("lbl.other"));
		buf.append("(").append(otherText).append(")");
		return buf.toString();
	}

}
