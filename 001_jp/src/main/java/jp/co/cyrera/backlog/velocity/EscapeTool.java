/*
 * Adds xml() to the Velocity generic escape tool: it XML-escapes String.valueOf(input) and returns
 * null for null.
 */
package jp.co.cyrera.backlog.velocity;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * XMLエスケープ処理をサポート
 */
public class EscapeTool extends org.apache.velocity.tools.generic.EscapeTool {
    public String xml(Object input) {
        if (input == null) {
            return null;
        }

        return StringEscapeUtils.escapeXml(String.valueOf(input));
    }
}
