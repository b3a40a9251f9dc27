// Stand-in for the Seasar2 CSV add-on's CsvIterator (not served by any registry): iterates a
// CsvReader's records; getRowIndex() is the 1-based number of the record nextLine() returned last.
package org.seasar.extension.csv.impl;

import java.io.IOException;

import org.seasar.extension.csv.CsvReader;
import org.seasar.framework.exception.IORuntimeException;

public class CsvIterator {

	private final CsvReader reader;

	private String[] next;

	private boolean fetched;

	private int rowIndex;

	public CsvIterator(CsvReader reader) {
		this.reader = reader;
	}

	public boolean hasNext() {
		if (!fetched) {
			try {
				next = reader.readLine();
			} catch (IOException e) {
				throw new IORuntimeException(e);
			}
			fetched = true;
		}
		return next != null;
	}

	public String[] nextLine() {
		if (!hasNext()) {
			throw new java.util.NoSuchElementException();
		}
		fetched = false;
		rowIndex++;
		return next;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
