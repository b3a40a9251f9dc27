/*
 * Compares a project's old and new Git setting to decide what the change requires.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;

import jp.co.cyrera.backlog.entity.Git;

/**
 * プロジェクトGIT設定の変更情報を保持します。
 * 
 */
public class GitChange implements Serializable {
    private static final long serialVersionUID = 532851696112125552L;

    Git from;
    Git to;
    
    public GitChange(Git from, Git to) {
        this.from = from;
        this.to = to;
    }
    
    public boolean needUpdate() {
        // Any type change needs an update; with the same type, only the case where both sides are
        // internal is checked, and only a change in the commit-issue-update flag counts.
        if (from.getType() != to.getType())
            return true;
        
        if (from.isInternal() && to.isInternal())
            return from.isCommitIssueUpdate() != to.isCommitIssueUpdate();
        
        return false;
    }
    
    public boolean isClose() {
        return from.isInternal() && to.isNotUse();
    }
    
    public boolean isOpen() {
        return from.isNotUse() && to.isInternal();
    }
}
