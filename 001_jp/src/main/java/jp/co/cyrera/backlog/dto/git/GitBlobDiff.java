/*
 * Pairs a left and a right diff content for showing a file change side by side. Each side is a
 * GitDiffContent, whose rows carry a single line-number label, and unchanged rows keep only their
 * own side's number even though GitDiff would store both.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;

/**
 * ファイル変更のDTO
 */
public class GitBlobDiff implements Serializable {
    private static final long serialVersionUID = -3624456669504079531L;

    private GitDiffContent left;
    private GitDiffContent right;

    
    public GitDiffContent getLeft() {
        return left;
    }
    public void setLeft(GitDiffContent left) {
        this.left = left;
    }
    public GitDiffContent getRight() {
        return right;
    }
    public void setRight(GitDiffContent right) {
        this.right = right;
    }


    public static class GitDiffContent extends GitDiff<GitBlobDiffRow> {
        private static final long serialVersionUID = -21082407865764700L;
        
        @Override
        protected GitBlobDiffRow createRow() {
            return new GitBlobDiffRow();
        }
        @Override
        public GitBlobDiffRow addUnchangedRow(int from, int to, String content) {
            // The base call stores both numbers; relabelling with from alone gives each side one
            // number, so from 7 and to 9 yields the label 7 and prints as 7,|,content.
            GitBlobDiffRow ret = super.addUnchangedRow(from, to, content);
            ret.setLabels(from + "");
            return ret;
        }
    }
    
    public static class GitBlobDiffRow extends GitDiffRow {
        private static final long serialVersionUID = 2036008120071502590L;
        public String getLabel() {
            return label(0);
        }

        @Override
        protected String toStringLabel() {
            return emptyIfNull(getLabel());
        }
    }
}
