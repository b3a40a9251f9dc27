/*
 * Keeps summary rows for issues by project, status and component, and by project, status and fixed
 * version. insert writes one component row per component and one version row per fixed version, or
 * a single row with a null id when the issue has none. delete removes one row per the same keys,
 * through a null-id call when the list is empty. For delete to undo what insert wrote, the issue
 * must carry the same project, status, components and versions it had when inserted. The latest
 * version summary is read by project and version.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.List;

import jp.co.cyrera.backlog.dao.IssueComponentSummaryDao;
import jp.co.cyrera.backlog.dao.IssueFixedVersionSummaryDao;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueComponentSummary;
import jp.co.cyrera.backlog.entity.IssueFixedVersionSummary;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.IssueSummaryService;

import org.apache.commons.collections.CollectionUtils;

public class IssueSummaryServiceImpl implements IssueSummaryService {

    private IssueComponentSummaryDao issueComponentSummaryDao;

    private IssueFixedVersionSummaryDao issueFixedVersionSummaryDao;

    public void setIssueComponentSummaryDao(
        IssueComponentSummaryDao issueComponentSummaryDao) {
        this.issueComponentSummaryDao = issueComponentSummaryDao;
    }

    public void setIssueFixedVersionSummaryDao(
        IssueFixedVersionSummaryDao issueFixedVersionSummaryDao) {
        this.issueFixedVersionSummaryDao = issueFixedVersionSummaryDao;
    }

    @Override
    public void insert(Issue issue) {
        List<Component> components = issue.getComponents();
        // A null or empty component list still yields one row with a null component, so the issue
        // is represented even with no component.
        if (CollectionUtils.isEmpty(components)) {
            IssueComponentSummary issueComponentSummary = new IssueComponentSummary();
            issueComponentSummary.setProjectId(issue.getProjectId());
            issueComponentSummary.setComponentId(null);
            issueComponentSummary.setStatusId(issue.getStatusId());
            issueComponentSummaryDao.insert(issueComponentSummary);
        } else {
            // One row per component. For an issue with components A and B in status S, two rows
            // (project, A, S) and (project, B, S) are written.
            for (Component component : components) {
                IssueComponentSummary issueComponentSummary = new IssueComponentSummary();
                issueComponentSummary.setProjectId(issue.getProjectId());
                issueComponentSummary.setComponentId(component.getId());
                issueComponentSummary.setStatusId(issue.getStatusId());
                issueComponentSummaryDao.insert(issueComponentSummary);
            }
        }

        List<Version> fixedVersions = issue.getFixedVersions();
        // This follows the same rule as components: no fixed versions gives one row with a null
        // version id.
        if (CollectionUtils.isEmpty(fixedVersions)) {
            IssueFixedVersionSummary issueFixedVersionSummary = new IssueFixedVersionSummary();
            issueFixedVersionSummary.setProjectId(issue.getProjectId());
            issueFixedVersionSummary.setVersionId(null);
            issueFixedVersionSummary.setStatusId(issue.getStatusId());
            issueFixedVersionSummaryDao.insert(issueFixedVersionSummary);
        } else {
            for (Version version : fixedVersions) {
                IssueFixedVersionSummary issueFixedVersionSummary = new IssueFixedVersionSummary();
                issueFixedVersionSummary.setProjectId(issue.getProjectId());
                issueFixedVersionSummary.setVersionId(version.getId());
                issueFixedVersionSummary.setStatusId(issue.getStatusId());
                issueFixedVersionSummaryDao.insert(issueFixedVersionSummary);
            }
        }
    }

    @Override
    public void delete(Issue issue) {
        List<Component> components = issue.getComponents();
        if (CollectionUtils.isEmpty(components)) {
            // This mirrors the null-component row that insert writes for an issue with no
            // components.
            issueComponentSummaryDao.deleteFirstInComponentIdIsNull(
                issue.getProjectId(), issue.getStatusId());
        } else {
            for (Component component : components) {
                // One delete call is made per component, keyed on the same project, component and
                // status values that insert used.
                issueComponentSummaryDao.deleteFirst(
                    issue.getProjectId(), component.getId(), issue.getStatusId());
            }
        }

        List<Version> fixedVersions = issue.getFixedVersions();
        if (CollectionUtils.isEmpty(fixedVersions)) {
            // This mirrors the null-version row that insert writes for an issue with no fixed
            // versions.
            issueFixedVersionSummaryDao.deleteFirstInVersionIdIsNull(
                issue.getProjectId(), issue.getStatusId());
        } else {
            for (Version version : fixedVersions) {
                issueFixedVersionSummaryDao.deleteFirst(
                    issue.getProjectId(), version.getId(), issue.getStatusId());
            }
        }
    }

    @Override
    public IssueFixedVersionSummary getLatestIssueFixedVersionSummary(Version version) {
        // The query is keyed on the version's own project id and id, not on any issue.
        return issueFixedVersionSummaryDao.getLatest(
            version.getProjectId(), version.getId());
    }
}
