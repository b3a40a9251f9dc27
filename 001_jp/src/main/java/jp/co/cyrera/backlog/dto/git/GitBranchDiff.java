/*
 * Mutable holder for a commit comparison between branches: a commit history, a list of file
 * changes and a last flag, each set by the caller.
 */
package jp.co.cyrera.backlog.dto.git;

import java.util.ArrayList;
import java.util.List;

/**
 * ブランチ間のコミット比較を扱う DTO です。
 * 
 */
public class GitBranchDiff {
    private GitHistory history;
    /**
     * Starts as an empty list, so getChangeset returns null only after setChangeset(null).
     */
    private List<GitRevision.Change> changeset = new ArrayList<GitRevision.Change>();
    private boolean last;
    
    public GitHistory getHistory() {
        return history;
    }
    
    public void setHistory(GitHistory history) {
        this.history = history;
    }

    public List<GitRevision.Change> getChangeset() {
        return changeset;
    }

    public void setChangeset(List<GitRevision.Change> changeset) {
        this.changeset = changeset;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
