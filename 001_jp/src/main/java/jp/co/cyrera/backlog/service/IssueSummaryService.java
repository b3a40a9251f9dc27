/*
 * Declares insert and delete operations that take an Issue, and a lookup that returns the latest
 * IssueFixedVersionSummary for a Version.
 */
package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueFixedVersionSummary;
import jp.co.cyrera.backlog.entity.Version;

public interface IssueSummaryService {

    public void insert(Issue issue);

    public void delete(Issue issue);

    public IssueFixedVersionSummary getLatestIssueFixedVersionSummary(Version version);
}
