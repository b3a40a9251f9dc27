/*
 * Manages three kinds of links between an issue and other records: components, affected versions
 * and fixed versions, each stored through its own DAO. Add and update share generic helpers. They
 * take an AbstractIssueLinkDao and the link entity class, create the entity by reflection and
 * insert one row per link id. Update first deletes all links of the issue, so it replaces them.
 * Reading fills both the object lists and the id arrays on an Issue for all three kinds. The list
 * form runs one query per kind for all issues and groups the rows by issue id. The single form
 * queries only the kinds whose list on the issue is still empty.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.AbstractIssueLinkDao;
import jp.co.cyrera.backlog.dao.IssueAffectedVersionDao;
import jp.co.cyrera.backlog.dao.IssueComponentDao;
import jp.co.cyrera.backlog.dao.IssueFixedVersionDao;
import jp.co.cyrera.backlog.entity.AbstractIssueLink;
import jp.co.cyrera.backlog.entity.AbstractIssueVersion;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueAffectedVersion;
import jp.co.cyrera.backlog.entity.IssueComponent;
import jp.co.cyrera.backlog.entity.IssueFixedVersion;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.IssueLinkService;

/**
 * 課題に紐づく情報Service
 */
public class IssueLinkServiceImpl extends BaseService implements IssueLinkService {

	private IssueComponentDao issueComponentDao;
	private IssueAffectedVersionDao issueAffectedVersionDao;
	private IssueFixedVersionDao issueFixedVersionDao;

	public void setIssueComponentDao(IssueComponentDao issueComponentDao) {
		this.issueComponentDao = issueComponentDao;
	}

	public void setIssueAffectedVersionDao(IssueAffectedVersionDao issueAffectedVersionDao) {
		this.issueAffectedVersionDao = issueAffectedVersionDao;
	}

	public void setIssueFixedVersionDao(IssueFixedVersionDao issueFixedVersionDao) {
		this.issueFixedVersionDao = issueFixedVersionDao;
	}

	private void addIssueLink(Integer issueId, Integer[] linkIds, AbstractIssueLinkDao dao, Class entity) {
		// Null or empty ids add nothing. One entity instance is created, and its issue and link
		// ids are set again before each insert, so ids [3, 5] give two inserts: (issue, 3), then
		// (issue, 5). Any exception, from instantiation or from an insert, is wrapped in
		// BacklogRuntimeException.
		if (linkIds == null || linkIds.length < 1) {
			return;
		} else {
			try {
				AbstractIssueLink issueVersion = (AbstractIssueLink) entity.newInstance();
				for (Integer id : linkIds) {
					issueVersion.setIssueId(issueId);
					issueVersion.setLinkId(id);
					dao.insert(issueVersion);
				}
			} catch (Exception e) {
				throw new BacklogRuntimeException("addIssueVersion don't create instance ", e);
			}
		}
	}

	private void updateIssueLink(Integer issueId, Integer[] linkIds, AbstractIssueLinkDao dao, Class entity) {
		// The delete runs before the empty check, so null or empty ids clear every existing link
		// of this kind. Ids {4} leave exactly one link, to 4.
		dao.deleteByIssueId(issueId);
		if (linkIds == null || linkIds.length < 1) {
			return;
		} else {
			try {
				AbstractIssueLink issueVersion = (AbstractIssueLink) entity.newInstance();
				for (Integer id : linkIds) {
					issueVersion.setIssueId(issueId);
					issueVersion.setLinkId(id);
					dao.insert(issueVersion);
				}
			} catch (Exception e) {
				throw new BacklogRuntimeException("updateIssueVersion don't create instance ", e);
			}
		}
	}

	/**
	 * Null gives an immutable empty list. Each element must be an IssueComponent or the cast
	 * throws ClassCastException; output order follows input order.
	 */
	private List<Component> getComponents(List<AbstractIssueLink> issueComponents) {
		if (issueComponents == null) {
			return Collections.emptyList();
		}

		List<Component> components = new ArrayList<Component>(issueComponents.size());
		for (AbstractIssueLink issueComponent : issueComponents) {
			components.add(((IssueComponent) issueComponent).getComponent());
		}
		return components;
	}

	/**
	 * Serves both affected and fixed versions, since both are read through AbstractIssueVersion;
	 * null gives an immutable empty list.
	 */
	private List<Version> getVersions(List<AbstractIssueLink> issueVersions) {
		if (issueVersions == null) {
			return Collections.emptyList();
		}

		List<Version> versions = new ArrayList<Version>(issueVersions.size());
		for (AbstractIssueLink issueVersion : issueVersions) {
			versions.add(((AbstractIssueVersion) issueVersion).getVersion());
		}
		return versions;
	}

	/**
	 * Null or empty gives a zero-length array. Otherwise the link ids are copied in list order, so
	 * the array lines up index by index with what getComponents or getVersions returns for the
	 * same list.
	 */
	private Integer[] getLinkIds(List<AbstractIssueLink> issueLinks) {
		if (issueLinks == null || issueLinks.size() < 1) {
			return new Integer[] {};
		}

		Integer[] linkIds = new Integer[issueLinks.size()];
		for (int i = 0; i < linkIds.length; i++) {
			linkIds[i] = issueLinks.get(i).getLinkId();
		}
		return linkIds;
	}

	@Override
	public List<Issue> fillLinkComposite(List<Issue> issues) {
		// Null comes back as null and an empty list comes back unchanged, with no DAO calls.
		if (issues == null) {
			return null;
		} else if (issues.isEmpty()) {
			return issues;
		}
		// 課題に関連するコンポーネント、影響のあるバージョン、修正済みバージョンを一括取得する
		ArrayList<Integer> ids = new ArrayList<Integer>(issues.size());
		for (Issue issue : issues) {
			ids.add(issue.getId());
		}
		// Each kind is fetched once for all collected ids and then grouped by issue, rather than
		// queried per issue.
		List<IssueComponent> components = issueComponentDao.findByIssueIds(ids);
		Map<Integer, List<AbstractIssueLink>> componentMap = collectIssueLink(components);

		List<IssueAffectedVersion> affectedVersions = issueAffectedVersionDao.findByIssueIds(ids);
		Map<Integer, List<AbstractIssueLink>> affectedVersionMap = collectIssueLink(affectedVersions);

		List<IssueFixedVersion> fixedVersions = issueFixedVersionDao.findByIssueIds(ids);

		Map<Integer, List<AbstractIssueLink>> fixedVersionMap = collectIssueLink(fixedVersions);

		for (Issue issue : issues) {
			// 関連するコンポーネントを設定する
			List<AbstractIssueLink> issueLinks = componentMap.get(issue.getId());
			issue.setComponents(getComponents(issueLinks));
			issue.setComponentIds(getLinkIds(issueLinks));

			// 影響のあるバージョンを設定する
			issueLinks = affectedVersionMap.get(issue.getId());
			issue.setVersions(getVersions(issueLinks));
			issue.setAffectedVersionIds(getLinkIds(issueLinks));

			// 修正済みバージョンを設定する
			issueLinks = fixedVersionMap.get(issue.getId());
			issue.setFixedVersions(getVersions(issueLinks));
			issue.setFixedVersionIds(getLinkIds(issueLinks));
		}
		return issues;
	}

	/**
	 * Groups links by issue id and keeps the DAO's row order within each group, so rows (10,a),
	 * (11,b), (10,c) give {10:[a,c], 11:[b]}. Empty input returns the shared immutable empty map,
	 * which callers only read from.
	 */
	private Map<Integer, List<AbstractIssueLink>> collectIssueLink(List<? extends AbstractIssueLink> issueLinks) {
		if (issueLinks.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Integer, List<AbstractIssueLink>> issueLinkMap = new HashMap<Integer, List<AbstractIssueLink>>();

		for (AbstractIssueLink issueLink : issueLinks) {
			List<AbstractIssueLink> links = issueLinkMap.get(issueLink.getIssueId());
			if (links == null) {
				links = new ArrayList<AbstractIssueLink>();
				issueLinkMap.put(issueLink.getIssueId(), links);
			}
			links.add(issueLink);

		}
		return issueLinkMap;
	}

	@Override
	public Issue fillLinkComposite(Issue issue) {
		if (issue == null) {
			return null;
		}

		// Each kind is loaded only when its list on the issue is empty, so lists already filled
		// are kept as they are. The getters are dereferenced directly, so they must not return
		// null.
		if (issue.getComponents().size() == 0) {
			List<AbstractIssueLink> issueComponents = issueComponentDao.findByIssueId(issue.getId());
			issue.setComponents(getComponents(issueComponents));
			issue.setComponentIds(getLinkIds(issueComponents));
		}

		if (issue.getVersions().size() == 0) {
			List<AbstractIssueLink> issueVersions = issueAffectedVersionDao.findByIssueId(issue.getId());
			issue.setVersions(getVersions(issueVersions));
			issue.setAffectedVersionIds(getLinkIds(issueVersions));
		}

		if (issue.getFixedVersions().size() == 0) {
			List<AbstractIssueLink> issueFixedVersions = issueFixedVersionDao.findByIssueId(issue.getId());
			issue.setFixedVersions(getVersions(issueFixedVersions));
			issue.setFixedVersionIds(getLinkIds(issueFixedVersions));
		}
		return issue;
	}

	@Override
	public void addIssueAffectedVersion(Integer issueId, Integer[] affectedVersionIds) {
		addIssueLink(issueId, affectedVersionIds, issueAffectedVersionDao, IssueAffectedVersion.class);

	}

	@Override
	public void addIssueComponent(Integer issueId, Integer[] componentIds) {
		addIssueLink(issueId, componentIds, issueComponentDao, IssueComponent.class);

	}

	@Override
	public void addIssueFixedVersion(Integer issueId, Integer[] fixedVersionIds) {
		addIssueLink(issueId, fixedVersionIds, issueFixedVersionDao, IssueFixedVersion.class);
	}

	@Override
	public void updateIssueAffectedVersion(Integer issueId, Integer[] affectedVersionIds) {
		// The three update methods differ only in the DAO and entity class they pass; each
		// replaces that kind's links for the issue.
		updateIssueLink(issueId, affectedVersionIds, issueAffectedVersionDao, IssueAffectedVersion.class);

	}

	@Override
	public void updateIssueComponent(Integer issueId, Integer[] componentIds) {
		updateIssueLink(issueId, componentIds, issueComponentDao, IssueComponent.class);
	}

	@Override
	public void updateIssueFixedVersion(Integer issueId, Integer[] fixedVersionIds) {
		updateIssueLink(issueId, fixedVersionIds, issueFixedVersionDao, IssueFixedVersion.class);
	}
}
