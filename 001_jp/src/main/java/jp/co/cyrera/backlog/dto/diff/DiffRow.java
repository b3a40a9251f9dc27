/*
 * One row of a side-by-side diff: a line number, the old text on the left, the new text on the
 * right, and the DiffType classifying the change. All four fields are set by the constructor and
 * can be replaced through setters. There is no no-argument constructor.
 */
package jp.co.cyrera.backlog.dto.diff;

import java.io.Serializable;

import jp.co.cyrera.backlog.service.diff.DiffType;

public class DiffRow implements Serializable {

	private static final long serialVersionUID = 1583309697260059113L;

	/**
	 * 行番号
	 */
	private int lineNumber;

	/**
	 * 左側（旧）行文字列
	 */
	private String left;

	/**
	 * 右側（新）行文字列
	 */
	private String right;

	/**
	 * 差分タイプ
	 */
	private DiffType type;

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public DiffType getType() {
		return type;
	}

	public void setType(DiffType type) {
		this.type = type;
	}

	public DiffRow(int lineNumber, String left, String right, DiffType type) {
		this.lineNumber = lineNumber;
		this.left = left;
		this.right = right;
		this.type = type;
	}

}
