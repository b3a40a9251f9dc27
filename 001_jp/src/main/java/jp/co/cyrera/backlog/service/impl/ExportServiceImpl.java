/*
 * The four factory methods only build an exporter, and nothing is read or written until the caller
 * runs doExport. doExport chooses the plain or the attribute-aware generator by whether a project
 * ID was given. It opens the output, writes the header and then one line per issue ID, loading
 * issues one at a time and skipping any that load as null. It closes the output in a finally
 * block. CsvExporter and XlsExporter supply only open, writeLine and close. converterMap is filled
 * through four setters and shared by every export this service creates.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.TextProvider;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.TextViewValueConverter;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.ExportService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.support.ExportValueConverter;
import jp.co.cyrera.backlog.support.PoiStreamingSupport;
import jp.co.cyrera.backlog.util.DateFormatUtil;

import org.apache.velocity.tools.generic.DateTool;

/**
 * 課題の CSV / Excel エクスポート。1 行の中身は ExportLineGenerator (属性付きは
 * AttributeExportLineGenerator) が作り、ここでは課題を 1 件ずつ読んで書き出す。
 * <p>
 * 各 factory の boolean (呼び出し側では親子課題を使うかどうか) が false なら親課題 ID の列を出さない。
 */
public class ExportServiceImpl extends BaseService implements ExportService {

	/** Excel で開けるよう CSV は Windows-31J、改行は CRLF */
	private static final String CSV_ENCODING = "Windows-31J";

	/**
	 * The number of comment columns in every export.
	 */
	private static final int COMMENT_COUNT = 5;

	private IssueService issueService;

	private AttributeService attributeService;

	/**
	 * Each converter setter stores its converter under one of the names BASE_COLUMNS uses: object,
	 * date, datetime or list.
	 */
	private final Map<String, ExportValueConverter> converterMap = new HashMap<String, ExportValueConverter>();

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public void setAttributeService(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	public void setObjectConverter(ExportValueConverter converter) {
		converterMap.put("object", converter);
	}

	public void setDateConverter(ExportValueConverter converter) {
		converterMap.put("date", converter);
	}

	public void setDatetimeConverter(ExportValueConverter converter) {
		converterMap.put("datetime", converter);
	}

	public void setListConverter(ExportValueConverter converter) {
		converterMap.put("list", converter);
	}

	@Override
	public Exporter getExportCsv(Integer[] issueIds, OutputStream os, boolean forceNew) throws Exception {
		// A null project ID gives the plain generator, with no attribute columns.
		return new CsvExporter(issueIds, os, null, forceNew);
	}

	@Override
	public Exporter getExportCsvWithAttributes(Integer[] issueIds, OutputStream os, Integer projectId, boolean forceNew)
			throws Exception {
		return new CsvExporter(issueIds, os, projectId, forceNew);
	}

	@Override
	public Exporter getExportXls(Integer[] issueIds, OutputStream os, boolean forceNew) throws Exception {
		return new XlsExporter(issueIds, os, null, forceNew);
	}

	@Override
	public Exporter getExportXlsWithAttributes(Integer[] issueIds, OutputStream os, Integer projectId, boolean forceNew)
			throws Exception {
		return new XlsExporter(issueIds, os, projectId, forceNew);
	}

	/**
	 * "Backlog-Issues-20240131-0915.csv" の形。PoiStreamingSupport が書くのは .xlsx なので "xls" は "xlsx" にする。
	 */
	@Override
	public String getFileName(String extension) {
		String ext = "xls".equals(extension) ? "xlsx" : extension;
		// The time used is the current time in the JVM's default time zone.
		return "Backlog-Issues-" + new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date()) + "." + ext;
	}

	/**
	 * projectId が null でなければそのプロジェクトの属性の列を含める。
	 */
	private abstract class AbstractExporter implements Exporter {

		private final Integer[] issueIds;
		private final Integer projectId;
		/**
		 * When false, the last base column, the parent issue ID, is removed from the header and
		 * from every line.
		 */
		private final boolean useParentIssue;

		AbstractExporter(Integer[] issueIds, Integer projectId, boolean useParentIssue) {
			this.issueIds = issueIds;
			this.projectId = projectId;
			this.useParentIssue = useParentIssue;
		}

		@Override
		public void doExport() throws Exception {
			TextProvider textProvider = getTextProvider();
			// One formatter is made per run and is used by the generator for comment dates.
			DateFormatUtil dateUtil = new DateFormatUtil(new DateTool(), null);
			ExportLineGenerator generator;
			AttributeExportLineGenerator attributeGenerator = null;
			TextViewValueConverter viewConverter = null;
			if (projectId == null) {
				generator = new ExportLineGenerator(textProvider, converterMap, dateUtil, COMMENT_COUNT);
			} else {
				// Built once per run from the project's attribute map and reused for every issue.
				viewConverter = new TextViewValueConverter(attributeService.getAttributeMap(projectId), textProvider);
				attributeGenerator = new AttributeExportLineGenerator(textProvider, converterMap, dateUtil, COMMENT_COUNT,
						attributeService.getAttributesByProjectId(projectId), null);
				generator = attributeGenerator;
			}
			// 親課題 ID は基本項目の最後の列
			int parentColumn = useParentIssue ? -1 : generator.createBaseHeader().size() - 1;
			// open comes before try, so close runs only once the output has been opened.
			open();
			try {
				writeLine(removeColumn(generator.createHeader(), parentColumn));
				for (Integer issueId : issueIds) {
					Issue issue = issueService.getIssue(issueId);
					if (issue == null) {
						continue;
					}
					if (attributeGenerator != null) {
						// View support is rebuilt for each issue from a one-element list, so
						// attribute values are looked up one issue at a time.
						attributeGenerator.setViewSupport(attributeService.createAttributeViewSupport(projectId,
								Collections.singletonList(issue), viewConverter));
					}
					writeLine(removeColumn(generator.createLine(issue), parentColumn));
				}
			} finally {
				close();
			}
		}

		private List<String> removeColumn(List<String> line, int column) {
			if (column >= 0) {
				// Removes the cell in place from the generator's list, which shifts later cells
				// left by one.
				line.remove(column);
			}
			return line;
		}

		/** ここで初めて出力先に書き始める */
		abstract void open() throws IOException;

		abstract void writeLine(List<String> line) throws IOException;

		abstract void close() throws IOException;
	}

	/**
	 * 値はすべて "" で囲み、中の " は "" にする。
	 */
	private class CsvExporter extends AbstractExporter {

		private final OutputStream os;
		private Writer writer;

		CsvExporter(Integer[] issueIds, OutputStream os, Integer projectId, boolean useParentIssue) {
			super(issueIds, projectId, useParentIssue);
			this.os = os;
		}

		@Override
		void open() throws IOException {
			// Closing this writer in close also closes os.
			writer = new BufferedWriter(new OutputStreamWriter(os, CSV_ENCODING));
		}

		@Override
		void writeLine(List<String> line) throws IOException {
			for (int i = 0; i < line.size(); i++) {
				if (i > 0) {
					writer.write(",");
				}
				// A null cell becomes an empty quoted field.
				String value = line.get(i) == null ? "" : line.get(i);
				// For example, a"b is written as "a""b".
				writer.write("\"" + value.replace("\"", "\"\"") + "\"");
			}
			writer.write("\r\n");
		}

		@Override
		void close() throws IOException {
			writer.close();
		}
	}

	private class XlsExporter extends AbstractExporter {

		private final OutputStream os;
		private PoiStreamingSupport support;

		XlsExporter(Integer[] issueIds, OutputStream os, Integer projectId, boolean useParentIssue) {
			super(issueIds, projectId, useParentIssue);
			this.os = os;
		}

		@Override
		void open() throws IOException {
			support = new PoiStreamingSupport(os);
			// The sheet is created before any row is written.
			support.createSheet();
		}

		@Override
		void writeLine(List<String> line) throws IOException {
			support.setLines(line);
		}

		@Override
		void close() throws IOException {
			support.close();
		}
	}
}
