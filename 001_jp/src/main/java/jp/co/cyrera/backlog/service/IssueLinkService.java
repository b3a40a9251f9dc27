/*
 * Links an issue to components, affected versions and fixed versions through id arrays, each with
 * an add and an update form. It also fills these links into one issue or a list of issues.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.Issue;

public interface IssueLinkService {

	void addIssueComponent(Integer issueId, Integer[] componentIds);

	void addIssueAffectedVersion(Integer issueId, Integer[] versionIds);

	void addIssueFixedVersion(Integer issueId, Integer[] versionIds);

	void updateIssueComponent(Integer issueId, Integer[] componentIds);

	void updateIssueAffectedVersion(Integer issueId, Integer[] versionIds);

	void updateIssueFixedVersion(Integer issueId, Integer[] versionIds);

	List<Issue> fillLinkComposite(List<Issue> issues);

	Issue fillLinkComposite(Issue issue);
}
