/*
 * Immutable pair of a change list and a last flag; the list is kept as the caller's reference, so
 * later changes to it show through.
 */
package jp.co.cyrera.backlog.dto.git;

import java.util.List;

public final class GitChangeset {
    private final List<GitRevision.Change> changeset;
    private final boolean last;

    public GitChangeset(List<GitRevision.Change> changeset, boolean last) {
        this.changeset = changeset;
        this.last = last;
    }

    public List<GitRevision.Change> getChangeset() {
        return changeset;
    }

    public boolean isLast() {
        return last;
    }
}
