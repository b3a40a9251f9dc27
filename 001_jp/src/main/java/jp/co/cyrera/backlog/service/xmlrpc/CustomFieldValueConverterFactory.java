/*
 * Picks a converter by the attribute's stored type: DATE and LIST get their own subclasses, and
 * all other types get the default. Each converter reads the values entry and drops null and empty
 * strings. It then hands the rest to AttributeType.createValue with the attribute id and its
 * updated time in milliseconds. The subclasses change only the filtering step or add the list's
 * other text.
 */
package jp.co.cyrera.backlog.service.xmlrpc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeType;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeValue;
import jp.co.cyrera.backlog.entity.Attribute;

import org.apache.commons.lang.StringUtils;

public abstract class CustomFieldValueConverterFactory {

	public static CustomFieldValueConverter create(final Attribute attribute) {
		AttributeType type = AttributeType.get(attribute.getAttributeTypeId());
		switch (type) {
			case DATE:
				return new DateCustomFieldValueConverter(attribute);
			case LIST:
				return new ListCustomFieldValueConverter(attribute);
			default:
				return new DefaultCustomFieldValueConverter(attribute);
		}
	}

	static class DefaultCustomFieldValueConverter implements CustomFieldValueConverter {
		protected Attribute attribute;

		public DefaultCustomFieldValueConverter(Attribute attribute) {
			this.attribute = attribute;
		}

		@Override
		public AttributeValue convert(Map<String, Object> customFieldMap) {
			// A scalar and an array both become a string array here, so a single value is treated
			// as a one-element list and a missing values entry gives an empty array.
			String[] values = XmlRpcUtil.object2stringArray(customFieldMap.get("values"));
			String[] origin = compactArrayValues(values);
			AttributeType attributeType = AttributeType.get(attribute.getAttributeTypeId());
			return attributeType.createValue(attribute.getId(), attribute.getUpdated().getTime(), origin);
		}

		/**
		 * Keeps the input order and drops null and empty strings, but a whitespace-only string
		 * such as a single space is kept.
		 */
		protected String[] compactArrayValues(String[] values) {
			List<String> list = new ArrayList<>();
			for (String value : values) {
				if (StringUtils.isNotEmpty(value)) {
					list.add(value);
				}
			}
			return list.toArray(new String[0]);
		}
	}

	static class DateCustomFieldValueConverter extends DefaultCustomFieldValueConverter {
		public DateCustomFieldValueConverter(Attribute attribute) {
			super(attribute);
		}

		@Override
		public AttributeValue convert(Map<String, Object> customFieldMap) {
			String[] values = XmlRpcUtil.object2stringArray(customFieldMap.get("values"));
			String[] origin = compactArrayValues(values);
			AttributeType attributeType = AttributeType.get(attribute.getAttributeTypeId());
			return attributeType.createValue(attribute.getId(), attribute.getUpdated().getTime(), origin);
		}

		/**
		 * Same filtering as the default, but each kept value is rewritten from the API's
		 * eight-digit form to the slash form stored by the system before it reaches createValue.
		 */
		@Override
		protected String[] compactArrayValues(String[] values) {
			List<String> list = new ArrayList<>();
			for (String value : values) {
				if (StringUtils.isNotEmpty(value)) {
					String date = XmlRpcUtil.toSystemCustomFieldDateFormat(value);
					list.add(date);
				}
			}
			return list.toArray(new String[0]);
		}
	}

	static class ListCustomFieldValueConverter extends DefaultCustomFieldValueConverter {
		public ListCustomFieldValueConverter(Attribute attribute) {
			super(attribute);
		}

		@Override
		public AttributeValue convert(Map<String, Object> customFieldMap) {
			String[] values = XmlRpcUtil.object2stringArray(customFieldMap.get("values"));
			String[] origin = compactArrayValues(values);
			// other_text is read only when the key is present; otherwise null is still passed on
			// to setOtherText.
			String otherText = customFieldMap.containsKey("other_text") ? customFieldMap.get("other_text").toString() : null;
			AttributeType attributeType = AttributeType.get(attribute.getAttributeTypeId());
			AttributeValue value = attributeType.createValue(attribute.getId(), attribute.getUpdated().getTime(), origin);
			// The cast relies on the LIST attribute type producing a ListAttributeValue from
			// createValue.
			ListAttributeValue listValue = (ListAttributeValue) value;
			listValue.setOtherText(otherText);
			return listValue;
		}
	}
}
