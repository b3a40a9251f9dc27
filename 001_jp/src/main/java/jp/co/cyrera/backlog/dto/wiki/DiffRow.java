/*
 * Immutable row of a side-by-side diff, holding a line number, text and DiffType, all fixed in the
 * constructor.
 */
package jp.co.cyrera.backlog.dto.wiki;

import java.io.Serializable;

import jp.co.cyrera.backlog.service.diff.DiffType;

/**
 * Wiki の差分表示の片側 (左か右) の 1 行。
 */
public class DiffRow implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain int with no range check; whatever number the caller passes is kept.
	 */
	private final int lineNumber;

	private final String text;

	private final DiffType type;

	public DiffRow(int lineNumber, String text, DiffType type) {
		this.lineNumber = lineNumber;
		this.text = text;
		this.type = type;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public String getText() {
		return text;
	}

	public DiffType getType() {
		return type;
	}
}
