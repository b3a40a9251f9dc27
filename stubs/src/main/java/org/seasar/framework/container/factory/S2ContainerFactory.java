// Stand-in for Seasar2's S2ContainerFactory (not served by any registry): reads a dicon file (found
// on the classpath, else as a file path) and the dicons it includes into a container tree. The
// S2Container DTD is resolved from this jar (components24.dtd), never over the network.
package org.seasar.framework.container.factory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.impl.ComponentDefImpl;
import org.seasar.framework.container.impl.MetaDefImpl;
import org.seasar.framework.container.impl.S2ContainerImpl;
import org.seasar.framework.container.impl.ValueDef;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class S2ContainerFactory {

	private static final String DTD = "components24.dtd";

	private S2ContainerFactory() {
	}

	/** Builds the container tree of the dicon at path (its singletons are made by init()). */
	public static S2Container create(String path) {
		return load(path, null);
	}

	private static S2ContainerImpl load(String path, S2ContainerImpl root) {
		if (root != null) {
			S2ContainerImpl loaded = root.findLoaded(path);
			if (loaded != null) {
				return loaded;
			}
		}
		Element components = parse(path).getDocumentElement();
		if (!"components".equals(components.getTagName())) {
			throw new IllegalStateException(path + ": root element is not <components>");
		}
		String namespace = attr(components, "namespace");
		S2ContainerImpl container = new S2ContainerImpl(path, namespace, root);
		S2ContainerImpl treeRoot = (S2ContainerImpl) container.getRoot();
		for (Element e : children(components)) {
			switch (e.getTagName()) {
			case "include":
				container.addChild(load(attr(e, "path"), treeRoot));
				break;
			case "component":
				container.register(component(e, container));
				break;
			default:
				// <description> and container-level <meta> carry nothing the application reads
				break;
			}
		}
		return container;
	}

	private static Document parse(String path) {
		try (InputStream in = open(path)) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setValidating(false);
			f.setIgnoringComments(true);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setEntityResolver((publicId, systemId) -> {
				if (publicId != null && publicId.contains("S2Container")
						|| systemId != null && systemId.contains("components")) {
					InputSource dtd = new InputSource(S2ContainerFactory.class.getResourceAsStream(DTD));
					dtd.setPublicId(publicId);
					dtd.setSystemId(S2ContainerFactory.class.getResource(DTD).toString());
					return dtd;
				}
				// any other external entity is left empty rather than fetched
				return new InputSource(new StringReader(""));
			});
			InputSource source = new InputSource(in);
			source.setSystemId(path);
			return b.parse(source);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read dicon " + path + ": " + e, e);
		} catch (Exception e) {
			throw new IllegalStateException("cannot parse dicon " + path + ": " + e, e);
		}
	}

	private static InputStream open(String path) throws IOException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		String name = path.startsWith("/") ? path.substring(1) : path;
		URL url = cl == null ? null : cl.getResource(name);
		if (url == null) {
			url = S2ContainerFactory.class.getClassLoader().getResource(name);
		}
		if (url != null) {
			return url.openStream();
		}
		File file = new File(path);
		if (file.isFile()) {
			return new java.io.FileInputStream(file);
		}
		throw new IOException("dicon not found on the classpath nor as a file: " + path);
	}

	private static ComponentDefImpl component(Element e, S2ContainerImpl container) {
		String className = attr(e, "class");
		Class<?> c = null;
		if (className != null) {
			try {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				c = Class.forName(className, false, cl != null ? cl : S2ContainerFactory.class.getClassLoader());
			} catch (ClassNotFoundException ex) {
				throw new IllegalStateException(container.getPath() + ": class not found " + className, ex);
			}
		}
		ComponentDefImpl def = new ComponentDefImpl(container, attr(e, "name"), c, attr(e, "instance"), text(e));
		def.setAutoBinding(attr(e, "autoBinding"));
		for (Element child : children(e)) {
			switch (child.getTagName()) {
			case "arg":
				def.addArg(value(child, container));
				break;
			case "property":
				def.addProperty(attr(child, "name"), value(child, container));
				break;
			case "initMethod":
				def.addInitMethod(method(child, container));
				break;
			case "destroyMethod":
				def.addDestroyMethod(method(child, container));
				break;
			case "aspect":
				def.addAspect(new ComponentDefImpl.AspectDef(attr(child, "pointcut"), value(child, container)));
				break;
			case "meta":
				def.addMetaDef(meta(child, container));
				break;
			default:
				break;
			}
		}
		return def;
	}

	private static ComponentDefImpl.MethodDef method(Element e, S2ContainerImpl container) {
		List<ValueDef> args = new ArrayList<ValueDef>();
		for (Element child : children(e)) {
			if ("arg".equals(child.getTagName())) {
				args.add(value(child, container));
			}
		}
		String name = attr(e, "name");
		String expression = text(e);
		if (name == null && expression == null) {
			throw new IllegalStateException(container.getPath() + ": <" + e.getTagName() + "> without name");
		}
		return new ComponentDefImpl.MethodDef(name, args, expression);
	}

	private static MetaDefImpl meta(Element e, S2ContainerImpl container) {
		MetaDefImpl meta = new MetaDefImpl(attr(e, "name"), value(e, container), container);
		for (Element child : children(e)) {
			if ("meta".equals(child.getTagName())) {
				meta.addMetaDef(meta(child, container));
			}
		}
		return meta;
	}

	/** The element's expression text, or its nested <component>. */
	private static ValueDef value(Element e, S2ContainerImpl container) {
		for (Element child : children(e)) {
			if ("component".equals(child.getTagName())) {
				return new ValueDef(null, component(child, container));
			}
		}
		return new ValueDef(text(e), null);
	}

	private static String text(Element e) {
		StringBuilder sb = new StringBuilder();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		String s = sb.toString().trim();
		return s.isEmpty() ? null : s;
	}

	private static String attr(Element e, String name) {
		String v = e.getAttribute(name);
		return v == null || v.isEmpty() ? null : v;
	}

	private static List<Element> children(Element e) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}
}
