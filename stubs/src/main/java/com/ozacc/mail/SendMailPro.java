// Stand-in for ozacc-mail (com.ozacc.mail, served by no registry):
// sends Mail objects over one SMTP connection through javax.mail: connect(), send(mail)...,
// disconnect(). Server from setHost/setPort (default localhost:25), optional SMTP AUTH with
// setUsername/setPassword. The Return-Path of a mail is its envelope sender; its Message-ID and
// In-Reply-To are "<local part@messageIdDomain>" (the From domain when no domain is set).
package com.ozacc.mail;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import com.sun.mail.smtp.SMTPMessage;

public class SendMailPro {

	private String host = "localhost";
	private int port = 25;
	private String username;
	private String password;
	private String messageIdDomain;
	private Transport transport;
	private Session session;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setMessageIdDomain(String messageIdDomain) {
		this.messageIdDomain = messageIdDomain;
	}

	public synchronized void connect() {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", host);
		props.setProperty("mail.smtp.port", String.valueOf(port));
		props.setProperty("mail.smtp.auth", String.valueOf(username != null));
		session = Session.getInstance(props);
		try {
			transport = session.getTransport("smtp");
			transport.connect(host, port, username, password);
		} catch (MessagingException e) {
			throw new MailException("cannot connect to SMTP server " + host + ":" + port, e);
		}
	}

	public synchronized void send(Mail mail) {
		if (transport == null)
			throw new MailException("not connected", null);
		try {
			SMTPMessage msg = createMessage(mail);
			msg.saveChanges();
			if (msg.getAllRecipients() == null)
				throw new MailException("no recipient: " + mail, null);
			transport.sendMessage(msg, msg.getAllRecipients());
		} catch (MessagingException | UnsupportedEncodingException e) {
			throw new MailException("cannot send mail: " + mail, e);
		}
	}

	public synchronized void disconnect() {
		if (transport == null)
			return;
		try {
			transport.close();
		} catch (MessagingException e) {
			throw new MailException("cannot close SMTP connection", e);
		} finally {
			transport = null;
		}
	}

	private SMTPMessage createMessage(Mail mail) throws MessagingException, UnsupportedEncodingException {
		final String messageId = toId(mail.getLocalPartOfMessageId(), mail);
		SMTPMessage msg = new SMTPMessage(session) {
			@Override
			protected void updateMessageID() throws MessagingException {
				if (messageId == null)
					super.updateMessageID();
				else
					setHeader("Message-ID", messageId);
			}
		};
		String charset = mail.getCharset() != null ? mail.getCharset() : "UTF-8";
		if (mail.getFrom() != null)
			msg.setFrom(withCharset(mail.getFrom(), charset));
		if (mail.getReplyTo() != null)
			msg.setReplyTo(new InternetAddress[] { withCharset(mail.getReplyTo(), charset) });
		if (mail.getReturnPath() != null)
			msg.setEnvelopeFrom(mail.getReturnPath().getAddress());
		for (InternetAddress a : mail.getTo())
			msg.addRecipient(Message.RecipientType.TO, withCharset(a, charset));
		for (InternetAddress a : mail.getCc())
			msg.addRecipient(Message.RecipientType.CC, withCharset(a, charset));
		for (InternetAddress a : mail.getBcc())
			msg.addRecipient(Message.RecipientType.BCC, withCharset(a, charset));
		msg.setSubject(mail.getSubject(), charset);
		String inReplyTo = toId(mail.getLocalPartOfInReplyTo(), mail);
		if (inReplyTo != null)
			msg.setHeader("In-Reply-To", inReplyTo);
		for (Map.Entry<String, String> h : mail.getHeaders().entrySet())
			msg.setHeader(h.getKey(), h.getValue());

		String text = mail.getText() != null ? mail.getText() : "";
		if (mail.getHtmlText() == null) {
			msg.setText(text, charset);
			return msg;
		}
		MimeBodyPart plain = new MimeBodyPart();
		plain.setText(text, charset);
		MimeBodyPart html = new MimeBodyPart();
		html.setText(mail.getHtmlText(), charset, "html");
		MimeMultipart related = new MimeMultipart("related");
		related.addBodyPart(html);
		for (Mail.InlineFile f : mail.getInlineFiles()) {
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new FileDataSource(f.file)));
			part.setFileName(f.fileName);
			part.setContentID("<" + f.contentId + ">");
			part.setDisposition(MimeBodyPart.INLINE);
			related.addBodyPart(part);
		}
		MimeBodyPart relatedPart = new MimeBodyPart();
		relatedPart.setContent(related);
		MimeMultipart alternative = new MimeMultipart("alternative");
		alternative.addBodyPart(plain);
		alternative.addBodyPart(relatedPart);
		msg.setContent(alternative);
		return msg;
	}

	private static InternetAddress withCharset(InternetAddress a, String charset) throws UnsupportedEncodingException {
		return a.getPersonal() == null ? a : new InternetAddress(a.getAddress(), a.getPersonal(), charset);
	}

	private String toId(String localPart, Mail mail) {
		if (localPart == null)
			return null;
		String domain = messageIdDomain;
		if (domain == null && mail.getFrom() != null)
			domain = mail.getFrom().getAddress().substring(mail.getFrom().getAddress().indexOf('@') + 1);
		return "<" + localPart + "@" + (domain != null ? domain : host) + ">";
	}
}
