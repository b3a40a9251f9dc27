// Stand-in for ozacc-mail (com.ozacc.mail, served by no registry):
// one mail to send: addresses, subject, plain and HTML text, extra headers, inline files, and
// the local parts of its Message-ID and In-Reply-To.
package com.ozacc.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;

public class Mail {

	/** A file shown inside the HTML text, referred to there as "cid:" + contentId. */
	public static class InlineFile {
		public final File file;
		public final String contentId;
		public final String fileName;

		InlineFile(File file, String contentId, String fileName) {
			this.file = file;
			this.contentId = contentId;
			this.fileName = fileName;
		}
	}

	private InternetAddress from;
	private InternetAddress replyTo;
	private InternetAddress returnPath;
	private final List<InternetAddress> to = new ArrayList<InternetAddress>();
	private final List<InternetAddress> cc = new ArrayList<InternetAddress>();
	private final List<InternetAddress> bcc = new ArrayList<InternetAddress>();
	private String subject;
	private String text;
	private String htmlText;
	private String charset;
	private String localPartOfMessageId;
	private String localPartOfInReplyTo;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final List<InlineFile> inlineFiles = new ArrayList<InlineFile>();

	public Mail() {
	}

	/** A copy; its lists and headers are its own. */
	public Mail(Mail o) {
		from = o.from;
		replyTo = o.replyTo;
		returnPath = o.returnPath;
		to.addAll(o.to);
		cc.addAll(o.cc);
		bcc.addAll(o.bcc);
		subject = o.subject;
		text = o.text;
		htmlText = o.htmlText;
		charset = o.charset;
		localPartOfMessageId = o.localPartOfMessageId;
		localPartOfInReplyTo = o.localPartOfInReplyTo;
		headers.putAll(o.headers);
		inlineFiles.addAll(o.inlineFiles);
	}

	public InternetAddress getFrom() {
		return from;
	}

	public void setFrom(InternetAddress from) {
		this.from = from;
	}

	public InternetAddress getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(InternetAddress replyTo) {
		this.replyTo = replyTo;
	}

	public InternetAddress getReturnPath() {
		return returnPath;
	}

	public void setReturnPath(InternetAddress returnPath) {
		this.returnPath = returnPath;
	}

	public InternetAddress[] getTo() {
		return to.toArray(new InternetAddress[to.size()]);
	}

	public void addTo(InternetAddress address) {
		to.add(address);
	}

	public InternetAddress[] getCc() {
		return cc.toArray(new InternetAddress[cc.size()]);
	}

	public void addCc(InternetAddress address) {
		cc.add(address);
	}

	public InternetAddress[] getBcc() {
		return bcc.toArray(new InternetAddress[bcc.size()]);
	}

	public void addBcc(InternetAddress address) {
		bcc.add(address);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getHtmlText() {
		return htmlText;
	}

	public void setHtmlText(String htmlText) {
		this.htmlText = htmlText;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getLocalPartOfMessageId() {
		return localPartOfMessageId;
	}

	public void setLocalPartOfmessageId(String localPartOfMessageId) {
		this.localPartOfMessageId = localPartOfMessageId;
	}

	public String getLocalPartOfInReplyTo() {
		return localPartOfInReplyTo;
	}

	public void setLocalPartOfInReplyTo(String localPartOfInReplyTo) {
		this.localPartOfInReplyTo = localPartOfInReplyTo;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/** A header named "X-" + name. */
	public void addXHeader(String name, String value) {
		headers.put(name.startsWith("X-") ? name : "X-" + name, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void addInlineFile(File file, String contentId, String fileName) {
		inlineFiles.add(new InlineFile(file, contentId, fileName));
	}

	public List<InlineFile> getInlineFiles() {
		return inlineFiles;
	}

	@Override
	public String toString() {
		return "From: " + from + "\nTo: " + to + "\nSubject: " + subject;
	}
}
