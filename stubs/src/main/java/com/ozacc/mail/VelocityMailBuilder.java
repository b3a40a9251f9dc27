// Stand-in for ozacc-mail (com.ozacc.mail, served by no registry):
// builds a Mail from a classpath template: the template (UTF-8) is run through Velocity with
// the given context, and the result is read as XML:
//   <mail>
//     <returnPath email=".."/> <from email=".." name=".."/> <replyTo email=".." name=".."/>
//     <to><address email=".." name=".."/>...</to>  (also <cc>, <bcc>)
//     <subject>..</subject> <body>plain text</body> <html>HTML text (optional)</html>
//   </mail>
package com.ozacc.mail;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.internet.InternetAddress;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VelocityMailBuilder {

	private VelocityEngine engine;

	private synchronized VelocityEngine getEngine() {
		if (engine == null) {
			Properties p = new Properties();
			p.setProperty("resource.loader", "class");
			p.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			p.setProperty("input.encoding", "UTF-8");
			p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
			VelocityEngine e = new VelocityEngine();
			try {
				e.init(p);
			} catch (Exception ex) {
				throw new MailBuildException("cannot start Velocity", ex);
			}
			engine = e;
		}
		return engine;
	}

	public Mail buildMail(String templatePath, VelocityContext context) {
		String xml;
		try {
			Template t = getEngine().getTemplate(templatePath.startsWith("/") ? templatePath.substring(1) : templatePath, "UTF-8");
			StringWriter w = new StringWriter();
			t.merge(context, w);
			xml = w.toString();
		} catch (Exception e) {
			throw new MailBuildException("cannot merge mail template " + templatePath, e);
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			Mail mail = new Mail();
			mail.setReturnPath(address(first(root, "returnPath")));
			mail.setFrom(address(first(root, "from")));
			mail.setReplyTo(address(first(root, "replyTo")));
			for (String kind : new String[] { "to", "cc", "bcc" }) {
				Element list = first(root, kind);
				if (list == null)
					continue;
				NodeList addrs = list.getElementsByTagName("address");
				for (int i = 0; i < addrs.getLength(); i++) {
					InternetAddress a = address((Element) addrs.item(i));
					if ("to".equals(kind))
						mail.addTo(a);
					else if ("cc".equals(kind))
						mail.addCc(a);
					else
						mail.addBcc(a);
				}
			}
			Element subject = first(root, "subject");
			mail.setSubject(subject == null ? "" : subject.getTextContent().trim());
			Element body = first(root, "body");
			mail.setText(body == null ? "" : body.getTextContent().trim());
			Element html = first(root, "html");
			if (html != null)
				mail.setHtmlText(html.getTextContent().trim());
			return mail;
		} catch (Exception e) {
			throw new MailBuildException("invalid mail template " + templatePath + ": " + e.getMessage(), e);
		}
	}

	private static Element first(Element root, String name) {
		NodeList l = root.getElementsByTagName(name);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	private static InternetAddress address(Element e) throws UnsupportedEncodingException {
		if (e == null || e.getAttribute("email").isEmpty())
			return null;
		String name = e.getAttribute("name");
		return new InternetAddress(e.getAttribute("email"), name.isEmpty() ? null : name, "UTF-8");
	}
}
