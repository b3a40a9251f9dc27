/*
 * A serializable task that names one issue to index. Equality and hashCode use only the issue id,
 * so two tasks for the same issue count as duplicates.
 */
package jp.co.cyrera.backlog.service.index.task;

import java.io.Serializable;

import jp.co.cyrera.backlog.service.index.IndexingIssueTask;

public class IndexingTask implements IndexingIssueTask, Serializable {

    private static final long serialVersionUID = 5058626131323195916L;
    private final Integer issueId;

    public IndexingTask(Integer issueId) {
        this.issueId = issueId;
    }

    @Override
    public Integer getIssueId() {
        return issueId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IndexingTask)) {
            return false;
        }
        IndexingTask castObj = (IndexingTask) obj;
        // A task with a null id is never equal to anything, not even to itself.
        return issueId != null && castObj.getIssueId() != null &&
                issueId.equals(castObj.getIssueId());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("issueId=").append(issueId);
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // Example: id 5 gives 17*31+5 = 532, and a null id gives 527.
        hash = hash * 31 + (issueId != null ? issueId : 0);
        return hash;
    }
}
