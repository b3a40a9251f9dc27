/*
 * Parses a raw received mail stream and turns it into a Mail, plus a list of Attachment entities.
 * build drives the flow: buildMimeMessage parses the stream and closes it, analyze(MimeMessage)
 * copies recipients, From, Reply-To and subject into a private Context, and the recursive
 * analyze(Part, Context) adds the body and attachments. Context.toMail then assembles the result.
 * JavaMail and I/O failures are logged at warn level and rethrown as
 * IssuePostMailValidationException with a message key, but a single invalid recipient is only
 * logged and dropped.
 */
package jp.co.cyrera.backlog.service.issuepostmail.impl;

import com.ozacc.mail.Mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.util.HtmlUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailBuilder {
	private static final Log log = LogFactory.getLog(MailBuilder.class);

	/**
	 * The caller's attachments list must be non-null and mutable, because attachments are appended
	 * to it rather than placed on the returned Mail.
	 */
	public Mail build(InputStream input, List<Attachment> attachments) throws IssuePostMailValidationException {
		final MimeMessage message = buildMimeMessage(input);

		final Context context = analyze(message);
		final Mail mail = context.toMail();

		attachments.addAll(context.getAttachments());

		return mail;
	}

	/**
	 * 受信したメールの入力ストリームをMIMEMessageに変換する
	 *
	 * @param in 受信したメールの入力ストリーム
	 * @return MIMEMessage
	 * @throws IssuePostMailValidationException
	 */
	private MimeMessage buildMimeMessage(InputStream in) throws IssuePostMailValidationException {
		try {
			final Session session = Session.getInstance(new Properties());
			// The MimeMessage constructor reads the whole stream while parsing, so closing the
			// stream in the finally block loses no content; the stream is also closed when parsing
			// fails.
			return new MimeMessage(session, in);
		} catch (MessagingException e) {
			if (log.isWarnEnabled()) {
				log.warn(e, e);
			}
			throw new IssuePostMailValidationException("err.issuepostmail.failed.build.mime.message", e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * 受信したメールヘッダからTO,CC,BCCを取得する
	 *
	 * @param message MIMEMessage
	 * @param type 取得対象の種類
	 * @return 有効なメールアドレスのリスト
	 * @throws MessagingException
	 */
	private List<InternetAddress> getRecipients(MimeMessage message, Message.RecipientType type) throws MessagingException {
		// With a delimiter, getHeader joins repeated To, Cc or Bcc headers into one
		// comma-separated string, and it returns null when the header is absent.
		final String addresslist = message.getHeader(type.toString(), ",");
		if (addresslist == null) {
			return Collections.emptyList();
		}
		// Parsing is lenient so that a malformed list still yields entries. Each entry is then
		// rechecked strictly, and one that fails is logged and skipped, so a single bad address
		// does not reject the whole mail.
		final InternetAddress[] recipients = InternetAddress.parseHeader(addresslist, false);
		if (recipients == null) {
			return Collections.emptyList();
		}
		final List<InternetAddress> results = new ArrayList<InternetAddress>();
		for (InternetAddress recipient : recipients) {
			try {
				new InternetAddress(recipient.getAddress(), true);
				results.add(recipient);
			} catch (AddressException e) {
				if (log.isWarnEnabled()) {
					log.warn("不正なメールアドレス(" + recipient.getAddress() + ")が存在しましたが、処理を続けます。", e);
				}
			}
		}
		return results;
	}

	private Context analyze(MimeMessage message) throws IssuePostMailValidationException {
		final Context context = new Context();
		// To, Cc, Bcc
		try {
			context.addAllTo(getRecipients(message, Message.RecipientType.TO));
			context.addAllCc(getRecipients(message, Message.RecipientType.CC));
			context.addAllBcc(getRecipients(message, Message.RecipientType.BCC));
		} catch (MessagingException e) {
			if (log.isWarnEnabled()) {
				log.warn(e, e);
			}
			throw new IssuePostMailValidationException("err.issuepostmail.failed.get.recipients", e);
		}

		// From
		try {
			// Only the first From address is used. A null or empty array leaves from as null.
			Address[] froms = message.getFrom();
			if (!ArrayUtils.isEmpty(froms)) {
				context.setFrom(convert(froms[0]));
			}
		} catch (MessagingException e) {
			if (log.isWarnEnabled()) {
				log.warn(e, e);
			}
			throw new IssuePostMailValidationException("err.issuepostmail.failed.get.from", e);
		}

		// Reply-To
		try {
			// JavaMail's getReplyTo falls back to the From addresses when there is no Reply-To
			// header, so replyTo is usually set.
			Address[] replyTos = message.getReplyTo();
			if (!ArrayUtils.isEmpty(replyTos)) {
				context.setReplyTo(convert(replyTos[0]));
			}
		} catch (MessagingException e) {
			if (log.isWarnEnabled()) {
				log.warn(e, e);
			}
			throw new IssuePostMailValidationException("err.issuepostmail.failed.get.reply", e);
		}

		// Subject
		try {
			// getSubject returns the decoded subject, or null when the header is absent.
			context.setSubject(message.getSubject());
		} catch (MessagingException e) {
			if (log.isWarnEnabled()) {
				log.warn(e, e);
			}
			throw new IssuePostMailValidationException("err.issuepostmail.failed.get.subject", e);
		}

		// Attachments, Body
		analyze(message, context);
		return context;
	}

	private InternetAddress convert(Address address) throws AddressException {
		try {
			final String decodedAddress = MimeUtility.decodeText(address.toString());
			Pattern pattern = Pattern.compile("^(.+)<(.+)>$");
			Matcher m = pattern.matcher(decodedAddress);
			if (m.matches()) {
				String personal = m.group(1).trim();
				String email = m.group(2);

				pattern = Pattern.compile("^\"(.*)\"$");
				m = pattern.matcher(personal);
				if (m.matches()) {
					personal = m.group(1);
				}

				return new InternetAddress(email, personal);
			}
			return new InternetAddress(decodedAddress);
		} catch (UnsupportedEncodingException e) {
			if (log.isInfoEnabled()) {
				log.info(e, e);
			}
			return new InternetAddress(address.toString());
		}
	}

	/**
	 * Walks the MIME tree depth-first in part order. The attachment check comes before the text
	 * check, so a text file sent as an attachment is stored as an attachment and not used as the
	 * body. Only the first text part that yields a body is kept. In multipart/alternative with
	 * plain text first, the plain text wins; with HTML first, the HTML is converted to text.
	 */
	private void analyze(Part part, Context context) throws IssuePostMailValidationException {
		try {
			if (part.isMimeType("multipart/*")) {
				final MimeMultipart content = (MimeMultipart) part.getContent();
				final int count = content.getCount();
				for (int i = 0; i < count; i++) {
					analyze(content.getBodyPart(i), context);
				}
			} else if (isAttachment(part)) {
				final Attachment attachment = toAttachment(part);
				context.addAttachment(attachment);
			} else if (part.isMimeType("text/*") && !context.hasText()) {
				// The charset is taken from every text part reached while body is still null. A
				// text part that is neither plain nor HTML sets the charset but leaves body null,
				// so a later text part overwrites both.
				final ContentType contentType = new ContentType(part.getContentType());
				final String charset = contentType.getParameter("charset");
				context.setCharset(charset);
				if (part.isMimeType("text/plain")) {
					// For text/plain, JavaMail returns the content as a String already decoded
					// with the part's charset.
					final String text = (String) part.getContent();
					context.setBody(text);
				} else if (part.isMimeType("text/html")) {
					InputStream is = null;
					// getInputStream returns bytes after transfer decoding but not charset
					// decoding, so the charset, when present, is passed to the HTML conversion.
					try {
						is = part.getInputStream();
						if (charset == null) {
							context.setBody(HtmlUtil.toText(is));
						} else {
							context.setBody(HtmlUtil.toText(is, charset));
						}
					} finally {
						IOUtils.closeQuietly(is);
					}
				}
			}
		} catch (MessagingException e) {
			if (log.isWarnEnabled()) {
				log.warn(e, e);
			}
			throw new IssuePostMailValidationException("err.issuepostmail.failed.get.text", e);
		} catch (IOException e) {
			if (log.isWarnEnabled()) {
				log.warn(e, e);
			}
			throw new IssuePostMailValidationException("err.issuepostmail.failed.get.text", e);
		}
	}

	/**
	 * Returns true only for exactly one Content-Disposition header whose value starts with
	 * "attachment". Inline parts, even ones with a file name, fall through to text handling.
	 */
	private boolean isAttachment(Part part) throws IssuePostMailValidationException {
		try {
			final String[] disposition = part.getHeader("Content-Disposition");
			if (disposition == null) {
				return false;
			}
			if (disposition.length != 1 || !disposition[0].startsWith(Part.ATTACHMENT)) {
				return false;
			}
			return true;
		} catch (MessagingException e) {
			if (log.isWarnEnabled()) {
				log.warn(e, e);
			}
			throw new IssuePostMailValidationException("err.issuepostmail.failed.get.attachment", e);
		}
	}

	private Attachment toAttachment(Part part) throws IssuePostMailValidationException {
		try {
			final String fileName = getFileName(part);
			InputStream in = null;
			try {
				in = part.getInputStream();
				// The whole attachment is read into memory, and its size is the byte count after
				// transfer decoding.
				final byte[] content = IOUtils.toByteArray(in);
				final Attachment attachment = new Attachment();
				attachment.setName(fileName);
				attachment.setContent(content);
				attachment.setSize(content.length);
				return attachment;
			} finally {
				IOUtils.closeQuietly(in);
			}
		} catch (MessagingException e) {
			if (log.isWarnEnabled()) {
				log.warn(e, e);
			}
			throw new IssuePostMailValidationException("err.issuepostmail.failed.get.attachment", e);
		} catch (IOException e) {
			if (log.isWarnEnabled()) {
				log.warn(e, e);
			}
			throw new IssuePostMailValidationException("err.issuepostmail.failed.get.attachment", e);
		}
	}

	/**
	 * May return null when the part has no file name. Encoded-word names are decoded, and if the
	 * charset is unknown the undecoded name is kept.
	 */
	private String getFileName(Part part) throws IssuePostMailValidationException {
		String fileName = null;
		try {
			fileName = part.getFileName();
		} catch (MessagingException e) {
			if (log.isWarnEnabled()) {
				log.warn(e, e);
			}
			throw new IssuePostMailValidationException("err.issuepostmail.failed.get.attachment.name", e);
		}
		if (StringUtils.isNotEmpty(fileName)) {
			try {
				fileName = MimeUtility.decodeText(fileName);
			} catch (UnsupportedEncodingException e) {
				if (log.isInfoEnabled()) {
					log.info(e, e);
				}
			}
		}
		return fileName;
	}

	/**
	 * Mutable accumulator for one message, filled during the header pass and the recursive part
	 * walk, then read once by toMail.
	 */
	private static class Context {
		private final List<InternetAddress> tos = new ArrayList<InternetAddress>();
		private final List<InternetAddress> ccs = new ArrayList<InternetAddress>();
		private final List<InternetAddress> bccs = new ArrayList<InternetAddress>();
		private final List<Attachment> attachments = new ArrayList<Attachment>();

		private InternetAddress from;
		private InternetAddress replyTo;
		private String subject;
		private String charset;
		private String body;

		public void addAllTo(List<InternetAddress> tos) {
			this.tos.addAll(tos);
		}

		public void addAllCc(List<InternetAddress> ccs) {
			this.ccs.addAll(ccs);
		}

		public void addAllBcc(List<InternetAddress> bccs) {
			this.bccs.addAll(bccs);
		}

		public void setFrom(InternetAddress from) {
			this.from = from;
		}

		public void setReplyTo(InternetAddress replyTo) {
			this.replyTo = replyTo;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public void setCharset(String charset) {
			this.charset = charset;
		}

		public void setBody(String body) {
			this.body = body;
		}

		public void addAttachment(Attachment attachment) {
			attachments.add(attachment);
		}

		public List<Attachment> getAttachments() {
			return attachments;
		}

		/**
		 * When no charset was found, or it was empty, utf-8 is used.
		 */
		public Mail toMail() {
			final Mail mail = new Mail();
			for (InternetAddress to : tos) {
				mail.addTo(to);
			}
			for (InternetAddress cc : ccs) {
				mail.addCc(cc);
			}
			for (InternetAddress bcc : bccs) {
				mail.addBcc(bcc);
			}
			mail.setFrom(from);
			mail.setReplyTo(replyTo);
			mail.setSubject(subject);
			if (StringUtils.isEmpty(charset)) {
				mail.setCharset("utf-8");
			} else {
				mail.setCharset(charset);
			}
			mail.setText(body);

			if (body != null) {
				// Converts every line break form to LF. The alternation tries CRLF first so that
				// it becomes one LF, not two. For example, "a\r\nb\rc" becomes "a\nb\nc".
				String replaecedText = body.replaceAll("\r\n|[\n\r\u2028\u2029\u0085]", "\n");
				mail.setText(replaecedText);
			}

			return mail;
		}

		/**
		 * A non-null body makes analyze skip all later text parts, so the first text part found
		 * wins.
		 */
		public boolean hasText() {
			return body != null;
		}
	}

}
