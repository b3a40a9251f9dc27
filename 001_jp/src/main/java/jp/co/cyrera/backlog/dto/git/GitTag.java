/*
 * Holds a Git tag's name, the revision it points at and its creation time, and cannot be changed
 * once built. create reads these values from a backlog.git.Revision. Equality and hashing use only
 * the tag name, while natural ordering uses only the created date, oldest first.
 */
package jp.co.cyrera.backlog.dto.git;

import backlog.git.Revision;

import java.io.Serializable;
import java.util.Date;

public class GitTag implements Serializable,Comparable<GitTag> {

    private static final long serialVersionUID = 8035140761771449264L;
    private final String tagName;
    private final String revision;
    private final Date created;

    public String getTagName() {
        return tagName;
    }

    public String getRevision() {
        return revision;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * The first argument becomes the tag name.
     */
    public GitTag(String branchName, String revision, Date created) {
        this.tagName = branchName;
        this.revision = revision;
        this.created = created;
    }

    public static GitTag create(String tagName, Revision revision) {
        // created is taken from the revision's updated field.
        return new GitTag(tagName, revision.revision, revision.updated);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GitTag gitTag = (GitTag) o;

        if (!tagName.equals(gitTag.tagName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return tagName.hashCode();
    }

    @Override
    public int compareTo(GitTag o) {
        // Compares creation dates only, so created must be non-null on both tags.
        return created.compareTo(o.created);
    }
}
