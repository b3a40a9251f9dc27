/*
 * Builds an A4 PDF in memory: a title and an optional update time are written first, then every
 * element that HTMLWorker parses from the HTML, with img sources resolved by the given providers.
 * The font named by the system property is registered once under a fixed alias and used with
 * Identity-H encoding for the body style and both header fonts; without it, built-in Helvetica is
 * used. Any failure surfaces as the project's runtime exception with the key
 * err.wiki.pdf.convertError.
 */
package jp.co.cyrera.backlog.util.pdf;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.cyrera.backlog.BacklogRuntimeException;

import com.lowagie.text.DocListener;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.html.simpleparser.ChainedProperties;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.ImageProvider;
import com.lowagie.text.html.simpleparser.StyleSheet;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

/**
 * iText の HTMLWorker で HTML を PDF にする。
 * 日本語などを出すフォント（TrueType）はシステムプロパティ backlog.pdf.font で指定する。
 */
public class PdfUtils {

	private static final String FONT_PROPERTY = "backlog.pdf.font";

	private static final String FONT_ALIAS = "backlog-pdf-font";

	/**
	 * @param html HTMLWorker が読める HTML
	 * @param title 文書のタイトル（先頭に見出しとして出す）
	 * @param updated 更新日時（見出しの下に出す）。null なら出さない
	 * @param imageProviders img の画像を返すもの。前から順に試し、最初に返った画像を使う
	 */
	public static byte[] html2pdf(String html, String title, Date updated, final ImageProvider[] imageProviders) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Margins of 36 points are half an inch on each side.
		Document document = new Document(PageSize.A4, 36, 36, 36, 36);
		try {
			// The writer is attached before open() so the content goes into out.
			PdfWriter.getInstance(document, out);
			document.addTitle(title);
			document.addCreationDate();
			document.open();

			StyleSheet style = new StyleSheet();
			String face = registerFont();
			if (face != null) {
				style.loadTagStyle("body", "face", face);
				style.loadTagStyle("body", "encoding", BaseFont.IDENTITY_H);
			}
			// Identity-H with embedding draws non-Latin glyphs from the registered TrueType font;
			// titles are 16 pt bold and the date 9 pt.
			Font titleFont = face != null ? FontFactory.getFont(face, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, 16, Font.BOLD)
					: FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16);
			Font dateFont = face != null ? FontFactory.getFont(face, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, 9)
					: FontFactory.getFont(FontFactory.HELVETICA, 9);
			document.add(new Paragraph(title, titleFont));
			if (updated != null) {
				// A fresh SimpleDateFormat on each call, since instances must not be shared
				// between threads; the time is shown in the JVM default time zone.
				document.add(new Paragraph(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(updated), dateFont));
			}

			HashMap<String, Object> props = new HashMap<String, Object>();
			props.put("img_provider", new ImageProvider() {
				public Image getImage(String src, HashMap h, ChainedProperties cprops, DocListener doc) {
					// Providers are tried in array order; if every one gives null, null is
					// returned to HTMLWorker.
					for (ImageProvider provider : imageProviders) {
						Image image = provider.getImage(src, h, cprops, doc);
						if (image != null) {
							return image;
						}
					}
					return null;
				}
			});
			List<?> elements = HTMLWorker.parseToList(new StringReader(html), style, props);
			for (Object element : elements) {
				document.add((Element) element);
			}
			// close() finishes the PDF, so out holds the complete file only after it.
			document.close();
		} catch (Exception e) {
			throw new BacklogRuntimeException("err.wiki.pdf.convertError", e);
		}
		return out.toByteArray();
	}

	/**
	 * 設定されたフォントを登録して名前を返す。設定が無ければ null（iText の標準フォント）
	 */
	private static synchronized String registerFont() {
		// synchronized so that concurrent first calls register the font only once; after that, a
		// changed property path is ignored because the alias is already registered.
		String path = System.getProperty(FONT_PROPERTY);
		if (path == null || path.isEmpty()) {
			return null;
		}
		if (!FontFactory.isRegistered(FONT_ALIAS)) {
			FontFactory.register(path, FONT_ALIAS);
		}
		return FONT_ALIAS;
	}
}
