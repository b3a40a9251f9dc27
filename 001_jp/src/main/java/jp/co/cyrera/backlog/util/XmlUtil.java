/*
 * Converts one aliased class to and from XML with XStream, and blanks characters XML cannot hold.
 * Both conversions set up XStream the same way, with dates in the JVM default time zone. XML from
 * toXml therefore reads back through fromXml given the same alias and type.
 */
package jp.co.cyrera.backlog.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.jdom.Verifier;

public class XmlUtil {

    public static String toXml(String alias, Class<?> type, Object target) {
        XStream xStream = new XStream(new DomDriver());
        xStream.allowTypes(new Class[] { type });
        xStream.alias(alias, type);
        xStream.registerConverter(new DateConverter(TimeZone.getDefault()));
        return xStream.toXML(target);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromXml(String alias, Class<T> type, String xml) {
        XStream xStream = new XStream(new DomDriver());
        xStream.allowTypes(new Class[] { type });
        xStream.alias(alias, type);
        xStream.registerConverter(new DateConverter(TimeZone.getDefault()));

        return (T) xStream.fromXML(xml);
    }

    public static final String escapeIllegalCharacter(String str) {
        if (str == null || StringUtils.isEmpty(str)) {
            return str;
        }

        StringBuilder escapedStr = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (Verifier.isXMLCharacter(ch)) {
                escapedStr.append(ch);
            } else {
                escapedStr.append(" ");
            }
        }

        return escapedStr.toString();
    }
}
