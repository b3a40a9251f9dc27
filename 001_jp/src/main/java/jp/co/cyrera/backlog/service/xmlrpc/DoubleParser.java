/*
 * Replaces the library's double parser so a blank double element parses to null, while non-numeric
 * text still raises a SAXParseException that carries the document location.
 */
package jp.co.cyrera.backlog.service.xmlrpc;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DoubleParser extends org.apache.xmlrpc.parser.DoubleParser {
	protected void setResult(String pResult) throws SAXException {
		try {
			Double value = null;
			if (StringUtils.isNotBlank(pResult)) {
				value = new Double(pResult);
			}
			super.setResult(value);
		} catch (NumberFormatException e) {
			throw new SAXParseException("Failed to parse double value: " + pResult, getDocumentLocator());
		}
	}
}
