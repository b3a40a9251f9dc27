/*
 * Maps custom field definitions to the UI type codes 1 to 8 sent over XML-RPC, each code tied to
 * the stored AttributeType it belongs to. Text and list definitions split into several UI types by
 * flags on their definition subclasses, while numeric and date map one to one, and get turns a
 * code back into its constant.
 */
package jp.co.cyrera.backlog.service.xmlrpc;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeType;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeDef;
import jp.co.cyrera.backlog.entity.Attribute;

public enum CustomFieldUIType {

	TEXT(1, AttributeType.TEXT),
	TEXTAREA(2, AttributeType.TEXT),
	NUMERIC(3, AttributeType.NUMERIC),
	DATE(4, AttributeType.DATE),
	SINGLE_LIST(5, AttributeType.LIST),
	MULTIPLE_LIST(6, AttributeType.LIST),
	RADIO(7, AttributeType.LIST),
	CHECKBOX(8, AttributeType.LIST)
	;

	private Integer id;

	private AttributeType attributeType;

	CustomFieldUIType(int id, AttributeType attributeType) {
		this.id = id;
		this.attributeType = attributeType;
	}

	public Integer getId() {
		return id;
	}

	public AttributeType getAttributeType() {
		return attributeType;
	}

	/**
	 * True only for CHECKBOX and RADIO, the same two types that XmlRpcAttributeDefResult gives an
	 * allow_input key.
	 */
	public boolean canOtherText() {
		return this == CHECKBOX || this == RADIO;
	}

	public boolean isCombobox() {
		return this == SINGLE_LIST || this == MULTIPLE_LIST;
	}

	/**
	 * Linear scan over all constants; an unknown code such as 9 yields null rather than an
	 * exception.
	 */
	public static CustomFieldUIType get(int id) {
		for (CustomFieldUIType value : values()) {
			if (value.getId() == id) {
				return value;
			}
		}
		return null;
	}

	public static CustomFieldUIType create(Attribute attr) {
		AttributeDef def = AttributeDef.create(attr);
		return create(def);
	}

	/**
	 * Assumes def is a TextAttributeDef or a ListAttributeDef when its type id says TEXT or LIST;
	 * a list definition that is neither combo, radio nor check falls out of the switch into the
	 * exception.
	 */
	public static CustomFieldUIType create(AttributeDef def) {
		AttributeType type = AttributeType.get(def.getAttributeTypeId());
		switch (type) {
			case TEXT:
				TextAttributeDef textDef = (TextAttributeDef) def;
				return textDef.isSentence() ? TEXTAREA : TEXT;
			case NUMERIC:
				return NUMERIC;
			case DATE:
				return DATE;
			case LIST:
				ListAttributeDef listDef = (ListAttributeDef) def;
				if (listDef.isCombo()) {
					return listDef.isMultiple() ? MULTIPLE_LIST : SINGLE_LIST;
				} else if (listDef.isRadio()) {
					return RADIO;
				} else if (listDef.isCheck()) {
					return CHECKBOX;
				}
		}
		throw new IllegalStateException("Illegal state attriubute: " + def.getAttributeTypeId());
	}
}
