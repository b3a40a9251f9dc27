/*
 * Builds a PDF from a wiki page's HTML. build strips control characters and wraps the HTML in a
 * root div. convertITextHtml then rewrites the DOM for the iText HTML parser, and the result goes
 * to PdfUtils.html2pdf together with two image providers. The rewrite turns links into numbered
 * footnotes and pre and blockquote blocks into one-cell tables. It also replaces iframes and
 * unreachable PATTERN_CACOO_IMAGE images with links, and adds named anchors before headings.
 * During layout, WikiImageProvider serves icons from the web app's /images directory and
 * attachment images the login user may read. The current HttpServletRequest is taken from the S2
 * container, so a request must be active.
 */
package jp.co.cyrera.backlog.service.wiki.impl;

import com.lowagie.text.DocListener;
import com.lowagie.text.Image;
import com.lowagie.text.html.simpleparser.ChainedProperties;
import com.lowagie.text.html.simpleparser.ImageProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.xpath.XPath;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dto.ThumbnailDto;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageAttachment;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.PageAttachmentService;
import jp.co.cyrera.backlog.service.ThumbnailService;
import jp.co.cyrera.backlog.service.wiki.WikiPdfBuilder;
import jp.co.cyrera.backlog.util.DomUtil;
import jp.co.cyrera.backlog.util.EncodeUtil;
import jp.co.cyrera.backlog.util.HTMLEntityResolver;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.util.pdf.PdfUtils;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class WikiPdfBuilderImpl implements WikiPdfBuilder {

	private static final Log log = LogFactory.getLog(WikiPdfBuilderImpl.class);
	/**
	 * Group 1 captures Image or Thumb and group 2 the numeric attachment id. The pattern is used
	 * with find, so other text may surround the match.
	 */
	private static final Pattern PATTERN_SRC_IMAGE_ID = Pattern.compile("ViewWikiAttachment(Image|Thumb)\\.action\\?.*attachmentId=([0-9]+)");
	/**
	 * Used with matches, so the whole src must be exactly one diagram path, with no query string
	 * or extra segment.
	 */
	private final Pattern PATTERN_CACOO_IMAGE = Pattern.compile("^https://cacoo.com/diagrams/[^/]+$");

	private S2Container s2container;
	private PageAttachmentService pageAttachmentService;
	protected AuthorizationService authorizationService;
	private ThumbnailService thumbnailService;

	public void setS2Container(S2Container s2container) {
		this.s2container = s2container;
	}

	public void setPageAttachmentService(PageAttachmentService pageAttachmentService) {
		this.pageAttachmentService = pageAttachmentService;
	}

	public void setAuthorizationService(AuthorizationService authorizationService) {
		this.authorizationService = authorizationService;
	}

	public void setThumbnailService(ThumbnailService thumbnailService) {
		this.thumbnailService = thumbnailService;
	}

	@Override
	public byte[] build(final User loginUser, final Page page, String projectKey, String wikiOriginalHtml) {
		// The wrapping div gives the document a single root element, which the /div lookup uses as
		// the place to append footnotes.
		String originalHtml = "<div>" + StringUtil.removeControl(wikiOriginalHtml) + "</div>";
		String html = convertITextHtml(originalHtml);
		// A new WikiImageProvider is made for each build; it carries the login user for attachment
		// permission checks.
		return PdfUtils.html2pdf(html, page.getName(), page.getUpdated(), new ImageProvider[] {
				new WikiImageProvider(loginUser),
				new CacooImageProvider()
		});
	}

	/**
	 * Loads images whose src matches PATTERN_CACOO_IMAGE directly from that URL. A load failure is
	 * logged as a warning and, like a non-matching src, yields null.
	 */
	class CacooImageProvider implements ImageProvider {

		@Override
		public Image getImage(String src, HashMap h, ChainedProperties cprops, DocListener doc) {
			Matcher m = PATTERN_CACOO_IMAGE.matcher(src);
			if(m.matches()){
				try {
					return Image.getInstance(src);
				} catch (Exception e) {
					log.warn(e, e);
				}
			}

			return null;
		}
	}

	/**
	 * Resolves img sources during PDF layout. Paths under the context's /images are read from
	 * disk, attachment URLs are loaded through PageAttachmentService after a read-permission
	 * check, and anything else yields null. Any exception is logged and also yields null, so a bad
	 * image is left out rather than failing the whole PDF.
	 */
	class WikiImageProvider implements ImageProvider {
		private User loginUser = null;
		public WikiImageProvider(User loginUser) {
			this.loginUser = loginUser;
		}

		/* (非 Javadoc)
		 * @see com.lowagie.text.html.simpleparser.ImageProvider#getImage(java.lang.String, java.util.HashMap, com.lowagie.text.html.simpleparser.ChainedProperties, com.lowagie.text.DocListener)
		 */
		@Override
		public Image getImage(String src, HashMap h, ChainedProperties props, DocListener l) {
			try {
				String prefix = getRequest().getContextPath() + "/images";
				if (src.startsWith(prefix)) {
					// assume icon
					String srcPath = src.substring(getRequest().getContextPath().length());
					String realPath = getRequest().getRealPath(srcPath);
					// Canonical paths resolve .. segments, so the prefix check below sees the
					// file's real location.
					File imageFile = new File(realPath).getCanonicalFile();
					File imagesDir = new File(getRequest().getRealPath("/images")).getCanonicalFile();
					// Appending the separator stops a sibling directory such as /imagesX from
					// passing as inside /images; files outside that directory are refused.
					if (!imageFile.getPath().startsWith(imagesDir.getPath() + File.separator)) {
						return null;
					}
					byte[] bytes = FileUtils.readFileToByteArray(imageFile);
					return Image.getInstance(bytes);
				} else {
					Matcher m = PATTERN_SRC_IMAGE_ID.matcher(src);

					// find matches anywhere in src. For example,
					// /ctx/ViewWikiAttachmentThumb.action?projectKey=A&attachmentId=42 gives type
					// Thumb and id 42.
					if (!m.find()) {
						return null;
					}

					String type = m.group(1);
					String idStr = m.group(2);

					// The pattern admits only digits, but a number beyond int range throws
					// NumberFormatException, which the outer catch turns into null.
					Integer attachmentId = Integer.valueOf(idStr);
					if (attachmentId == null) {
						return null;
					}

					PageAttachment attachment = pageAttachmentService.getAttachment(attachmentId);

					// Missing and unreadable attachments take the same path: an info log with the
					// id and user id, then null.
					if (attachment == null || !authorizationService.canReadPageAttachment(loginUser, attachment)) {
						log.info("権限のないユーザがWiki添付ファイルをPDFで使用しようとしました "
								+ "[pageAttachmentId="
								+ attachmentId
								+ ", user.id="
								+ loginUser.getId()
								+"]");
						return null;
					}

					if (!attachment.isImage()) {
						log.info("画像でないWiki添付ファイルをPDFで使用しようとしました。["
							+ attachment.getName()
							+ "]");
						return null;
					}

					// The image is built from the full attachment bytes. The thumbnail is decoded
					// only to get a width and height, which are written into h to size the image.
					Image image = Image.getInstance(attachment.getContent());

					// Thumb sources take the size of the 100 thumbnail; Image sources take the
					// size of the 495 by 730 thumbnail.
					if (type.equals("Thumb")) {
						ThumbnailDto thumbnail = thumbnailService.getThumb(attachment, 100);
						BufferedImage bi = ImageUtils.createImage(thumbnail.getData());
						h.put("width", String.valueOf(bi.getWidth()));
						h.put("height", String.valueOf(bi.getHeight()));
					} else {
						ThumbnailDto thumbnail = thumbnailService.getThumb(attachment, 495, 730);
						BufferedImage bi = ImageUtils.createImage(thumbnail.getData());
						h.put("width", String.valueOf(bi.getWidth()));
						h.put("height", String.valueOf(bi.getHeight()));
					}
					return image;
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return null;
			}
		}

	}

	/**
	 * Wiki の HTML を iText 用の HTML に変換します。
	 */
	String convertITextHtml(String originalHtml) {
		try {
			// Tabs become four spaces and &#39; becomes &apos;, and HTMLEntityResolver.replace
			// runs on the result before XML parsing.
			String preHtml = StringUtils.replace(originalHtml, "\t", "    ");
			preHtml = HTMLEntityResolver.replace(StringUtils.replace(preHtml, "&#39;", "&apos;"));

			Document doc = DomUtil.parse(preHtml);
			XPath xpath = DomUtil.newXPath();

			Node body = DomUtil.xpath(doc, xpath, "/div").get(0);

			// Every table is given class table.
			for (Node node : DomUtil.xpath(doc, xpath, "//table")) {
				DomUtil.setAttribute(node, "class", "table");
			}

			// Footnote numbers start at 1 and follow the document order of qualifying links.
			int fnNo = 1;
			for (Node node : DomUtil.xpath(doc, xpath, "//a")) {
				String href = Element.class.cast(node).getAttribute("href");

				String fullPath = null;
				// Root-relative hrefs lose the context path and gain the base URL, so /ctx/x
				// becomes base + /x. Hrefs outside the context path are left as they are.
				if (StringUtils.isNotEmpty(href) && !href.startsWith("//")
						&& href.startsWith(getRequest().getContextPath() + "/")) {
					// if relative path, set full path
					// for html2pdf
					String ctxPathRemovedUri = href.substring(getRequest().getContextPath().length());
					// Protocol-relative hrefs starting with // never reach here. For context /app,
					// /app/view?id=3 becomes the base URL plus /view?id=3.
					fullPath = ServletUtil.getBaseUrl(getRequest()) + ctxPathRemovedUri;
					DomUtil.setAttribute(node, "href", fullPath);
				} else {
					// Other hrefs, empty ones included, are used for the footnote exactly as
					// written.
					fullPath = href;
				}

				if (
						// empty href is ignored.
						StringUtils.isNotEmpty(href)
						// if text == href, it be ignored too.
						&& !href.equals(node.getTextContent())
						// 内部リンクは対象外
						&& !href.startsWith("#")
						) {

					// set footnote number
					Element span = doc.createElement("span");
					span.setTextContent("[" + fnNo + "]");
					// Inserting the span before the link and then moving the link before the span
					// leaves the marker after the link, as in link[1].
					node.getParentNode().insertBefore(span, node);
					node.getParentNode().insertBefore(node, span);

					// Add footnote
					Element br = doc.createElement("br");
					// Each footnote starts on a new line at the end of the root div. The first one
					// is also preceded by a heading with the localized links label.
					body.appendChild(br);
					if (fnNo == 1) {
						Element h1 = doc.createElement("h1");
						h1.setTextContent(TextProviderUtil.getTextProvider().getText("lbl.wiki.pdf.links"));
						body.appendChild(h1);
					}

					Element fnLabel = doc.createElement("span");
					// A footnote reads as [n], the link text and a comma, then the full URL. The
					// URL is shown decoded but linked unchanged.
					fnLabel.setTextContent("[" + fnNo + "] " + node.getTextContent() + ", ");
					body.appendChild(fnLabel);

					Element a = doc.createElement("a");
					DomUtil.setAttribute(a, "href", fullPath);
					a.setTextContent(EncodeUtil.decodeUrl(fullPath));
					body.appendChild(a);

					fnNo++;
				}
			}

			// preのDomをいったん削除。ラップするデザインにする。
			for (Node node : DomUtil.xpath(doc, xpath, "//pre")) {
				// Each pre is rebuilt from its text alone, as one text node and one br per line,
				// so any markup nested inside it is dropped. Removing the trailing newline first
				// avoids an empty last line, while splitPreserveAllTokens keeps inner blank lines:
				// "a\n\nb\n" gives a, an empty line and b.
				Element newPreNode = doc.createElement("pre");

				for (String line : StringUtils.splitPreserveAllTokens(StringUtils.removeEnd(node.getTextContent(), "\n"), "\n")) {
					Text textNode = doc.createTextNode(line);
					newPreNode.appendChild(textNode);

					Element brNode = doc.createElement("br");
					newPreNode.appendChild(brNode);
				}

				node.getParentNode().replaceChild(newPreNode, node);
			}

			// This runs after the pre rebuild, so the rebuilt pre elements are the ones wrapped.
			// Each pre and each blockquote is replaced by a table of class pre whose single cell
			// holds its children.
			toTable(doc, xpath, "//pre");
			toTable(doc, xpath, "//blockquote");

			// For headings h1 to h6, the text is trimmed and an anchor is inserted before the
			// heading. The anchor is named by the heading's id, contains a single space and has a
			// title such as h2_Heading text.
			for (int i = 1; i < 7; i++) {
				for (Node node : DomUtil.xpath(doc, xpath, "//h" + i)) {
					DomUtil.trimTextContent(node);

					Element a = doc.createElement("a");
					a.setTextContent(" ");
					DomUtil.setAttribute(a, "name", DomUtil.getAttribute(node, "id"));
					DomUtil.setAttribute(a, "title", node.getNodeName() + "_" + node.getTextContent());
					node.getParentNode().insertBefore(a, node);
				}
			}

			for (Node node : DomUtil.xpath(doc, xpath, "//li")) {
				DomUtil.trimTextContent(node);
			}

			// convert iframe to hyperlink.
			for (Node node : DomUtil.xpath(doc, xpath, "//iframe")) {
				// The replacement link shows the decoded src but points at the src unchanged.
				String src = DomUtil.getAttribute(node, "src");
				Element link = doc.createElement("a");
				link.setAttribute("href", src);
				link.setTextContent(EncodeUtil.decodeUrl(src));

				node.getParentNode().replaceChild(link, node);
			}

			// convert to hyperlink when cacoo does not accessed from the server
			for (Node node : DomUtil.xpath(doc, xpath, "//img")) {
				String src = DomUtil.getAttribute(node, "src");
				Matcher m = PATTERN_CACOO_IMAGE.matcher(src);
				if (m.matches()) {
					// Each matching image costs one HEAD request. Only a 200 response keeps the
					// image; otherwise it becomes a link and the thumbnail check is skipped.
					if (!canAccess(src)) {
						Element link = doc.createElement("a");
						link.setAttribute("href", src);
						link.setTextContent(EncodeUtil.decodeUrl(src));

						node.getParentNode().replaceChild(link, node);
						continue;
					}
				}
				if (src.contains("ViewWikiAttachmentImage.action")) {
					String cssClass = DomUtil.getAttribute(node, "class");
					// Attachment images with the thumbnail class are pointed at the Thumb action,
					// so WikiImageProvider sizes them as thumbnails.
					if (cssClass.contains("loom-internal-image-thumbnail")) {
						DomUtil.setAttribute(node, "src", src.replaceFirst("ViewWikiAttachmentImage", "ViewWikiAttachmentThumb"));
					}
				}
			}

			String iTextHtml = DomUtil.toXml(doc);
			// XML宣言を除去
			iTextHtml = iTextHtml.replaceAll("<\\?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"\\?>", "");
			// 改行文字を除去
			iTextHtml = iTextHtml.replaceAll("\r\n|\r|\n", "");


			// The whole converted body goes into one top-aligned table cell.
			return "<html><body>" + "<table>" + "<tr><td valign=\"top\">" + iTextHtml + "</td></tr>" + "</table>"
					+ "</body></html>";
		} catch (Exception e) {
			// Any failure during conversion is logged and rethrown as BacklogRuntimeException with
			// the key err.wiki.pdf.convertError.
			log.error(e.getMessage(), e);
			throw new BacklogRuntimeException("err.wiki.pdf.convertError", e);
		}
	}

	/**
	 * Sends a HEAD request with a 3000 ms connection timeout and does not follow redirects, so a
	 * redirect status counts as inaccessible. Any exception also returns false, and the connection
	 * is released in finally whatever the outcome.
	 */
	boolean canAccess(String url) {
		HttpMethod method = null;
		try {
			HttpClient client = new HttpClient();
			client.setConnectionTimeout(3000);
			method = new HeadMethod(url);
			method.setFollowRedirects(false);

			client.executeMethod(method);

			if (method.getStatusCode() != 200) {
				return false;
			}

			return true;
		} catch (Exception e) {
			log.warn(e, e);
		} finally {
			if (method != null) {
				method.releaseConnection();
				method = null;
			}
		}

		return false;
	}

	/**
	 * Replaces each element matched by path with a table of class pre holding one row and one
	 * cell, and moves the element's children into that cell. Appending a child to the cell removes
	 * it from its old parent, so the children are taken through DomUtil.toList before they are
	 * moved.
	 */
	private static void toTable(Document doc, XPath xpath, String path) {
		for (Node node : DomUtil.xpath(doc, xpath, path)) {
			if (node instanceof Element) {
				Element table = doc.createElement("table");
				table.setAttribute("class", "pre");

				Element tr = doc.createElement("tr");
				Element td = doc.createElement("td");

				table.appendChild(tr);
				tr.appendChild(td);

				for (Node n : DomUtil.toList(node.getChildNodes())) {
					td.appendChild(n);
				}

				node.getParentNode().replaceChild(table, node);
			}
		}
	}

	/**
	 * Fetches the current request from the S2 container on every call rather than caching it.
	 */
	private final HttpServletRequest getRequest() {
		return (HttpServletRequest) s2container.getComponent(HttpServletRequest.class);
	}

}
