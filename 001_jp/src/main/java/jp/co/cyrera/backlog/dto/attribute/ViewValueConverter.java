/*
 * Visitor that turns attribute values into display strings, putting one ViewValue per attribute id
 * into the caller's map. Numeric values use their changelog text, with the definition's unit
 * appended when enabled. List values resolve selected ids to item labels and join them. Every
 * other type falls back to visitCommon. Subclasses adjust list output through getListJoinString
 * and processOtherText.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ViewValueConverter extends
		AttributeValueVisitorSupport<Map<Integer, ViewValue>> {

	private Map<Integer, AttributeDef> attributeMap;

	private boolean showNumericUnit = false;

	public ViewValueConverter(Map<Integer, AttributeDef> attributeMap) {
		this(attributeMap, false);
	}

	public ViewValueConverter(Map<Integer, AttributeDef> attributeMap,
			boolean showNumericUnit) {
		this.attributeMap = attributeMap;
		this.showNumericUnit = showNumericUnit;
	}

	protected void setShowNumericUnit(boolean showNumericUnit) {
		this.showNumericUnit = showNumericUnit;
	}

	/**
	 * Reports whether a definition exists for the value's id. The list visit and the unit branch
	 * of the numeric visit read that definition.
	 */
	public boolean isAcceptable(AttributeValue value) {
		return attributeMap.containsKey(value.getAttributeId());
	}

	@SuppressWarnings("unchecked")
	protected <T extends AttributeDef> T getAttributeDef(Integer attributeId) {
		return (T) attributeMap.get(attributeId);
	}

	@Override
	public void visit(NumericAttributeValue value,
			Map<Integer, ViewValue> data) {
		Integer attributeId = value.getAttributeId();
		String text = value.getChangelogText();
		if (showNumericUnit) {
			NumericAttributeDef def = getAttributeDef(attributeId);
			String unit = def.getUnit();
			// With text "3" and unit "kg" this gives "3 kg". An empty text or unit leaves the text
			// unchanged.
			if (StringUtils.isNotEmpty(unit) && StringUtils.isNotEmpty(text)) {
				text = text + " " + unit;
			}
		}
		data.put(attributeId, new ViewValue(text));
	}

	@Override
	public void visit(ListAttributeValue value,
			Map<Integer, ViewValue> data) {
		List<Integer> identities = value.getIdentities();
		Integer attributeId = value.getAttributeId();
		ListAttributeDef def = getAttributeDef(attributeId);
		Map<Integer, ListItem> itemMap = def.getItemMap();
		List<String> names = new ArrayList<String>();
		for (Integer id : identities) {
			ListItem item = itemMap.get(id);
			// Ids with no matching item are skipped rather than shown.
			if (item == null) {
				continue;
			} else {
				names.add(item.getLabel());
			}
		}
		if (value.hasOtherText()) {
			names.add(processOtherText(value.getOtherText()));
		}
		// Labels ["A", "B"] join to "A ,B", and the individual labels are kept as the origin
		// array.
		data.put(attributeId, new ViewValue(StringUtils
				.join(names, getListJoinString()), names
				.toArray(new String[names.size()])));
	}

	protected String getListJoinString() {
		return " ,";
	}

	protected String processOtherText(String otherText) {
		return otherText;
	}

	@Override
	protected void visitCommon(AttributeValue value,
			Map<Integer, ViewValue> data) {
		data.put(value.getAttributeId(), new ViewValue(value.getChangelogText()));
	}

}
