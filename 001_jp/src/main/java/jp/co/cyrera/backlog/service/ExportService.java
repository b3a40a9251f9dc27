/*
 * Builds exporters that write chosen issues as CSV or XLS into a caller's stream. Nothing is
 * written until doExport is called on the returned Exporter.
 */
package jp.co.cyrera.backlog.service;

import java.io.OutputStream;

public interface ExportService {

	Exporter getExportCsv(Integer[] issueIds, OutputStream os, boolean forceNew) throws Exception;

	/**
	 * The WithAttributes forms also take the project id of the issues.
	 */
	Exporter getExportCsvWithAttributes(Integer[] issueIds, OutputStream os, Integer projectId, boolean forceNew)
			throws Exception;

	Exporter getExportXls(Integer[] issueIds, OutputStream os, boolean forceNew) throws Exception;

	Exporter getExportXlsWithAttributes(Integer[] issueIds, OutputStream os, Integer projectId, boolean forceNew)
			throws Exception;

	public String getFileName(String extension);

	public interface Exporter {

		void doExport() throws Exception;
	}

}
