/*
 * The constructor reads both streams fully into line lists in the given encoding. doNormalDiff
 * then takes the deltas java-diff-utils finds between them and writes each one as a command line
 * followed by its lines, in that same encoding. The library reports 0-based positions, and range
 * turns them into the 1-based numbers the format uses.
 */
package jp.co.cyrera.backlog.service.diff;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.DeltaType;

/**
 * 2 つのテキストの行ごとの差分を、diff コマンドの通常形式 (normal format) で書き出す。
 * <pre>
 * 2c2       左の 2 行目を右の 2 行目に変更
 * 3a4,5     左の 3 行目のあとに右の 4〜5 行目を追加
 * 5,6d6     左の 5〜6 行目を削除 (右では 6 行目のあと)
 * </pre>
 * 変更された行は "&lt; " (左) と "&gt; " (右) を付けて続く。差分がなければ何も書かない。
 */
public class DiffProducer {

	private final List<String> left;

	private final List<String> right;

	private final String encoding;

	public DiffProducer(InputStream left, InputStream right, String encoding) throws IOException {
		this.encoding = encoding;
		this.left = readLines(left, encoding);
		this.right = readLines(right, encoding);
	}

	private static List<String> readLines(InputStream in, String encoding) throws IOException {
		List<String> lines = new ArrayList<String>();
		// readLine strips \n, \r\n or \r, so the lists hold only the line text.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		return lines;
	}

	public void doNormalDiff(OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out, encoding);
		for (AbstractDelta<String> delta : DiffUtils.diff(left, right).getDeltas()) {
			Chunk<String> source = delta.getSource();
			Chunk<String> target = delta.getTarget();
			if (delta.getType() == DeltaType.INSERT) {
				// The 0-based source position equals the 1-based left line that the insert
				// follows, so position 3 prints "3a".
				writer.write(source.getPosition() + "a" + range(target) + "\n");
			} else if (delta.getType() == DeltaType.DELETE) {
				writer.write(range(source) + "d" + target.getPosition() + "\n");
			} else if (delta.getType() == DeltaType.CHANGE) {
				writer.write(range(source) + "c" + range(target) + "\n");
			} else {
				// Other delta types, such as EQUAL, write nothing.
				continue;
			}
			for (String line : source.getLines()) {
				writer.write("< " + line + "\n");
			}
			if (delta.getType() == DeltaType.CHANGE) {
				writer.write("---\n");
			}
			for (String line : target.getLines()) {
				writer.write("> " + line + "\n");
			}
		}
		// Flushes but does not close, so out stays open for the caller.
		writer.flush();
	}

	/**
	 * 1 始まりの行範囲 ("3" か "3,5")。
	 */
	private static String range(Chunk<String> chunk) {
		// Position 2 with 3 lines gives "3,5", and position 2 with 1 line gives "3".
		int first = chunk.getPosition() + 1;
		int last = chunk.getPosition() + chunk.size();
		return first == last ? String.valueOf(first) : first + "," + last;
	}
}
