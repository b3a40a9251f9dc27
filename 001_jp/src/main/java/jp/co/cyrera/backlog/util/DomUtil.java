/*
 * Parses XML such as XHTML into a DOM Document, queries it with XPath, edits attributes and text,
 * and writes it back out as a string. A typical flow is parse, then xpath to find nodes, then
 * setAttribute or trimTextContent on them, then toXml. All of these steps work on the one Document
 * that parse returned.
 */
package jp.co.cyrera.backlog.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM のユーティリティ（XML として読める HTML を扱う）。失敗は IllegalStateException にする
 */
public class DomUtil {

	public static Document parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			// A document with a DOCTYPE declaration fails to parse. Without a DTD, named HTML
			// entities such as &nbsp; are undefined and also fail, so HTMLEntityResolver.replace
			// can first turn them into numeric references.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalStateException("cannot parse xml", e);
		}
	}

	/**
	 * XPath objects are not thread-safe, so each call returns a fresh one that should be used on a
	 * single thread.
	 */
	public static XPath newXPath() {
		return XPathFactory.newInstance().newXPath();
	}

	/**
	 * 式にマッチしたノード（文書順）。変更しても結果が変わらないようリストに写す
	 */
	public static List<Node> xpath(Document doc, XPath xpath, String expression) {
		try {
			// NODESET asks for a node-set. An expression that cannot yield one raises
			// XPathExpressionException, just as a syntax error does.
			return toList((NodeList) xpath.evaluate(expression, doc, XPathConstants.NODESET));
		} catch (XPathExpressionException e) {
			throw new IllegalStateException("invalid xpath: " + expression, e);
		}
	}

	public static List<Node> toList(NodeList nodes) {
		List<Node> list = new ArrayList<Node>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(nodes.item(i));
		}
		return list;
	}

	/**
	 * 属性の値。要素でない、または属性が無ければ null
	 */
	public static String getAttribute(Node node, String name) {
		if (!(node instanceof Element) || !((Element) node).hasAttribute(name)) {
			return null;
		}
		return ((Element) node).getAttribute(name);
	}

	/**
	 * 属性を設定する。値が null なら属性を取り除く
	 */
	public static void setAttribute(Node node, String name, String value) {
		// Unlike getAttribute, this fails with ClassCastException when the node is not an Element.
		Element element = (Element) node;
		if (value == null) {
			element.removeAttribute(name);
		} else {
			element.setAttribute(name, value);
		}
	}

	/**
	 * ノードの文字列の前後の空白を取り除く（最初と最後のテキストノードを切り詰める）
	 */
	public static void trimTextContent(Node node) {
		// Example: in <p>  a <b>b</b> </p>, the first text node "  a " becomes "a " and the last
		// one, " ", becomes empty; inner spacing is untouched. When the node holds a single text
		// node, both steps trim that same node.
		Node first = firstText(node);
		if (first != null) {
			first.setNodeValue(first.getNodeValue().replaceAll("^\\s+", ""));
		}
		Node last = lastText(node);
		if (last != null) {
			last.setNodeValue(last.getNodeValue().replaceAll("\\s+$", ""));
		}
	}

	private static Node firstText(Node node) {
		// Searches depth-first in document order. Only TEXT_NODE counts, so CDATA sections and
		// comments are passed over.
		if (node.getNodeType() == Node.TEXT_NODE) {
			return node;
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			Node text = firstText(child);
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	private static Node lastText(Node node) {
		if (node.getNodeType() == Node.TEXT_NODE) {
			return node;
		}
		// Mirror of firstText: it walks the children from last to first to find the final text
		// node in document order.
		for (Node child = node.getLastChild(); child != null; child = child.getPreviousSibling()) {
			Node text = lastText(child);
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	/**
	 * 文書を UTF-8 の XML 文字列にする（XML 宣言つき）
	 */
	public static String toXml(Document doc) {
		try {
			// No indent property is set, so whitespace is written exactly as it stands in the
			// tree.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException("cannot write xml", e);
		}
	}
}
