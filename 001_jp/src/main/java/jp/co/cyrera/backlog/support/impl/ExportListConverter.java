/*
 * Exports a list-valued Issue property as one comma-joined string. The expression is split on
 * dots: the first part is evaluated on the Issue, and the second part on each list entry. A
 * non-list result is printed with toString. An empty expression, a null result, a missing second
 * part or an OGNL failure each yield an empty string.
 */
package jp.co.cyrera.backlog.support.impl;

import java.util.List;
import java.util.StringTokenizer;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.support.ExportValueConverter;

import org.seasar.framework.exception.OgnlRuntimeException;
import org.seasar.framework.util.OgnlUtil;

public class ExportListConverter implements ExportValueConverter {

  public String convert(String expression, Issue issue) {
    try {
      // Only the first two tokens are read, so any later parts of an expression such as "a.b.c"
      // are ignored.
      StringTokenizer st = new StringTokenizer(expression, ".");
      if (!st.hasMoreTokens()) {
        return "";
      } else {
        String issueExpression = st.nextToken();
        Object list = OgnlUtil.getValue(OgnlUtil.parseExpression(issueExpression), issue);
        if (list == null) {
          return "";
        } else if (list instanceof List<?>) {
          if (!st.hasMoreTokens()) {
            return "";
          } else {
            String entryExpression = st.nextToken();
            StringBuilder sb = new StringBuilder();
            for (Object entry : (List<?>) list) {
              Object value = OgnlUtil.getValue(OgnlUtil.parseExpression(entryExpression), entry);
              if (value != null) {
                sb.append(value.toString());
              }
              // A comma is appended even after a null value, so positions are kept. For example,
              // x, null, y becomes "x,,y," and then "x,,y" once the last comma is cut. An empty
              // list yields "".
              sb.append(",");
            }
            if (sb.length() > 0) {
              sb.delete(sb.length() - 1, sb.length());
            }
            return sb.toString();
          }
        } else {
          return list.toString();
        }
      }
    } catch (OgnlRuntimeException e) {
      return "";
    }
  }

}
