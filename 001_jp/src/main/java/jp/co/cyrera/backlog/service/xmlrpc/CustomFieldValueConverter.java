/*
 * Contract for turning one XML-RPC custom field map into an AttributeValue.
 */
package jp.co.cyrera.backlog.service.xmlrpc;

import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeValue;

public interface CustomFieldValueConverter {

	AttributeValue convert(Map<String, Object> customFieldMap);

}
