/*
 * Defines a text attribute whose single property, uiType, picks a one-line input (1) or a textarea
 * (2). The constructor validates and parses the property JSON, defaults uiType to 1 when the key
 * is absent, then checks it against the bounds 1 and 2. That one value drives isSentence, the
 * field type id and the serialized property.
 */
package jp.co.cyrera.backlog.dto.attribute;

import jp.co.cyrera.backlog.entity.Attribute;

import org.json.JSONException;
import org.json.JSONObject;

public class TextAttributeDef extends AttributeDef {

	private static final long serialVersionUID = -3407984241142898146L;

	private static final String JSON_FORMAT = "\"uiType\" : %d";

	private static final int UI_TYPE_INPUT = 1;

	private static final int UI_TYPE_TEXTAREA = 2;

	private int uiType;

	TextAttributeDef(Attribute attr) throws JSONException {
		super(attr);
		validateJson(attr);
		JSONObject jsonObject = new JSONObject(attr.getPropertyJson());
		uiType = jsonObject.optInt("uiType", UI_TYPE_INPUT);
		checkUiType();
	}

	public boolean isSentence() {
		return uiType == UI_TYPE_TEXTAREA;
	}

	private void checkUiType() {
		validateIntValue(uiType, "err.attribute.text.uitype", UI_TYPE_INPUT,
				UI_TYPE_TEXTAREA);
	}

	@Override
	public Integer getAttributeFieldTypeId() {
		if (uiType == UI_TYPE_INPUT)
			return 1;
		else
			return 2;
	}

	@Override
	protected String getJSONBody() {
		return appendJSON(toPropertyJson());
	}

	@Override
	protected String toPropertyJson() {
		// Produces a bare fragment without braces, for example "uiType" : 2, which getJSONBody
		// hands to appendJSON.
		return String.format(JSON_FORMAT, uiType);
	}

}
