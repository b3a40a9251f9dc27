/*
 * Builds the value shown again after a failed conversion: the raw input becomes a quoted,
 * Java-escaped literal that is evaluated on the value stack.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.util.OgnlValueStack;

import org.apache.commons.lang.StringEscapeUtils;

public class WebWorkConversionErrorInterceptor extends com.opensymphony.webwork.interceptor.WebWorkConversionErrorInterceptor {

  @Override
  protected Object getOverrideExpr(ActionInvocation invocation, Object value) {
    OgnlValueStack stack = invocation.getStack();
    try {
      stack.push("\"" + valueToString(value) + "\"");
      return stack.findValue("top", String.class);
    } finally {
      stack.pop();
    }
  }

  private String valueToString(Object value) {
    if (value == null) {
      return "";
    }

    // For an array, only the first element is used, and an empty array or null gives the empty
    // string. Example: a"b becomes a\"b, so the quoted literal stays well formed.
    if (value instanceof Object[]) {
      Object[] values = (Object[]) value;
      return values.length > 0 ? StringEscapeUtils.escapeJava(String.valueOf(values[0])) : "";
    } else {
      return StringEscapeUtils.escapeJava(String.valueOf(value));
    }
  }
}
