/*
 * Evaluates an OGNL expression against an Issue and passes any non-null result to the subclass
 * hook for formatting; a null result or an OGNL evaluation failure yields an empty string.
 */
package jp.co.cyrera.backlog.support.impl;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.support.ExportValueConverter;

import org.seasar.framework.exception.OgnlRuntimeException;
import org.seasar.framework.util.OgnlUtil;

public abstract class AbstractExportOgnlConverter
		implements ExportValueConverter {

	/**
	 * Receives only non-null values, because convert handles null itself.
	 */
	abstract String convertString(Object object);

	public String convert(String expression, Issue issue) {
		try {
			Object value = OgnlUtil.getValue(OgnlUtil.parseExpression(expression), issue);
			if (value == null) {
				return "";
			} else {
				return convertString(value);
			}
		} catch (OgnlRuntimeException e) {
			return "";
		}
	}

}
