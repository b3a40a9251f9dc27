/*
 * Replaces the library's int parser so a blank i4 element becomes null and surrounding whitespace
 * is trimmed. Non-integer text, or a value beyond the int range, raises a SAXParseException with
 * the document location.
 */
package jp.co.cyrera.backlog.service.xmlrpc;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class I4Parser extends org.apache.xmlrpc.parser.I4Parser {

	protected void setResult(String pResult) throws SAXException {
		try {
			Integer value = null;
			if (StringUtils.isNotBlank(pResult)) {
				value = new Integer(pResult.trim());
			}
			super.setResult(value);
		} catch (NumberFormatException e) {
			throw new SAXParseException("Failed to parse integer value: " + pResult, getDocumentLocator());
		}
	}
}
