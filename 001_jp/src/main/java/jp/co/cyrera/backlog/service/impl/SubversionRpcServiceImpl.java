/*
 * Serves a project's Subversion data to the current user. Each public method runs the same guards
 * in order. A null project id, a space licence without Subversion, or a user without read access
 * returns an empty list or null, and a project with no repository raises
 * err.svn.repositoryNotFound. The user session and current space are fetched from the singleton
 * container on each use. getLatestRevisions also turns revisions into display DTOs and resolves
 * author names through a per-call cache.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.dto.subversion.LatestRevisionDto;
import jp.co.cyrera.backlog.dto.subversion.RepositoryEntry;
import jp.co.cyrera.backlog.dto.subversion.Revision;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.Subversion;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.SubversionRpcService;
import jp.co.cyrera.backlog.service.SubversionService;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.ConvertUtil;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;

import org.apache.velocity.tools.generic.DateTool;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class SubversionRpcServiceImpl extends BaseService implements SubversionRpcService {

	/**
	 * Used when getLatestRevisions is called with num 0.
	 */
	public static final int DEFAULT_LATEST_NUM = 10;

	private SubversionService subversionService;
	private UserDao userDao;
	private ProjectDao projectDao;
	private AuthorizationService authorizationService;
	private ProjectService projectService;

	public void setSubversionService(SubversionService subversionService) {
		this.subversionService = subversionService;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setAuthorizationService(AuthorizationService authorizationService) {
		this.authorizationService = authorizationService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}


	@Override
	public List<RepositoryEntry> getEnties(Integer projectId, String path) {
		if (projectId == null) {
			return Collections.emptyList();
		}
		if (!getCurrentSpace().getLicence().isSubversion()) {
			return Collections.emptyList();
		}
		Project project = projectDao.getProject(projectId);
		// Read access is checked before the repository lookup, so a user without access gets an
		// empty list rather than the not-found error.
		if (!authorizationService.canReadSubversion(getUserSession().getUser(), project)) {
			return Collections.emptyList();
		}

		Subversion subversionRepository = subversionService.getSubversion(project);
		if (subversionRepository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}
		return subversionService.getEntries(project, path, getUserSession().getUser());
	}

	@Override
	public List<LatestRevisionDto> getLatestRevisions(Integer projectId, int num) {
		if (projectId == null) {
			return Collections.emptyList();
		}
		if (!getCurrentSpace().getLicence().isSubversion()) {
			return Collections.emptyList();
		}

		Project project = projectDao.getProject(projectId);
		if (!authorizationService.canReadSubversion(getUserSession().getUser(), project)) {
			return Collections.emptyList();
		}

		// Only exactly 0 is replaced; any other value, negative ones included, goes to the service
		// unchanged.
		if (num == 0) {
			num = DEFAULT_LATEST_NUM;
		}

		Subversion subversionRepository = subversionService.getSubversion(project);
		if (subversionRepository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}

		List<Revision> list = subversionService.getLatestRevisions(project, num, getUserSession().getUser());
		// リビジョンの件数分DB参照しないように作成者をキャッシュ
		List<LatestRevisionDto> viewList = new ArrayList<LatestRevisionDto>(list.size());
		// Maps each author string to its display name for this call only; for example, ten
		// revisions by two authors cost two user lookups.
		Map<String, String> cacheedAuthors = new HashMap<String, String>(list.size());
		// Built once per call from the current space and user, so every date in the list uses the
		// same locale settings.
		DateFormatUtil dateFormaterUtil = new DateFormatUtil(new DateTool(), LocaleUtil.createLocaleContext(getCurrentSpace(), getUserSession().getUser()));
		for (Revision revision : list) {
			LatestRevisionDto dto = new LatestRevisionDto();
			dto.setNumber(revision.getNumber());
			// The message is passed through chopByLength with 100, and the date is formatted with
			// the pattern from the text key format.datetime.1.
			dto.setMessage(ConvertUtil.chopByLength(revision.getMessage(), 100));
			dto.setDate(dateFormaterUtil.formatHumanReadable(revision.getDate(), getTextProvider().getText("format.datetime.1")));

			// Each author is resolved once. A user found in the current space is shown by name
			// only if they belong to the project and the session user may read them; otherwise the
			// raw author string is cached and shown.
			if (!cacheedAuthors.containsKey(revision.getAuthor())) {
				User user = userDao.findByUserId(getCurrentSpace().getId(), revision.getAuthor());
				if (user != null
						&& projectService.belongToProject(projectId, user.getId())
						&& authorizationService.canReadUser(getUserSession().getUser(), user.getId())) {
					cacheedAuthors.put(revision.getAuthor(), user.getName());
				}else{
					cacheedAuthors.put(revision.getAuthor(), revision.getAuthor());
				}
			}
			dto.setAuthor(cacheedAuthors.get(revision.getAuthor()));
			viewList.add(dto);
		}
		return viewList;
	}

	@Override
	public Revision getRevision(Integer projectId, long revisionNumber) {
		if (projectId == null) {
			return null;
		}
		if (!getCurrentSpace().getLicence().isSubversion()) {
			return null;
		}

		Project project = projectDao.getProject(projectId);
		if (!authorizationService.canReadSubversion(getUserSession().getUser(), project)) {
			return null;
		}

		Subversion subversionRepository = subversionService.getSubversion(project);
		if (subversionRepository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}
		Revision revision = subversionService.getRevision(project, revisionNumber, getUserSession().getUser());
		// A null revision from the service raises err.svn.notfoundRevision, while the guard
		// failures above return null.
		if (revision == null) {
			throw new BacklogRuntimeException("err.svn.notfoundRevision");
		}
		return revision;
	}

	/**
	 * Looked up from the container on every call instead of being kept in a field.
	 */
	@SuppressWarnings("unchecked")
	private final UserSession getUserSession() {
		return (UserSession) SingletonS2ContainerFactory.getContainer().getComponent(UserSession.class);
	}

	/**
	 * Looked up on every call, so getLatestRevisions reaches the container again for each new
	 * author it resolves.
	 */
	@SuppressWarnings("unchecked")
	private final Space getCurrentSpace() {
		return ((BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class)).getSpace();
	}
}
