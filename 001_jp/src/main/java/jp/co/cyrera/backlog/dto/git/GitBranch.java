/*
 * Immutable snapshot of a branch: its name, head revision id, a pull request and the time of that
 * revision, which create copies out of a Revision. Equality and hashing use the revision id only,
 * so two branches at the same commit are equal whatever their names. Natural ordering sorts by
 * update time, oldest first.
 */
package jp.co.cyrera.backlog.dto.git;

import backlog.git.Revision;

import java.io.Serializable;
import java.util.Date;

import jp.co.cyrera.backlog.entity.PullRequest;

/**
 * ブランチの情報を保持する DTO です。
 * 
 */
public class GitBranch implements Serializable, Comparable<GitBranch>{
    private static final long serialVersionUID = 5333091325563244929L;

    private final String branchName;
    private final String revision;
    private final PullRequest pullRequest;
    private final Date updated;

    public String getBranchName() {
        return branchName;
    }

    public String getRevision() {
        return revision;
    }

    public PullRequest getPullRequest() {
        return pullRequest;
    }
    
    public Date getUpdated() {
        return updated;
    }

    public GitBranch(String branchName, String revision, PullRequest pullRequest, Date updated) {
        this.branchName = branchName;
        this.revision = revision;
        this.pullRequest = pullRequest;
        this.updated = updated;
    }

    public static GitBranch create(String branchName, Revision revision, PullRequest pullRequest) {
        return new GitBranch(branchName, revision.revision, pullRequest, revision.updated);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GitBranch gitBranch = (GitBranch) o;

        // Name, pull request and date are ignored here, and a null revision throws
        // NullPointerException both here and in hashCode.
        if (!revision.equals(gitBranch.revision)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return revision.hashCode();
    }

    @Override
    public int compareTo(GitBranch o) {
        // Ascending by date; a null updated on either branch throws NullPointerException.
        return updated.compareTo(o.updated);
    }
}
