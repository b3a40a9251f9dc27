// Stand-in for Seasar2's CsvTableReader (not served by any registry): reads a CSV whose first record
// names the columns into a DataTable of String values (a missing trailing field is null).
package org.seasar.extension.dataset.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.seasar.extension.csv.CsvReader;
import org.seasar.extension.dataset.DataRow;
import org.seasar.extension.dataset.DataTable;
import org.seasar.framework.exception.IORuntimeException;

public class CsvTableReader {

	private final CsvReader reader;

	public CsvTableReader(CsvReader reader) {
		this.reader = reader;
	}

	public DataTable read() {
		try {
			final String[] columns = reader.readLine();
			final List<String[]> rows = new ArrayList<String[]>();
			if (columns != null) {
				for (String[] line = reader.readLine(); line != null; line = reader.readLine()) {
					rows.add(line);
				}
			}
			return new DataTable() {
				public int getRowSize() {
					return rows.size();
				}

				public DataRow getRow(int index) {
					final String[] values = rows.get(index);
					return new DataRow() {
						public Object getValue(String columnName) {
							for (int i = 0; i < columns.length; i++) {
								if (columns[i].trim().equalsIgnoreCase(columnName)) {
									return i < values.length ? values[i] : null;
								}
							}
							throw new IllegalArgumentException("no column " + columnName);
						}
					};
				}
			};
		} catch (IOException e) {
			throw new IORuntimeException(e);
		}
	}
}
