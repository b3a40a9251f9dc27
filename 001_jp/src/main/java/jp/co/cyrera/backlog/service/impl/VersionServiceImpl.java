/*
 * Reads, creates, updates and deletes a project's versions. Creation first checks the version
 * count against the licence limit, and each create, update (when the old version is given) and
 * delete adds a project activity. deleteVersion collects the ids of the issues tied to the version
 * and takes their summaries out. It then clears the issue–version links and the version, writes
 * the summaries again from freshly loaded issues, and returns those ids.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.dao.IssueAffectedVersionDao;
import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.IssueFixedVersionDao;
import jp.co.cyrera.backlog.dao.VersionDao;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.IssueLinkService;
import jp.co.cyrera.backlog.service.IssueSummaryService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.service.VersionService;

/**
 * Version CRUD. Like components, the count is checked before an insert and deletion keeps the issue
 * summaries in step; every change is also recorded as a project activity.
 */
public class VersionServiceImpl extends BaseService implements VersionService {

	private VersionDao versionDao;

	private IssueDao issueDao;

	/**
	 * These two DAOs hold the links from issues to their affected and fixed versions;
	 * deleteVersion clears both for the version's id.
	 */
	private IssueAffectedVersionDao issueAffectedVersionDao;

	private IssueFixedVersionDao issueFixedVersionDao;

	/**
	 * Supplies the version count and the licence limit that createVersion checks.
	 */
	private RecordCountService recordCountService;

	private IssueSummaryService issueSummaryService;

	/**
	 * Fills the issues' link composites before their summaries are removed or written.
	 */
	private IssueLinkService issueLinkService;

	private ProjectActivityService projectActivityService;

	public void setVersionDao(VersionDao versionDao) {
		this.versionDao = versionDao;
	}

	public void setIssueDao(IssueDao issueDao) {
		this.issueDao = issueDao;
	}

	public void setIssueAffectedVersionDao(IssueAffectedVersionDao issueAffectedVersionDao) {
		this.issueAffectedVersionDao = issueAffectedVersionDao;
	}

	public void setIssueFixedVersionDao(IssueFixedVersionDao issueFixedVersionDao) {
		this.issueFixedVersionDao = issueFixedVersionDao;
	}

	public void setRecordCountService(RecordCountService recordCountService) {
		this.recordCountService = recordCountService;
	}

	public void setIssueSummaryService(IssueSummaryService issueSummaryService) {
		this.issueSummaryService = issueSummaryService;
	}

	public void setIssueLinkService(IssueLinkService issueLinkService) {
		this.issueLinkService = issueLinkService;
	}

	public void setProjectActivityService(ProjectActivityService projectActivityService) {
		this.projectActivityService = projectActivityService;
	}

	@Override
	public Version getVersion(Integer id) {
		return versionDao.getVersion(id);
	}

	@Override
	public List<Version> getVersions(Integer projectId) {
		return versionDao.getVersionByProjectId(projectId);
	}

	@Override
	public List<Version> findByConditionOrderByName(Integer[] versionIds) {
		return versionDao.findByConditionOrderByName(versionIds);
	}

	@Override
	public List<Integer> getExistVersionIds(List<Integer> versionIds) {
		List<Integer> ids = new ArrayList<Integer>();
		// A null or empty list gives an empty result without a query.
		if (versionIds == null || versionIds.isEmpty()) {
			return ids;
		}
		// Ids with no version drop out and the rest come back in name order: for [9, 3], where 9
		// is missing, the result is [3].
		for (Version version : versionDao.findByConditionOrderByName(versionIds.toArray(new Integer[0]))) {
			ids.add(version.getId());
		}
		return ids;
	}

	/**
	 * バージョンを追加する。件数の上限を超えるときは追加しない。
	 */
	@Override
	public void createVersion(Version version) {
		// The insert and the activity are reached only if checkAddRecord returns normally.
		recordCountService.getVersionCount(version.getProjectId()).checkAddRecord();
		versionDao.insert(version);
		projectActivityService.addVersionCreatedActivity(version);
	}

	@Override
	public void updateVersion(Version version, Version oldVersion) {
		versionDao.update(version);
		// With a null oldVersion the row is still updated, but no activity is recorded.
		if (oldVersion != null) {
			projectActivityService.addVersionUpdatedActivity(version, oldVersion);
		}
	}

	/**
	 * バージョンを削除する。<br>
	 * 削除されるバージョンを持つ課題の集計を外し、課題とのリンクとバージョンを削除してから、
	 * それらの課題の集計を付け直す。
	 */
	@Override
	public List<Integer> deleteVersion(Version version) {
		List<Integer> issueIds = new ArrayList<Integer>();
		// The ids are taken before anything is deleted, so the same issues can be reloaded after
		// the links and the version are gone.
		for (Issue issue : issueDao.findByVersionIdAsId(version.getProjectId(), version.getId())) {
			issueIds.add(issue.getId());
		}
		// The summaries are keyed by the issues' fixed versions, so they are removed with the links
		// still in place and written again once the version is gone.
		for (Issue issue : loadIssues(issueIds)) {
			issueSummaryService.delete(issue);
		}
		// The affected and fixed links go first, and the version row after them.
		issueAffectedVersionDao.deleteByVersionId(version.getId());
		issueFixedVersionDao.deleteByVersionId(version.getId());
		versionDao.delete(version);
		// The issues are read again rather than reused, so the new summaries are built from issues
		// loaded after the version was removed.
		for (Issue issue : loadIssues(issueIds)) {
			issueSummaryService.insert(issue);
		}
		// The activity is added only once every deletion and summary rewrite has returned.
		projectActivityService.addVersionDeletedActivity(version);
		// The ids of the issues that held the version; empty when none did.
		return issueIds;
	}

	private List<Issue> loadIssues(List<Integer> issueIds) {
		// An empty id list returns at once, so getIssuesWithStatus never gets an empty array.
		if (issueIds.isEmpty()) {
			return Collections.emptyList();
		}
		// The issues are loaded with their status, then given their link composites before the
		// summary service sees them.
		return issueLinkService.fillLinkComposite(issueDao.getIssuesWithStatus(issueIds.toArray(new Integer[0])));
	}
}
