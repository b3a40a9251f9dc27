/*
 * A serializable task that names an issue to remove from the index, together with its space. Both
 * ids take part in equality and hashing, so the same issue id in two spaces gives two distinct
 * tasks.
 */
package jp.co.cyrera.backlog.service.index.task;

import java.io.Serializable;

import jp.co.cyrera.backlog.service.index.IndexingIssueTask;

public class UnIndexingTask implements IndexingIssueTask, Serializable {

    private static final long serialVersionUID = -7906693207831863464L;
    private final Integer issueId;
    private final Integer spaceId;

    public UnIndexingTask(Integer issueId, Integer spaceId) {
        this.issueId = issueId;
        this.spaceId = spaceId;
    }

    @Override
    public Integer getIssueId() {
        return issueId;
    }

    public Integer getSpaceId() {
        return spaceId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UnIndexingTask)) {
            return false;
        }
        UnIndexingTask castObj = (UnIndexingTask) obj;
        // Equal only when all four ids are non-null and both pairs match; a null id on either side
        // makes the result false.
        return issueId != null && castObj.getIssueId() != null &&
                issueId.equals(castObj.getIssueId()) &&
                spaceId != null && castObj.getSpaceId() != null &&
                spaceId.equals(castObj.getSpaceId());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("issueId=").append(issueId);
        // No separator is added, so issue 3 in space 7 prints as "issueId=3spaceId=7".
        sb.append("spaceId=").append(spaceId);
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = hash * 31 + (issueId != null ? issueId : 0);
        // Example: issue 3 in space 7 gives 17*31+3 = 530, then 530*31+7 = 16437.
        hash = hash * 31 + (spaceId != null ? spaceId : 0);
        return hash;
    }
}
