// Stand-in for Seasar2's OgnlUtil (not served by any registry): parsing and evaluating OGNL
// expressions with unchecked exceptions.
package org.seasar.framework.util;

import ognl.Ognl;
import ognl.OgnlException;

import org.seasar.framework.exception.OgnlRuntimeException;

public final class OgnlUtil {

	private OgnlUtil() {
	}

	public static Object parseExpression(String expression) {
		try {
			return Ognl.parseExpression(expression);
		} catch (OgnlException e) {
			throw new OgnlRuntimeException("cannot parse " + expression + ": " + e.getMessage(), e);
		}
	}

	/** The value of a parsed expression against root. */
	public static Object getValue(Object expression, Object root) {
		try {
			return Ognl.getValue(expression, root);
		} catch (OgnlException e) {
			Throwable cause = e.getReason() != null ? e.getReason() : e;
			throw new OgnlRuntimeException("cannot evaluate " + expression + ": " + cause, cause);
		}
	}
}
