/*
 * Walks only the command lines of a normal-format diff and keeps a 1-based cursor into each side.
 * Before each hunk it copies the lines in between as unchanged, then adds the hunk's deleted and
 * added lines, and after the last hunk it copies the rest. Line text comes from the lists given to
 * the constructor, so they must be the texts the diff was made from.
 */
package jp.co.cyrera.backlog.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.dto.diff.DiffRow;

/**
 * 通常形式の diff の結果 (DiffProducer の出力) から、左右のテキスト全体を 1 行ずつ並べた
 * 差分の行を作る。変更のない行は左右に同じ文字列、削除された行は左だけ、追加された行は右だけを持つ。
 * 行番号は、変更のない行と削除された行は左の、追加された行は右の行番号。
 */
public abstract class DiffCreator {

	/**
	 * The groups are left first, optional left last, command, right first and optional right last,
	 * so "3a4,5" gives 3, none, a, 4 and 5.
	 */
	private static final Pattern COMMAND = Pattern.compile("^(\\d+)(?:,(\\d+))?([acd])(\\d+)(?:,(\\d+))?$");

	private final List<String> leftLines;

	private final List<String> rightLines;

	protected DiffCreator(List<String> leftLines, List<String> rightLines) {
		this.leftLines = leftLines;
		this.rightLines = rightLines;
	}

	public List<DiffRow> createFromDiffResult(String diffResult) {
		List<DiffRow> rows = new ArrayList<DiffRow>();
		int leftPos = 1;
		int rightPos = 1;
		for (String line : diffResult.split("\n")) {
			Matcher m = COMMAND.matcher(line);
			if (!m.matches()) {
				continue; // "< ", "> ", "---" の行は内容を左右のテキストから取る
			}
			char command = m.group(3).charAt(0);
			int leftFirst = Integer.parseInt(m.group(1));
			int leftLast = m.group(2) == null ? leftFirst : Integer.parseInt(m.group(2));
			int rightFirst = Integer.parseInt(m.group(4));
			int rightLast = m.group(5) == null ? rightFirst : Integer.parseInt(m.group(5));
			// For "a" the left number is the line after which lines are added, for "d" the right one.
			int leftStart = command == 'a' ? leftFirst + 1 : leftFirst;
			for (; leftPos < leftStart; leftPos++, rightPos++) {
				rows.add(new DiffRow(leftPos, leftLines.get(leftPos - 1), rightLines.get(rightPos - 1), DiffType.UNCHANGED));
			}
			if (command != 'a') {
				for (; leftPos <= leftLast; leftPos++) {
					rows.add(new DiffRow(leftPos, leftLines.get(leftPos - 1), null, DiffType.DELETED));
				}
			}
			if (command != 'd') {
				for (rightPos = rightFirst; rightPos <= rightLast; rightPos++) {
					rows.add(new DiffRow(rightPos, null, rightLines.get(rightPos - 1), DiffType.ADDED));
				}
			} else {
				rightPos = rightFirst + 1;
			}
		}
		// With no hunks, this pairs every left line with the right line of the same number.
		for (; leftPos <= leftLines.size(); leftPos++, rightPos++) {
			rows.add(new DiffRow(leftPos, leftLines.get(leftPos - 1), rightLines.get(rightPos - 1), DiffType.UNCHANGED));
		}
		return rows;
	}
}
