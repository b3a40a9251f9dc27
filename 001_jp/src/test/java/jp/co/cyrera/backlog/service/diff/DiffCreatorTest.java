/*
 * Produces normal-format diffs of two texts with DiffProducer. It then parses one of them back
 * into side-by-side rows with WikiDiffCreator, checking the diff text and each row's type, line
 * number and both sides.
 */
package jp.co.cyrera.backlog.service.diff;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import jp.co.cyrera.backlog.dto.diff.DiffRow;

import org.junit.Test;

public class DiffCreatorTest {

	/**
	 * Both inputs are encoded as UTF-8 and the output is decoded as UTF-8, the same charset passed
	 * to DiffProducer.
	 */
	private static String normalDiff(String left, String right) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DiffProducer(new ByteArrayInputStream(left.getBytes("UTF-8")), new ByteArrayInputStream(right.getBytes("UTF-8")), "UTF-8")
				.doNormalDiff(out);
		return out.toString("UTF-8");
	}

	@Test
	public void normalFormatAndSideBySideRows() throws Exception {
		String left = "a\nb\nc\nd\n";
		String right = "a\nB\nc\nd\ne\n";
		String diff = normalDiff(left, right);
		assertEquals("2c2\n< b\n---\n> B\n4a5\n> e\n", diff);

		List<DiffRow> rows = new WikiDiffCreator(left, right).createFromDiffResult(diff);
		StringBuilder sb = new StringBuilder();
		for (DiffRow row : rows) {
			// Each row prints as the type's initial, the line number and then left|right; a
			// missing side prints as null.
			sb.append(row.getType().name().charAt(0)).append(row.getLineNumber()).append(row.getLeft()).append('|')
					.append(row.getRight()).append(' ');
		}
		// A changed line becomes a deleted row and an added row with the same number. Line numbers
		// follow the right side, so the appended e is numbered 5.
		assertEquals("U1a|a D2b|null A2null|B U3c|c U4d|d A5null|e ", sb.toString());
	}

	@Test
	public void deletionAtStartAndNoDifference() throws Exception {
		// 1,2d0 removes left lines one and two, placing them after right line zero. Equal texts
		// give an empty string.
		assertEquals("1,2d0\n< x\n< y\n", normalDiff("x\ny\nz\n", "z\n"));
		assertEquals("", normalDiff("same\n", "same\n"));
	}
}
