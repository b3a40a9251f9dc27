// Stand-in for the Seasar2 CSV add-on's TkCsvFactory (not served by any registry): makes a reader of
// comma-separated records, where a field in double quotes may hold commas, line breaks and ""
// (one quote). A byte order mark at the start is skipped.
package org.seasar.extension.csv.impl.tk;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.seasar.extension.csv.CsvReader;

public class TkCsvFactory {

	public CsvReader createReader(Reader reader) {
		final PushbackReader in = new PushbackReader(reader, 1);
		return new CsvReader() {
			private boolean started;

			public String[] readLine() throws IOException {
				int c = in.read();
				if (!started) {
					started = true;
					if (c == '\uFEFF') {
						c = in.read();
					}
				}
				if (c == -1) {
					return null;
				}
				List<String> fields = new ArrayList<String>();
				StringBuilder field = new StringBuilder();
				boolean quoted = false;
				for (; c != -1; c = in.read()) {
					if (quoted) {
						if (c == '"') {
							int n = in.read();
							if (n == '"') {
								field.append('"');
							} else {
								quoted = false;
								if (n != -1) {
									in.unread(n);
								}
							}
						} else {
							field.append((char) c);
						}
					} else if (c == '"') {
						quoted = true;
					} else if (c == ',') {
						fields.add(field.toString());
						field.setLength(0);
					} else if (c == '\r' || c == '\n') {
						if (c == '\r') {
							int n = in.read();
							if (n != '\n' && n != -1) {
								in.unread(n);
							}
						}
						break;
					} else {
						field.append((char) c);
					}
				}
				fields.add(field.toString());
				return fields.toArray(new String[fields.size()]);
			}
		};
	}
}
