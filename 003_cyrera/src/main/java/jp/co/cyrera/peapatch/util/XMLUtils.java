/*
 * Moves values between a map and an XML component configuration, where each component element is
 * keyed by its name attribute and its first arg element holds the value. getContextValue copies
 * document values into the map with surrounding double quotes stripped. setContextValue writes map
 * values back and adds quotes for String-typed components. Both methods log through a
 * java.util.logging.Logger kept in the map under "logger", masking values whose names contain
 * "password" in any case. toString serializes the document behind a fixed header.
 */
package jp.co.cyrera.peapatch.util;

import java.io.StringWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.cyrera.peapatch.exception.PeaPatchException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

    public static Document getContextValue(Document doc, Map<Object, Object> context) {

        //Documentから最上位要素(ROOT要素)のDOM要素を取得
        Element root = doc.getDocumentElement();

        //ROOT要素配下のcomponent要素を取得
        NodeList nodeList = root.getElementsByTagName("component");
        // getElementsByTagName searches all descendants, so nested component elements are also
        // visited, in document order.
        for(int i = 0; i < nodeList.getLength(); i ++) {
            Element component = (Element) nodeList.item(i);
            String name = component.getAttribute("name");
            NodeList args = component.getElementsByTagName("arg");
            // A component without an arg is only logged and leaves the map unchanged.
            if (args.getLength() == 0) {
                if (context.get("logger") != null) {
                    ((Logger)context.get("logger")).log(Level.INFO, "name '" + name + "' has no args" );
                }
            } else {
                Node arg = args.item(0);
                // Only the first arg counts, and its text "\"abc\"" is stored as abc, overwriting
                // any earlier entry under the same name.
                String value = trimValue(arg.getTextContent(), '"');
                context.put(name, value);
                if (context.get("logger") != null) {
                    ((Logger)context.get("logger")).log(Level.INFO, "name = {0}, value={1}", new Object[]{name, name.toLowerCase().contains("password") ? "****" : value} );
                }
            }
        }

        return doc;
    }

    public static Document setContextValue(Document doc, Map<Object, Object> context) {

        //Documentから最上位要素(ROOT要素)のDOM要素を取得
        Element root = doc.getDocumentElement();

        //ROOT要素配下のcomponent要素を取得
        NodeList nodeList = root.getElementsByTagName("component");
        for(int i = 0; i < nodeList.getLength(); i ++) {
            Element component = (Element) nodeList.item(i);
            String name = component.getAttribute("name");
            NodeList args = component.getElementsByTagName("arg");
            Node arg = args.item(0);
            // Components whose name has no value, or a null value, in the map keep their arg text.
            // A component that does have a value must contain an arg element.
            if (context.get(name) != null) {
                Object value = context.get(name);
                String classAttr = component.getAttribute("class");
                // Quotes are added only when the class attribute is exactly java.lang.String and
                // the value does not start with the getEnvProperty expression prefix, which is
                // written bare. For example, abc becomes "abc", while 5 on a non-String component
                // stays 5.
                boolean needQuote = StringUtils.isNotEmpty(classAttr) && classAttr.equals("java.lang.String");
                if (needQuote)  {
                    needQuote = (value == null || !value.toString().startsWith("@jp.co.cyrera.backlog.Backlog@getEnvProperty"));
                }

                if (needQuote) {
                    arg.setTextContent("\"" + value + "\"");
                } else {
                    arg.setTextContent("" + value);
                }
            }
            // Logging runs for every component, including those left unchanged.
            if (context.get("logger") != null) {
                ((Logger)context.get("logger")).log(Level.INFO, "name = {0}, value={1}", new Object[]{name, name.toLowerCase().contains("password") ? "****" : context.get(name)});
            }
        }

        return doc;
    }


    public static String toString(Document doc) {
        // XML文字列の生成
        doc.setXmlStandalone(false);
        StringWriter writer = new StringWriter();
        DOMSource source = new DOMSource(doc);
        TransformerFactory factory = TransformerFactory.newInstance();
        try {
            Transformer transformer = factory.newTransformer();
            transformer.transform(source, new StreamResult(writer));
            String xml = writer.getBuffer().toString();
            // Everything before the first "<components" is dropped, removing the declaration the
            // transformer wrote, and a fixed UTF-8 declaration and DOCTYPE are put in front. The
            // root must therefore be components, because a missing tag makes substring throw.
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE components PUBLIC \"-//SEASAR2.1//DTD S2Container//EN\" \n\"http://www.seasar.org/dtd/components21.dtd\">\n" + xml.substring(xml.indexOf("<components"));
        } catch (Exception e) {
            throw new PeaPatchException(e);
        } finally {
            IOUtils.close(writer);
        }
    }

    /**
     * Removes every leading and trailing occurrence of trim, so "\"\"abc\"" becomes abc and a
     * string made only of trim becomes empty. Null or empty input is returned as is.
     */
    private static String trimValue(String value, char trim) {
        if ((value == null) || (value.length() == 0))
          return value;

        int st = 0;
        int len = value.length();
        char[] val = value.toCharArray();

        while ((st < len) && (val[st] == trim)) {
          ++st;
        }
        while ((st < len) && (val[(len - 1)] == trim)) {
          --len;
        }
        // When nothing was removed, the original string object is returned.
        return ((st > 0) || (len < value.length())) ? value.substring(st, len) : value;
    }

}
