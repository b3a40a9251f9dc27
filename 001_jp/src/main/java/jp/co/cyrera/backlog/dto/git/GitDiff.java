/*
 * Builds an ordered list of diff rows, one for each added, deleted, unchanged, blank or separator
 * line. Each add method gets a row from a factory hook, sets its content and type, and appends it.
 * Subclasses supply createRow() and may override createAddRow, createDeleteRow or the add methods
 * to choose which line-number labels a row keeps. toString renders one row per line.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class GitDiff<T extends GitDiffRow> implements Serializable {
    private static final long serialVersionUID = 2033841865123754601L;

    private List<T> rows = new ArrayList<T>();
    
    public List<T> getRows() {
        return rows;
    }

    public void setRows(List<T> rows) {
        this.rows = rows;
    }

    public int size() {
        return rows.size();
    }

    /**
     * Subclass hook that returns a fresh row of the concrete type; every other factory here builds
     * on it.
     */
    abstract protected T createRow();

    /**
     * Gives a single label, so pos 12 becomes the label 12; by default both added and deleted rows
     * use this.
     */
    protected T createRow(int pos) {
        T row = createRow();
        row.setLabels(pos + "");
        return row;
    }

    /**
     * ファイルが変更時は変更前後の行番号を保持しているので、2つ指定.
     */
    protected T createRow(int mainPos, int subPos) {
        T row = createRow();
        row.setLabels(mainPos + "", subPos + "");
        return row;
    }
    protected T createAddRow(int pos) {
        return createRow(pos);
    }
    protected T createDeleteRow(int pos) {
        return createRow(pos);
    }
    

    public T addAddRow(int pos, String content) {
        T row = createAddRow(pos);
        row.setContent(content);
        row.setRowType(GitDiffRow.RowType.added);
        rows.add(row);
        return row;
    }

    public T addDeleteRow(int pos, String content) {
        T row = createDeleteRow(pos);
        row.setContent(content);
        row.setRowType(GitDiffRow.RowType.deleted);
        rows.add(row);
        return row;
    }

    public T addUnchangedRow(int mainPos, int subPos, String content) {
        T row = createRow(mainPos, subPos);
        row.setContent(content);
        row.setRowType(GitDiffRow.RowType.unchanged);
        rows.add(row);
        return row;
    }
    
    /**
     * Blank rows get one empty label rather than none, so label(0) returns an empty string instead
     * of null.
     */
    public T addBlankRow(String content) {
        T row = createRow();
        row.setContent(content);
        row.setRowType(GitDiffRow.RowType.blank);
        row.setLabels("");
        rows.add(row);
        return row;
    }
    
    public T addSeperatorRow() {
        // Separator rows keep their labels null, and their content is the shared SEPARATOR text.
        T row = createRow();
        row.setRowType(GitDiffRow.RowType.separator);
        row.setContent(GitDiffRow.SEPARATOR);
        rows.add(row);
        return row;
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (T row : rows) {
            buf.append(row.toString());
            buf.append("\n");
        }
        // Trailing newlines are stripped, so the result has no final line break, and an empty diff
        // gives an empty string.
        return StringUtils.stripEnd(buf.toString(), "\n");
    }
}
