/*
 * Diff of one file in a commit, shown as a single column of rows that carry old and new line
 * numbers. Added rows get only a right-hand number, deleted rows only a left-hand one, and
 * unchanged rows both, through the factory hooks that GitDiff's add methods call. size and limit
 * together decide isLarge, while the text and submodule flags are plain values set by the caller.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;

/**
 * コミットの差分を保持するDTOです。
 *
 */
public class GitCommitDiff extends GitDiff<GitCommitDiff.GitCommitDiffRow> implements Serializable {
    private static final long serialVersionUID = 6364867466572597857L;
    
    private boolean text;
    private int size;
    private int limit;
    private boolean submodule;
    
    public void setText(boolean text) {
        this.text = text;
    }

    public boolean isText() {
        return this.text;
    }
    
    public int getSize() {
    	return size;
    }
    
    public void setSize(int size) {
    	this.size = size;
    }
    
    public void setLimit(int limit) {
    	this.limit = limit;
    }
    
    /**
     * The test is strictly greater: size 1200 with limit 1000 is large, but size 1000 is not.
     * limit is 0 until setLimit is called, so any positive size counts as large.
     */
    public boolean isLarge() {
    	return size > limit;
    }
    
    public void setSubmodule(boolean submodule) {
	    this.submodule = submodule;
    }
    
    public boolean isSubmodule() {
	    return this.submodule;
    }
    
    @Override
    protected GitCommitDiffRow createAddRow(int pos) {
        GitCommitDiffRow row = super.createAddRow(pos);
        row.setLabels(null, pos + "");
        return row;
    }
    @Override
    protected GitCommitDiffRow createDeleteRow(int pos) {
        GitCommitDiffRow row = super.createDeleteRow(pos);
        row.setLabels(pos + "", null);
        return row;
    }
    
    @Override
    protected GitCommitDiffRow createRow() {
        return new GitCommitDiffRow();
    }

    public static class GitCommitDiffRow extends GitDiffRow {
        private static final long serialVersionUID = -528252251431218388L;
        
        public String getLeftLabel() {
            return label(0);
        }
        public String getRightLabel() {
            return label(1);
        }
        
        @Override
        protected String toStringLabel() {
            String left = emptyIfNull(getLeftLabel());
            String right = emptyIfNull(getRightLabel());
            return left + "," + right;
        }
    }
}
