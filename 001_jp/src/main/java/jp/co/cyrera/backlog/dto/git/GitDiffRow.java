/*
 * One line of a diff: its type, its text without a trailing line break, and any number of string
 * labels such as line numbers. Subclasses read labels by position through label(i) and choose how
 * the labels appear in toString by overriding toStringLabel.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * 差分の1行を保持するDTOです。
 */
public class GitDiffRow implements Serializable {
    private static final long serialVersionUID = 8165363373257267956L;
    
    /**
     * Each type carries a one-character mark that only toString uses.
     */
    public enum RowType {
        deleted("-"),
        added("+"),
        blank("0"),
        unchanged("|"),
        separator(".");
        
        public final String mark;
        private RowType(String mark) {
            this.mark = mark;
        }
    }

    public static String SEPARATOR = "...";

    
    private RowType rowType;
    private String content;
    private String[] labels;

    public String getType() {
        // Throws NullPointerException while no row type has been set.
        return rowType.name();
    }

    public RowType getRowType() {
        return rowType;
    }
    public void setRowType(RowType type) {
        rowType = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        // chomp drops one trailing line ending (\n, \r or \r\n), so text read together with its
        // newline is stored without it.
        this.content = StringUtils.chomp(content);
    }


    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String ... labels) {
        this.labels = labels;
    }
    
    public boolean isSeparator() {
        return RowType.separator.equals(rowType);
    }
    
    public boolean isBlank() {
        return RowType.blank.equals(rowType);
    }
    public boolean isUnchanged() {
        return RowType.unchanged.equals(rowType);
    }

    protected String label(int i) {
        // A missing label array or an index out of range gives null rather than an exception;
        // label(1) on a row labelled only 5 is null.
        if (labels!=null && i < labels.length)
            return labels[i];
        return null;
    }
    
    protected String toStringLabel() {
        return emptyIfNull(label(0));
    }

    protected static String emptyIfNull(String str) {
        return str==null ? "" : str;
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(toStringLabel()).append(",");
        buf.append(rowType.mark).append(",");
        buf.append(content);
        return buf.toString();
    }
}
