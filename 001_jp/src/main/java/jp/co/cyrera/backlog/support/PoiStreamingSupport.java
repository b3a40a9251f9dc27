/*
 * Writes an .xlsx spreadsheet as a stream. POI builds an empty workbook with two cell styles, and
 * that workbook is saved to a temporary file. Every zip entry of that file except the single
 * worksheet is copied into the output zip, and the worksheet XML is then written by hand, one row
 * at a time. Calls must go in this order: constructor, createSheet once, any number of setLines,
 * then close. The rowIndex and columnIndex counters produce each cell reference, and the style
 * indexes written into cells point at styles saved in the copied template.
 */
package jp.co.cyrera.backlog.support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.loom.core.IORuntimeException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class PoiStreamingSupport {

	private static final String XML_ENCODING = "UTF-8";
	private static final String TMPL_FILE_TEMP_PREFIX = "backlog-poi-template";
	private static final Log LOG = LogFactory.getLog(PoiStreamingSupport.class);

	/**
	 * Styles must be created here, before createSheet saves the template, so that their indexes
	 * exist in the copied styles part.
	 */
	public PoiStreamingSupport(OutputStream os) {
		try {
			zos = new ZipOutputStream(os);
			writer = new OutputStreamWriter(zos, XML_ENCODING);
		} catch (UnsupportedEncodingException e) {
			LOG.error(e, e);
			throw new IORuntimeException(e);
		}

		workbook = new XSSFWorkbook();

		// normalStyle
		normalStyle = workbook.createCellStyle();
		normalStyle.setWrapText(true);
		normalStyle.setVerticalAlignment(VerticalAlignment.TOP);
		// set Arial Unicode MS Font
		Font font = workbook.createFont();
		font.setFontName("Arial Unicode MS");
		normalStyle.setFont(font);

		// dateStyle
		dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(workbook.createDataFormat().getFormat(
				"m/d/yy h:mm"));
	}

	public void createSheet() throws IOException {

		// Only one worksheet entry can be streamed, so a second call is refused instead of
		// producing a second sheet.
		if (sheet != null) {
			throw new IllegalStateException(
					"Already exists one sheet. only one sheet supported");
		}

		sheet = workbook.createSheet();
		sheetRef = sheet.getPackagePart().getPartName().getName();

		// The template only supplies POI's package parts, and close deletes it.
		tmplFile = File.createTempFile(TMPL_FILE_TEMP_PREFIX, ".xlsx");

		FileOutputStream fos = new FileOutputStream(tmplFile);
		workbook.write(fos);
		fos.close();

		// create template-file all entries
		String entry = sheetRef.substring(1); // 上記取得したzipファイルパス("/xl/worksheets/sheetN.xml")の先頭'/'を取り除く
		ZipFile zip = new ZipFile(tmplFile);
		try {
			// 元ファイルのエントリをすべてコピー zos(すでに一部書き込みが行われていることもある)に転記
			Enumeration<ZipEntry> en = (Enumeration<ZipEntry>) zip.entries();
			while (en.hasMoreElements()) {
				ZipEntry ze = en.nextElement();
				// The sheet part is skipped because ZipOutputStream rejects a second entry with
				// the same name; its content is written below instead.
				if (!ze.getName().equals(entry)) {
					zos.putNextEntry(new ZipEntry(ze.getName())); // 1.zos に コピー後のエントリ名(ze)を指定。
					InputStream is = zip.getInputStream(ze);
					IOUtils.copy(is, zos); // 2.zos と ze からの is をコピー
					is.close();
				}
			}
		} finally {
			zip.close();
		}

		// シートエントリを作成(poiが吐き出したエントリを確実に上書きするため、zosに対し後から書き足す)
		zos.putNextEntry(new ZipEntry(entry));
		// 先頭
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");
		// The sheetData element is left open: setLines adds rows inside it and close writes the
		// closing tags.
		writer.write("<sheetData>\n");
	}

	/**
	 * Writes one row whose r attribute is 1-based, so the first call writes row 1, and columnIndex
	 * restarts at 0 for each row. An empty list still writes an empty row and advances rowIndex.
	 */
	public void setLines(List<?> list) throws IOException {
		writer.write("<row r=\"" + (rowIndex + 1) + "\">\n");

		columnIndex = 0;
		for (int i = 0; i < list.size(); i++) {
			Object object = list.get(i);
			setValue(object);
			columnIndex++;
		}

		writer.write("</row>\n");

		rowIndex++;

	}

	public void setLines(String[] values) throws IOException {
		setLines(Arrays.asList(values));
	}

	/**
	 * Finishes the worksheet XML, closes the streams and deletes the template file, so nothing can
	 * be written after this.
	 */
	public void close() throws IOException {

		if (null != writer) {
			writer.write("</sheetData>");
			writer.write("</worksheet>");
			writer.close();
		}

		if (null != zos) {
			zos.close();
		}

		if (tmplFile != null && tmplFile.exists()) {
			tmplFile.delete();
		}
	}

	/**
	 * Null becomes an empty text cell and Integer is widened to double. Any other type, such as
	 * Long, throws BacklogRuntimeException.
	 */
	private void setValue(Object object) throws IOException {
		if (object == null) {
			setValue("");
		} else if (object instanceof Date) {
			setValue((Date) object);
		} else if (object instanceof String) {
			setValue((String) object);
		} else if (object instanceof Integer) {
			setValue(((Integer) object).intValue());
		} else if (object instanceof Double) {
			setValue(((Double) object).doubleValue());
		} else {
			throw new BacklogRuntimeException(
					"err.poisupport.setvalue.illegaltype");
		}
	}

	private void setValue(String value) throws IOException {

		// Text longer than Excel's per-cell limit is shortened by abbreviate, which ends it with
		// an ellipsis, before it is escaped.
		value = escapeXml(StringUtils.abbreviate(value,
				SpreadsheetVersion.EXCEL2007.getMaxTextLength()));

		// CellReference turns the zero-based pair into A1 notation; for example, row 2, column 27
		// gives AB3.
		String ref = new CellReference(rowIndex, columnIndex)
				.formatAsString();

		// Inline strings keep the text inside the cell itself, so no shared strings table has to
		// be built.
		writer.write("<c r=\"" + ref + "\" t=\"inlineStr\" s=\""
				+ normalStyle.getIndex() + "\"");
		writer.write(">");
		writer.write("<is><t>" + value + "</t></is>");
		writer.write("</c>");
	}

	private void setValue(Date value) throws IOException {

		String t, v;
		String ref = new CellReference(rowIndex, columnIndex)
				.formatAsString();

		t = "n";
		// The date is stored as an Excel serial number in the 1900 date system, and dateStyle
		// displays it as m/d/yy h:mm.
		v = String.valueOf(DateUtil.getExcelDate(value, false));
		writer.write("<c r=\"" + ref + "\" t=\"" + t + "\" s=\""
				+ dateStyle.getIndex() + "\"");
		writer.write(">");
		writer.write("<v>" + v + "</v>");
		writer.write("</c>");
	}

	private void setValue(double value) throws IOException {

		String t, v;
		String ref = new CellReference(rowIndex, columnIndex)
				.formatAsString();

		if (Double.isInfinite(value)) {
			// Excel does not support positive/negative infinities,
			// rather, it gives a #DIV/0! error in these cases.
			v = FormulaError.DIV0.getString();
			t = "e";
		} else if (Double.isNaN(value)) {
			v = FormulaError.NUM.getString();
			t = "e";
		} else {
			// Finite values are written as Java's decimal text, so an int 5 arrives here as 5.0
			// and is written as 5.0.
			v = String.valueOf(value);
			t = "n";
		}

		writer.write("<c r=\"" + ref + "\" t=\"" + t + "\" s=\""
				+ normalStyle.getIndex() + "\"");
		writer.write(">");
		writer.write("<v>" + v + "</v>");
		writer.write("</c>");

	}

	private void setValue(int value) throws IOException {
		setValue((double) value);
	}

	/**
	 * Keeps tab, LF and CR, drops every other control character, then turns CRLF and lone CR into
	 * LF before XML escaping. For example, a, CR, LF, b, U+0001, & becomes a, LF, b, &amp;.
	 */
	String escapeXml(String s) {
		StringBuilder buf = new StringBuilder();
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			// drop control characters other than tab and line breaks
			if (Character.isISOControl(c)) {
				if (c == '\t' || c == '\n' || c == '\r') {
					buf.append(c);
				}
			} else {
				buf.append(c);
			}
		}
		return StringEscapeUtils
				.escapeXml(buf.toString().replaceAll("\\r\\n|\\r", "\n"));
	}

	/**
	 * zos carries the whole package; writer wraps it in UTF-8 and is used only for the worksheet
	 * XML.
	 */
	private final ZipOutputStream zos;
	private final Writer writer;
	private int rowIndex;
	private int columnIndex;

	private XSSFWorkbook workbook;
	private XSSFSheet sheet;
	private String sheetRef;
	private XSSFCellStyle normalStyle;
	private XSSFCellStyle dateStyle;
	private File tmplFile;

}
