/*
 * A unit of work on the issue indexing queue, identified by issue id.
 */
package jp.co.cyrera.backlog.service.index;

public interface IndexingIssueTask {

	public Integer getIssueId();

}
