// Stand-in for the Seasar2 CSV add-on's CsvReader (not served by any registry): reads CSV records.
package org.seasar.extension.csv;

import java.io.IOException;

public interface CsvReader {

	/** The next record's fields, or null at the end of the input. */
	String[] readLine() throws IOException;
}
