/*
 * Connects projects to Subversion through SVNKit and reads repository data for them: revision
 * logs, directory listings, file history, text content, images, thumbnails and line diffs. A
 * project's setting is internal (a hosted repository created, moved and deleted through the
 * backend API), external (a user-supplied URL with optional credentials) or unused, and
 * updateSubversion moves a project between these. Most methods taking a Project open a session
 * with getRepository, hand it to an overload taking an SVNRepository, and close it in a finally
 * block. For internal repositories, revision metadata is also stored in revision tables, which
 * migrateRevision fills and which getLatestRevisions and getRevision read before they fall back to
 * Subversion. The collaborators arrive through setters and must all be set before any method that
 * uses them runs.
 */
package jp.co.cyrera.backlog.service.impl;

import eu.medsea.util.MimeUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.DiskUsageDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.ProjectUserDao;
import jp.co.cyrera.backlog.dao.RepositoryDao;
import jp.co.cyrera.backlog.dao.RevisionChangeDao;
import jp.co.cyrera.backlog.dao.RevisionDao;
import jp.co.cyrera.backlog.dao.SubversionDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.dto.diff.DiffRow;
import jp.co.cyrera.backlog.dto.subversion.Diff;
import jp.co.cyrera.backlog.dto.subversion.FileRevision;
import jp.co.cyrera.backlog.dto.subversion.RepositoryEntry;
import jp.co.cyrera.backlog.dto.subversion.RepositoryEntryComparator;
import jp.co.cyrera.backlog.dto.subversion.RepositoryTextFile;
import jp.co.cyrera.backlog.dto.subversion.Revision;
import jp.co.cyrera.backlog.dto.subversion.RevisionChangedPath;
import jp.co.cyrera.backlog.entity.DiskUsage;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectUser;
import jp.co.cyrera.backlog.entity.Repository;
import jp.co.cyrera.backlog.entity.RevisionChange;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.Subversion;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AbstractDAVSVNService;
import jp.co.cyrera.backlog.service.SubversionService;
import jp.co.cyrera.backlog.service.SubversionServiceException;
import jp.co.cyrera.backlog.service.SubversionServiceFileTooBigException;
import jp.co.cyrera.backlog.service.diff.DiffCreator;
import jp.co.cyrera.backlog.service.diff.DiffProducer;
import jp.co.cyrera.backlog.service.diff.SubversionDiffCreator;
import jp.co.cyrera.backlog.service.internal.BackendApiService;
import jp.co.cyrera.backlog.service.internal.PackageConstants;
import jp.co.cyrera.backlog.service.subversion.ConnectException;
import jp.co.cyrera.backlog.service.subversion.RevisionEntity;
import jp.co.cyrera.backlog.service.subversion.SVNKitLogger;
import jp.co.cyrera.backlog.service.subversion.SubversionBacklogRuntimeException;
import jp.co.cyrera.backlog.service.webdav.WebdavHost;
import jp.co.cyrera.backlog.util.EncodeUtil;
import jp.co.cyrera.backlog.util.ImageMagickUtil;
import jp.co.cyrera.backlog.util.PathUtil;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.lang.StringUtils;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNLocationEntry;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.util.SVNDebugLog;

public class SubversionServiceImpl extends AbstractDAVSVNService implements SubversionService, PackageConstants {
	static {
		SVNRepositoryFactoryImpl.setup();
		DAVRepositoryFactory.setup();
		FSRepositoryFactory.setup();
		SVNDebugLog.setDefaultLog(new SVNKitLogger());

		// This setting is global for MimeUtil in the whole JVM; isBinaryFileName compares its
		// guesses against this exact string.
		MimeUtil.UNKNOWN_MIME_TYPE = "unknown/unknown";
	}

	/**
	 * Each DAO below is used without a null check, so the matching setter must be called before
	 * the methods that use it run.
	 */
	private ProjectDao projectDao;

	private SubversionDao subversionDao;

	private DiskUsageDao diskUsageDao;

	private UserDao userDao;

	private ProjectUserDao projectUserDao;

	private RepositoryDao repositoryDao;

	private RevisionDao revisionDao;

	private RevisionChangeDao revisionChangeDao;

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setSubversionDao(SubversionDao subversionDao) {
		this.subversionDao = subversionDao;
	}

	public void setDiskUsageDao(DiskUsageDao diskUsageDao) {
		this.diskUsageDao = diskUsageDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setProjectUserDao(ProjectUserDao projectUserDao) {
		this.projectUserDao = projectUserDao;
	}

	public void setRepositoryDao(RepositoryDao repositoryDao) {
		this.repositoryDao = repositoryDao;
	}

	public void setRevisionDao(RevisionDao revisionDao) {
		this.revisionDao = revisionDao;
	}

	public void setRevisionChangeDao(RevisionChangeDao revisionChangeDao) {
		this.revisionChangeDao = revisionChangeDao;
	}

	/**
	 * Milliseconds, returned by both authentication managers; only external repositories get such
	 * a manager, so internal sessions do not use this value.
	 */
	private int connectionTimeout = 30000;

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Milliseconds, read by getReadTimeout in both authentication managers on each connection, so
	 * a later setter call affects later connections.
	 */
	private int readTimeout = 30000;
	/**
	 * Creates, moves and deletes internal repositories on the backend; only the create, move and
	 * delete methods call it.
	 */
	private BackendApiService backendApiService;

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setBackendApiService(BackendApiService backendApiService) {
		this.backendApiService = backendApiService;
	}

	@Override
	public Subversion getSubversion(Project project) {
		if (project == null) {
			return null;
		}
		Subversion subversion = subversionDao.findByProjectId(project.getId());
		fixupRepositoryPath(subversion);
		return subversion;
	}

	@Override
	public List<Subversion> getSubversionByUser(User user) {
		if (user == null) {
			return Collections.emptyList();
		}
		List<ProjectUser> projectUsers = projectUserDao.findByUserId(user.getId());
		int size = projectUsers.size();
		if (size == 0) {
			return Collections.emptyList();
		}
		Integer[] projectIds = new Integer[size];
		for (int i = 0; i < size; i++) {
			projectIds[i] = projectUsers.get(i).getProjectId();
		}
		List<Subversion> list = subversionDao.findByProjectIds(projectIds);
		for (Subversion subversion : list) {
			fixupRepositoryPath(subversion);
		}
		return list;
	}

	@Override
	public void updateSubversion(Project project, User user, Subversion subversion) throws ConnectException {
		if (project == null || subversion == null) {
			return;
		}
		// The submitted object is tied to the project here, because getRepository below loads the
		// project by this id.
		subversion.setProjectId(project.getId());
		//サブバージョンがコード管理の場合のみ、接続をチェック
		if (subversion.isExternal()) {
			SVNRepository repo = null;
			try {
				repo = getRepository(subversion, user);
			} finally {
				closeSessionQuietly(repo);
			}
		}
		Subversion currentSubversion = subversionDao.findByProjectId(project.getId());
		// With no stored row, an internal setting first creates the backend repository and takes
		// its URL from the new session; credentials are cleared because internal sessions do not
		// use them.
		if (currentSubversion == null) {
			//subversionがnullの場合、repositoryを保存して、userとpasswordを初期化
			if(subversion.isInternal()){
				SVNRepository repo = createInternalRepository(project, user);
				subversion.setUrl(repo.getLocation().toString());
				subversion.setUser(null);
				subversion.setPassword(null);
			}
			subversionDao.insert(subversion);
		} else {
			// When needUpdate reports no change, nothing is written and no repository is created
			// or deleted.
			if(!currentSubversion.needUpdate(subversion)){
				return;
			}

			//コード管理　⇒　コード管理なし　or　コード管理　⇒　コード管理
			if(currentSubversion.isInternal() && (subversion.isExternal() || subversion.isNotUse())){
				DiskUsage diskUsage = diskUsageDao.getProjectSubversionUsage(project.getId());
				if (diskUsage != null) {
					diskUsage.setAmount(0L);
					diskUsageDao.update(diskUsage);
				}
				deleteInternalRepository(project, user);
			}
			//コード管理なし　⇒　コード管理　or　コード管理　⇒　コード管理
			else if((currentSubversion.isNotUse() || currentSubversion.isExternal()) && subversion.isInternal()){
				SVNRepository repo = createInternalRepository(project, user);
				subversion.setUrl(repo.getLocation().toString());
				subversion.setUser(null);
				subversion.setPassword(null);
			}

			//コード管理なし
			if(subversion.isNotUse()){
				subversion.setUrl(null);
				subversion.setUser(null);
				subversion.setPassword(null);
			}
			//コード管理なし　or　コード管理以外の場合
			if (!subversion.isInternal()) {
				subversion.setCommitIssueUpdate(false);
			}
			//コード管理　⇒　コード管理の場合
			if(currentSubversion.isInternal() && subversion.isInternal()){
				subversion.setUrl(currentSubversion.getUrl());
			}
			// The changes are copied onto the stored row instead of saving the submitted object,
			// so the row's id and any columns not copied here are kept.
			currentSubversion.setType(subversion.getType());
			currentSubversion.setUrl(subversion.getUrl());
			currentSubversion.setUser(subversion.getUser());
			currentSubversion.setPassword(subversion.getPassword());
			currentSubversion.setCommitIssueUpdate(subversion.isCommitIssueUpdate());
			subversionDao.update(currentSubversion);
		}
	}

	@Override
	public SVNRepository getRepository(Project project, User user) {
		if (project == null) {
			return null;
		}

		Subversion subversion = subversionDao.findByProjectId(project.getId());
		if (subversion == null) {
			return null;
		}
		try {
			return getRepository(subversion, user);
		} catch (ConnectException e) {
			log.error(e, e);
			throw new BacklogRuntimeException("err.svn.connect");
		}
	}

	@Override
	public SVNRepository getRepository(Subversion subversion, User user) throws ConnectException {
		if (subversion == null) {
			throw new IllegalArgumentException("subversion is null.");
		}
		// The space is needed only for the internal branch, but both lookups run for every
		// setting.
		Project project = projectDao.getProject(subversion.getProjectId());
		Space space = spaceDao.getSpace(project.getSpaceId());
		try {
			// For internal settings this rewrites the URL on the passed object, which changes it
			// for the caller too.
			fixupRepositoryPath(subversion);
			SVNRepository repository;
			if (subversion.isExternal()) {
				SVNURL svnurl = SVNURL.parseURIDecoded(subversion.getUrl());
				// External URLs with the file scheme are refused, so a project setting cannot open
				// a repository on this server's own disk.
				if ("file".equalsIgnoreCase(svnurl.getProtocol())) {
					throw new BacklogRuntimeException("err.svn.connect");
				}
				repository = SVNRepositoryFactory.create(svnurl);
				// With a user name, SVNKit's basic manager sends those credentials; without one,
				// DefaultSVNAuthenticationManager offers none. Both use the default trust store
				// and the configured timeouts.
				if (subversion.getUser() != null) {
					repository.setAuthenticationManager(new BasicAuthenticationManager(subversion.getUser(), subversion.getPassword()));
				} else {
					repository.setAuthenticationManager(new DefaultSVNAuthenticationManager());
				}
			} else {
				WebdavHost webdavHost = spaceResourceLocatorService.getWebdavHost(space);
				SVNURL svnurl = SVNURL.create("svn", null, webdavHost.getHost(), 3690, project.getKey(), false);
				repository = SVNRepositoryFactory.create(svnurl);
			}
			// Revision -1 asks for the latest revision; the root must be a directory, so NONE and
			// FILE each close the session before throwing so it is not leaked.
			SVNNodeKind nodeKind = repository.checkPath("", -1L);
			if (nodeKind == SVNNodeKind.NONE) {
				closeSessionQuietly(repository);
				throw new BacklogRuntimeException("err.svn.connect");
			}
			if (nodeKind == SVNNodeKind.FILE) {
				closeSessionQuietly(repository);
				throw new BacklogRuntimeException("err.svn.connect.urlIsFile");
			}
			return repository;
		} catch (SVNAuthenticationException e) {
			throw new ConnectException(subversion.getUrl(), e);
		} catch (SVNException e) {
			throw new ConnectException(subversion.getUrl(), e);
		}
	}

	@Override
	public SVNRepository createInternalRepository(Project project, User user) {
		if (project == null) {
			throw new BacklogRuntimeException("err.svn.projectNotFound");
		}
		Space space = spaceDao.getSpace(project.getSpaceId());
		if (space == null) {
			throw new BacklogRuntimeException("err.svn.spaceNotFound");
		}
		//create metadata (repositories table)
		Repository repo = new Repository();
		repo.setProjectId(project.getId());
		repo.setName(project.getKey());
		repo.setDescription(null);
		repo.setHookUrl(null);
		repo.setDisplayOrder(Repository.DEFAULT_DISPLAY_ORDER);
		repo.setType(2);
		repositoryDao.insert(repo);

		SVNRepository repository = null;
		try {
			//create svn
			backendApiService.createSVN(project, user);
			// The URL is parsed in decoded form, so the key is used as it stands; an SVNException
			// here is passed to loggingThrowBacklogRuntimeException.
			SVNURL url = SVNURL.parseURIDecoded(spaceService.getSpaceUrl(space) +"/svn/" + project.getKey());
			repository = SVNRepositoryFactory.create(url);
		} catch (SVNException e) {
			loggingThrowBacklogRuntimeException(e, "err.svn.createRepository");
		}
		return repository;
	}

	@Override
	public void deleteInternalRepository(Project project, User user) {
		if (project == null) {
			return;
		}
		Subversion currentSubversion = subversionDao.findByProjectId(project.getId());
		if (currentSubversion == null || !currentSubversion.isInternal()) {
			return;
		}

		//delete the SVN repository records of the project
		repositoryDao.deleteByProjectId(project.getId(), 2);

		//delete the repository through the backend
		backendApiService.deleteSVN(project, user);
	}

	@Override
	public SVNRepository moveInternalRepository(Space space, Project project, User user, String oldKey, String newKey) {
		if (StringUtils.isBlank(oldKey) || StringUtils.isBlank(newKey)) {
			throw new IllegalArgumentException("oldKey=" + oldKey + ", newKey=" + newKey);
		}
		if (space == null) {
			throw new BacklogRuntimeException("err.svn.spaceNotFound");
		}

		//update name (repositories table)
		Repository repo = repositoryDao.getByName(project.getId(), 2, oldKey);
		if (repo != null) {
			repo.setName(newKey);
			repositoryDao.update(repo);
		}

		//move the repository through the backend
		SVNRepository repository = null;
		try {
			// The backend moves the repository, then a session is opened at the new key's URL; the
			// caller must close the returned session.
			backendApiService.moveSVN(project, user, oldKey, newKey);
			SVNURL url = SVNURL.parseURIDecoded(spaceService.getSpaceUrl(space) +"/svn/" + newKey);
			repository = SVNRepositoryFactory.create(url);
		} catch (SVNException e) {
			loggingThrowBacklogRuntimeException(e, "err.svn.createRepository");
		}
		return repository;
	}

	@Override
	public List<Revision> getLatestRevisions(Project project, int num, User user) {
		if (project == null || num < 1) {
			return Collections.emptyList();
		}
		SVNRepository repository = getRepository(project, user);
		if (repository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}
		try {
			return getLatestRevisions(repository, project, num, user);
		} catch (SubversionServiceException e) {
			log.error(e, e);
			throw new BacklogRuntimeException("err.svn.cannotFetch");
		} finally {
			closeSessionQuietly(repository);
		}
	}

	/**
	 * Returns the num newest revisions from the database only when they form a complete, gapless
	 * run ending at the repository's latest revision, and null otherwise so the caller reads
	 * Subversion. Example: latest 10 and num 5 need five rows numbered 10, 9, 8, 7, 6. With latest
	 * 2 and num 5 there can be only three, 2, 1 and 0, so three rows are required.
	 */
	private List<Revision> getLatestRevisionsFromDatabase(SVNRepository repository, Project project, int num) throws SVNException {
		long latestRevision = repository.getLatestRevision();
		Repository repo = repositoryDao.getByName(project.getId(), 2, project.getKey());
		if (repo == null) {
			return null;
		}
		List<jp.co.cyrera.backlog.entity.Revision> revisions = revisionDao.getLatestRevisions(repo.getId(), num);
		if (revisions == null || revisions.size() == 0) {
			return null;
		}
		jp.co.cyrera.backlog.entity.Revision latestRevFromDb = revisions.get(0);
		// Revision numbers are stored as strings, so they are compared with String.valueOf rather
		// than numerically.
		if (latestRevFromDb.getRevision().equals(String.valueOf(latestRevision))) {
			if ((latestRevision >= num - 1 && revisions.size() == num) || (latestRevision < num - 1 && revisions.size() == latestRevision + 1)) {
				List<Revision> results = new ArrayList<Revision>();
				// checkNumber drops by one for every row, matching or not, so a gap such as 10, 8
				// leaves a row unmatched and the size check below fails.
				long checkNumber = latestRevision;
				for (jp.co.cyrera.backlog.entity.Revision r : revisions) {
					if (r.getRevision().equals(String.valueOf(checkNumber))) {
						Revision result = new Revision();
						result.setMessage(r.getMessage());
						result.setNumber(checkNumber);
						result.setDate(r.getCommittedOn());
						result.setAuthor(r.getAuthor());
						results.add(result);
					}
					checkNumber--;
				}
				if ((latestRevision >= num - 1 && results.size() == num) || (latestRevision < num - 1 && results.size() == latestRevision + 1)) {
					return results;
				}
			}
		}
		return null;
	}

	@Override
	public List<Revision> getLatestRevisions(SVNRepository repository, final Project project, int num, User user) throws SubversionServiceException {
		final List<Revision> revisions = new ArrayList<Revision>();
		try {
			Subversion svn = subversionDao.findByProjectId(project.getId());
			if (svn != null && svn.isInternal()) {
				List<Revision> revisionsFromDB = getLatestRevisionsFromDatabase(repository, project, num);
				if (revisionsFromDB != null) {
					return revisionsFromDB;
				}
			}

			long latest = repository.getLatestRevision();
			repository.log(new String[] { "" }, latest, 0, false, false, num, new ISVNLogEntryHandler() {
				public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
					revisions.add(copyFromSVNLogEntry(logEntry));
				}
			});
			return revisions;
		} catch (SVNException e) {
			throw new SubversionServiceException(e);
		}
	}

	@Override
	public List<Revision> getLatestRevisionsByAuthor(Project project, String author, int num, Date after, User user) {
		if (project == null || author == null || num < 1) {
			return Collections.emptyList();
		}
		SVNRepository repository = getRepository(project, user);
		if (repository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}
		try {
			return getLatestRevisionsByAuthor(repository, project, author, num, after, user);
		} catch (SubversionServiceException e) {
			log.error(e, e);
			throw new BacklogRuntimeException("err.svn.cannotFetch");
		} finally {
			closeSessionQuietly(repository);
		}
	}

	@Override
	public List<Revision> getLatestRevisionsByAuthor(SVNRepository repository, Project project, String author, int num, Date after, User user)
			throws SubversionServiceException {
		final List<Revision> revisions = new ArrayList<Revision>();
		try {
			long start = repository.getLatestRevision();
			long end = start - (long) num;
			if (end < 0) {
				end = 0;
			}
			AuthorSVNLogEntryHandler handler = new AuthorSVNLogEntryHandler(author, after, revisions);
			// A one-entry probe of the newest revision: if it is already older than after, the
			// result is empty and no further log runs.
			repository.log(new String[] { "" }, start, end, false, false, 1, handler);
			if (handler.isOverDate()) {
				return revisions;
			}
			// The probe may have added the newest entry; reset removes it so the loop reads it
			// again without a duplicate.
			handler.reset();
			while (revisions.size() < num) {
				// Stops when an entry older than after was seen, when fewer than num entries were
				// traversed (the history ran out), or when the window reached revision 0.
				long traversed = repository.log(new String[] { "" }, start, end, false, false, num, handler);
				if (handler.isOverDate() || traversed < num || end == 0) {
					break;
				}
				// The next window starts where this one was bounded. Example: latest 100 and num
				// 10 log 100 down to 90, limited to 10 entries, then 90 down to 80.
				start = end;
				end = start - (long) num;
				if (end < 0) {
					end = 0;
				}
			}
			return revisions;
		} catch (SVNException e) {
			throw new SubversionServiceException(e);
		}
	}

	/**
	 * Fills the caller's list in place and raises overDate on the first entry dated before after;
	 * such entries are never added.
	 */
	class AuthorSVNLogEntryHandler implements ISVNLogEntryHandler {
		private String author;
		private Date after;
		private List<Revision> revisions;
		private boolean overDate = false;

		public AuthorSVNLogEntryHandler(String author, Date after, List<Revision> revisions) {
			this.author = author;
			this.after = after;
			this.revisions = revisions;
		}

		/**
		 * Clears both the flag and the shared list, so it also empties the list the caller
		 * returns.
		 */
		public void reset() {
			overDate = false;
			revisions.clear();
		}

		public boolean isOverDate() {
			return overDate;
		}

		/**
		 * Authors are compared exactly, so a null log author never matches.
		 */
		public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
			if (logEntry.getDate().before(after)) {
				overDate = true;
				return;
			}
			if (author.equals(logEntry.getAuthor())) {
				revisions.add(copyFromSVNLogEntry(logEntry));
			}
		}
	}

	@Override
	public List<RepositoryEntry> getEntries(Project project, String path, User user) {
		return getEntries(project, path, null, user);
	}

	@Override
	public List<RepositoryEntry> getEntries(Project project, String path, Long stickyRevision, User user) {
		if (project == null)
			return null;
		if (path == null)
			path = "";

		long revisionNumber = stickyRevision != null ? stickyRevision : SVNRevision.HEAD.getNumber();
		SVNRepository repository = getRepository(project, user);
		if (repository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}
		// The delegate closes the session.
		return getEntries(repository, project, path, revisionNumber);
	}

	@Override
	public List<RepositoryEntry> getEntries(final SVNRepository repository, final Project project, final String path, Long stickyRevision) {
		final List<RepositoryEntry> entries = new ArrayList<RepositoryEntry>();
		try {
			repository.getDir(path, stickyRevision, null, new ISVNDirEntryHandler() {
				public void handleDirEntry(SVNDirEntry dirEntry) throws SVNException {
					entries.add(copyFromSVNDirEntry(dirEntry, repository.getLocation()));
				}
			});
			Collections.sort(entries, new RepositoryEntryComparator());
		} catch (SVNException e) {
			log.error(e, e);
			throw new BacklogRuntimeException("err.svn.cannotFetch");
		} finally {
			closeSessionQuietly(repository);
		}
		return entries;
	}

	@Override
	public RepositoryEntry getEntry(Project project, String path, long revision, User user) {
		if (project == null) {
			return null;
		}
		if (path == null) {
			path = "";
		}
		SVNRepository repository = getRepository(project, user);
		if (repository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}
		try {
			return getEntry(repository, project, path, revision);
		} catch (SubversionServiceException e) {
			log.error(e, e);
			throw new BacklogRuntimeException("err.svn.cannotFetch");
		} finally {
			closeSessionQuietly(repository);
		}
	}

	@Override
	public RepositoryEntry getEntry(SVNRepository repository, Project project, String path, long revision) throws SubversionServiceException {
		try {
			SVNDirEntry dirEntry = repository.info(path, revision);
			if (dirEntry == null) {
				throw new SubversionServiceException(getTextProvider().getText("err.svn.repositoryEntryNotFound"));
			}
			return copyFromSVNDirEntry(dirEntry, repository.getLocation());
		} catch (SVNException e) {
			throw new SubversionServiceException(getTextProvider().getText("err.svn.repositoryEntryNotFound"), e);
		}
	}

	@Override
	public Revision getRevision(Project project, long revisionNumber, User user) {
		return getRevision(project, revisionNumber, user, true);
	}

	@Override
	public Revision getRevision(Project project, long revisionNumber, User user, boolean getPrevNextNumber) {
		if (project == null) {
			return null;
		}
		Subversion svn = subversionDao.findByProjectId(project.getId());
		if (svn != null && svn.isInternal()) {
			Revision revision = getRevisionFromDatabase(project, revisionNumber, user, getPrevNextNumber);
			if (revision != null) {
				return revision;
			}
		}
		final SVNRepository repository = getRepository(project, user);
		if (repository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}
		try {
			return getRevision(repository, project, revisionNumber, getPrevNextNumber);
		} finally {
			closeSessionQuietly(repository);
		}
	}

	@Override
	public Date getCommitDate(Project project, long revisionNumber, User user) {
		if (project == null) {
			return null;
		}
		final SVNRepository repository = getRepository(project, user);
		if (repository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}
		try {
			SVNLogEntry logEntry = getLogEntry(repository, revisionNumber, false);
			if (logEntry == null) {
				throw new BacklogRuntimeException("err.svn.notfoundRevision");
			}
			return logEntry.getDate();
		} catch (SVNException e) {
			log.error(e, e);
			throw new BacklogRuntimeException("err.svn.cannotFetch");
		} finally {
			closeSessionQuietly(repository);
		}
	}

	/**
	 * Builds a Revision with its changed paths ordered by path through the TreeMap, each made
	 * relative to the session location and given a node kind. Requesting prev and next numbers
	 * costs two more log calls.
	 */
	private Revision getRevision(final SVNRepository repository, Project project, long revisionNumber, boolean getPrevNextRevNumber) {
		try {
			SVNLogEntry logEntry = getLogEntry(repository, revisionNumber, true);
			if (logEntry == null) {
				return null;
			}

			Revision revision = copyFromSVNLogEntry(logEntry);
			List<RevisionChangedPath> changedPaths = new ArrayList<RevisionChangedPath>();
			TreeMap<String, SVNLogEntryPath> changedPathsMap = new TreeMap<String, SVNLogEntryPath>(logEntry.getChangedPaths());
			for (Iterator<String> it = changedPathsMap.keySet().iterator(); it.hasNext();) {
				SVNLogEntryPath lep = changedPathsMap.get(it.next());
				RevisionChangedPath changedPath = new RevisionChangedPath();
				changedPath.setPath(getRelativePath(repository, lep.getPath()));
				changedPath.setType(getChangedPathType(lep.getType()));
				changedPath.setCopyPath(getRelativePath(repository, lep.getCopyPath()));
				changedPath.setCopyRevision(lep.getCopyRevision());
				changedPath.setKind(getKind(repository, revisionNumber, lep));
				changedPaths.add(changedPath);
			}
			revision.setChangedPaths(changedPaths);
			if (getPrevNextRevNumber) {
				revision.setPrevNumber(getPrevRevisionNumber(repository, project, revision.getNumber()));
				revision.setNextNumber(getNextRevisionNumber(repository, project, revision.getNumber()));
			}
			return revision;
		} catch (SVNException e) {
			log.error(e, e);
			throw new BacklogRuntimeException("err.svn.cannotFetch");
		}
	}

	/**
	 * Returns null for a revision above the latest or below 0. Otherwise it logs exactly that
	 * revision, and an empty result or a different revision throws notfoundRevision, as happens
	 * when that revision did not touch the session's path.
	 */
	SVNLogEntry getLogEntry(final SVNRepository repository, long revisionNumber, boolean changedPath) throws SVNException {
		if (repository.getLatestRevision() < revisionNumber) {
			return null;
		}
		if (revisionNumber < 0) {
			return null;
		}
		final List<SVNLogEntry> revisions = new ArrayList<SVNLogEntry>();
		repository.log(new String[] { "" }, revisionNumber, revisionNumber, changedPath, false, 1, new ISVNLogEntryHandler() {
			public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
				revisions.add(logEntry);
			}
		});
		if (revisions.size() == 0) {
			throw new BacklogRuntimeException("err.svn.notfoundRevision");
		} else {
			SVNLogEntry logEntry = revisions.get(0);
			if (logEntry.getRevision() != revisionNumber) {
				throw new BacklogRuntimeException("err.svn.notfoundRevision");
			}
			return logEntry;
		}
	}

	/**
	 * Uses the kind the log reports when it is known. Otherwise it asks the repository: at the
	 * revision itself for paths that still exist, and one revision earlier for deleted ones, since
	 * a deleted path has no info at its deleting revision. valueOf relies on the Kind constant
	 * names matching SVNNodeKind.toString().
	 */
	RepositoryEntry.Kind getKind(SVNRepository repository, long revisionNumber, SVNLogEntryPath lep) throws SVNException {
		if (SVNNodeKind.UNKNOWN.equals(lep.getKind())) {
			String path = getRelativePath(repository, lep.getPath());
			RevisionChangedPath.Type changedPathType = getChangedPathType(lep.getType());
			if (!changedPathType.equals(RevisionChangedPath.Type.deleted)) {
				SVNDirEntry info = repository.info(path, revisionNumber);
				return RepositoryEntry.Kind.valueOf(info.getKind().toString());
			}
			SVNDirEntry info = repository.info(path, revisionNumber - 1);
			return info != null ? RepositoryEntry.Kind.valueOf(info.getKind().toString()) : RepositoryEntry.Kind.unknown;
		}
		return RepositoryEntry.Kind.valueOf(lep.getKind().toString());
	}

	/**
	 * Maps the first letter of a stored path type, F for file and D for dir; any other letter
	 * gives unknown.
	 */
	private RepositoryEntry.Kind getKind(char kind) {
		switch (kind) {
		case 'F':
			return RepositoryEntry.Kind.file;
		case 'D':
			return RepositoryEntry.Kind.dir;
		default:
			return RepositoryEntry.Kind.unknown;
		}
	}

	@Override
	public Long getNextRevisionNumber(SVNRepository repository, Project project, long revision) {
		if (project == null) {
			return null;
		}
		try {
			if (repository.getLatestRevision() < revision) {
				return null;
			}
			if (revision < 0) {
				return null;
			}
			final List<SVNLogEntry> revisions = new ArrayList<SVNLogEntry>();
			repository.log(new String[] { "" }, revision, repository.getLatestRevision(), true, false, 2, new ISVNLogEntryHandler() {
				public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
					revisions.add(logEntry);
				}
			});
			if (revisions.size() == 2) {
				return revisions.get(1).getRevision();
			} else {
				return null;
			}
		} catch (SVNException e) {
			log.error(e, e);
			throw new BacklogRuntimeException("err.svn.cannotFetch");
		}
	}

	@Override
	public Long getPrevRevisionNumber(SVNRepository repository, Project project, long revision) {
		if (project == null) {
			return null;
		}
		try {
			if (repository.getLatestRevision() < revision) {
				return null;
			}
			if (revision < 0) {
				return null;
			}
			final List<SVNLogEntry> revisions = new ArrayList<SVNLogEntry>();
			repository.log(new String[] { "" }, revision, 0, true, false, 2, new ISVNLogEntryHandler() {
				public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
					revisions.add(logEntry);
				}
			});
			if (revisions.size() == 2) {
				return revisions.get(1).getRevision();
			} else {
				return null;
			}
		} catch (SVNException e) {
			log.error(e, e);
			throw new BacklogRuntimeException("err.svn.cannotFetch");
		}
	}

	@Override
	public List<FileRevision> getFileRevisions(Project project, String path, long pegRevision, User user) {
		if (project == null || path == null)
			return Collections.emptyList();

		SVNRepository repository = getRepository(project, user);
		if (repository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}

		try {
			return getFileRevisions(repository, project, path, pegRevision);
		} catch (SubversionServiceException e) {
			log.error(e, e);
			return Collections.emptyList();
		} finally {
			closeSessionQuietly(repository);
		}
	}

	@Override
	public List<FileRevision> getFileRevisions(SVNRepository repository, Project project, String path, long pegRevision)
			throws SubversionServiceException {
		List<FileRevision> fileRevisions = new ArrayList<FileRevision>();
		try {
			long repoLatestRevision = repository.getLatestRevision();

			// check whether the path is file or directory
			SVNNodeKind pathNodeKind = repository.checkPath(path, repoLatestRevision);
			// get the log entries for this path
			List<SVNLogEntry> pathLogEntries = new ArrayList<SVNLogEntry>();
			// A path that still exists at the latest revision is logged over its whole history; a
			// path that no longer exists is logged only up to pegRevision.
			if (pathNodeKind == SVNNodeKind.FILE || pathNodeKind == SVNNodeKind.DIR) {
				repository.log(new String[] { path }, pathLogEntries, 0, repoLatestRevision, false, false);
			} else {
				repository.log(new String[] { path }, pathLogEntries, 0, pegRevision, false, false);
			}
			if (pathLogEntries.size() == 0) {
				return Collections.emptyList();
			}

			sortLogEntries(pathLogEntries);

			long[] logRevisions = new long[pathLogEntries.size()];
			for (int i = 0; i < pathLogEntries.size(); i++) {
				logRevisions[i] = pathLogEntries.get(i).getRevision();
			}

			Map locationsMap = new HashMap(); // key:revision.
			try {
				// getLocations follows the path back from its newest logged revision, so renamed
				// or copied files map to their older names. If that fails, every revision is
				// mapped to the current path as a fallback.
				repository.getLocations(path, locationsMap, pathLogEntries.get(0).getRevision(), logRevisions);
			} catch (SVNException e) {
				log.debug(e, e);
				for (int i = 0; i < logRevisions.length; i++) {
					locationsMap.put(new Long(logRevisions[i]), new SVNLocationEntry(logRevisions[i], path));
				}
			}

			Map<String, User> userCache = new HashMap<String, User>();
			for (Iterator<SVNLogEntry> it = pathLogEntries.iterator(); it.hasNext();) {
				SVNLogEntry logEntry = it.next();
				FileRevision fileRevision = new FileRevision();
				fileRevision.setRevision(logEntry.getRevision());
				fileRevision.setAuthor(logEntry.getAuthor());
				fileRevision.setDate(logEntry.getDate());
				fileRevision.setMessage(logEntry.getMessage());
				// The long revision is boxed to Long, matching the keys in locationsMap.
				SVNLocationEntry locationEntry = (SVNLocationEntry) locationsMap.get(logEntry.getRevision());
				fileRevision.setPath(getRelativePath(repository, locationEntry.getPath()));
				SVNDirEntry dirEntry = repository.info(locationEntry.getPath(), fileRevision.getRevision());
				fileRevision.setSize(dirEntry.getSize());
				// The cache is checked with containsKey, so an author with no matching user (a
				// null result) is also looked up only once.
				if (userCache.containsKey(fileRevision.getAuthor())) {
					fileRevision.setAuthorUser(userCache.get(fileRevision.getAuthor()));
				} else {
					User authorUser = userDao.findByUserId(project.getSpaceId(), fileRevision.getAuthor());
					fileRevision.setAuthorUser(authorUser);
					userCache.put(fileRevision.getAuthor(), authorUser);
				}

				fileRevisions.add(fileRevision);
			}
		} catch (SVNException e) {
			log.warn(e, e);
		}
		Collections.sort(fileRevisions);
		return fileRevisions;
	}

	@Override
	public RepositoryTextFile getTextFile(Project project, long revision, String path, User user) throws SubversionServiceException {
		if (project == null || path == null) {
			return null;
		}
		SVNRepository repository = getRepository(project, user);
		if (repository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}
		try {
			return getTextFile(repository, project, revision, path);
		} finally {
			closeSessionQuietly(repository);
		}
	}

	@Override
	public RepositoryTextFile getTextFile(SVNRepository repository, Project project, long revision, String path) throws SubversionServiceException {
		SVNProperties fileProperties = SVNProperties.wrap(new HashMap<String, SVNPropertyValue>());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// Resolves paths that no longer exist at the revision to their earlier location, so
			// deleted or moved files can still be read.
			SVNLocationEntry locationEntry = searchLocationEntry(repository, project, path, revision);

			RepositoryEntry repositoryEntry = getEntry(repository, project, locationEntry.getPath(), locationEntry.getRevision());
			if (repositoryEntry.getSize() > 5242880L) {
				throw new SubversionServiceFileTooBigException();
			}

			// The first download keeps only the first 1024 bytes; it is needed for the
			// svn:mime-type property and for content sniffing without buffering the whole file.
			CapacityFixedByteArrayOutputStream cfbaos = new CapacityFixedByteArrayOutputStream(1024); // mime-typeのチェック用

			repository.getFile(locationEntry.getPath(), locationEntry.getRevision(), fileProperties, cfbaos);

			// When SVNKit does not treat the file's svn:mime-type as text, the file is not
			// returned as text.
			if (!SVNProperty.isTextMimeType(fileProperties.getStringValue("svn:mime-type"))) {
				return null;
			}

			// Both checks must agree to reject: a name that guesses a non-text type and a head
			// that sniffs as non-text. A text mime type alone is not enough to return the content.
			if (isBinaryFileName(path) && isBinaryFileHead(cfbaos.toByteArray())) {
				// mime-type の設定には問題があるが、実質的にはバイナリファイルのような場合
				log.debug("バイナリファイルのようなので内容は返さない [" + path + "]");
				return null;
			}

			// The file is downloaded a second time, in full, and the same properties object is
			// filled again.
			repository.getFile(locationEntry.getPath(), locationEntry.getRevision(), fileProperties, baos);

			RepositoryTextFile textFile = new RepositoryTextFile();
			// The charset is detected from the raw bytes. BufferedReader then splits on \n, \r or
			// \r\n and drops a trailing empty line, so "a\nb\n" gives two lines.
			String content = baos.toString(EncodeUtil.detectCharset(new ByteArrayInputStream(baos.toByteArray())));
			textFile.setContent(content);
			textFile.setMimeType(fileProperties.getStringValue("svn:mime-type"));
			List<String> lines = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new StringReader(content));
			String tempLine;
			while ((tempLine = reader.readLine()) != null) {
				lines.add(tempLine);
			}
			textFile.setContentLines(lines.toArray(new String[0]));

			return textFile;
		} catch (SVNException e) {
			throw new SubversionServiceException(e);
		} catch (IOException e) {
			throw new SubversionServiceException(e);
		}
	}

	@Override
	public void outputThumbnailImage(Project project, long revision, String path, OutputStream os, User user) {
		if (project == null || path == null) {
			return;
		}
		SVNRepository repository = getRepository(project, user);
		if (repository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}
		SVNProperties fileProperties = SVNProperties.wrap(new HashMap<String, SVNPropertyValue>());
		ImageInputStream iis = null;
		File tempFile = null;
		OutputStream tempOs = null;
		try {
			SVNLocationEntry locationEntry = searchLocationEntry(repository, project, path, revision);

			tempFile = File.createTempFile("RepositoryFile-Thumbnail", null);
			tempOs = new FileOutputStream(tempFile);

			repository.getFile(locationEntry.getPath(), locationEntry.getRevision(), fileProperties, tempOs);
			if (SVNProperty.isTextMimeType(fileProperties.getStringValue("svn:mime-type"))) {
				throw new BacklogRuntimeException("err.svn.fileNotFound");
			}
			// The temp stream is flushed and closed before the file is read as an image, so every
			// byte is on disk.
			tempOs.flush();
			tempOs.close();
			iis = ImageUtils.createImageInputStream(tempFile);
			if (ImageMagickUtil.isAvailable()) {
				log.debug("ImageMagick を利用して Subversion の画像ファイルをサムネイル出力します [" + path + "@" + revision + "]");
				ImageMagickUtil.resize(iis, os,
						300, 300, ImageUtils.getFormatName(iis), true, false, true);
			} else {
				ImageUtils.resize(iis, os,
						300, 300, ImageUtils.getFormatName(iis), true, false, true);
			}
		} catch (SVNException e) {
			log.error(e, e);
			throw new BacklogRuntimeException("err.svn.cannotFetch");
		} catch (IOException e) {
			log.error(e, e);
			throw new BacklogRuntimeException("err.svn.cannotFetch");
		} finally {
			// The cleanup runs on every path: the session, both streams and the temp file are
			// released, and close errors are ignored so they cannot hide an earlier exception.
			closeSessionQuietly(repository);
			if (tempOs != null) {
				try {
					tempOs.close();
				} catch (IOException e) {
				}
			}
			if (iis != null) {
				try {
					iis.close();
				} catch (IOException e) {
				}
			}
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	@Override
	public void outputImage(Project project, long revision, String path, OutputStream os, User user) {
		if (project == null || path == null) {
			return;
		}
		SVNRepository repository = getRepository(project, user);
		if (repository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}
		try {
			SVNLocationEntry locationEntry = searchLocationEntry(repository, project, path, revision);
			repository.getFile(locationEntry.getPath(), locationEntry.getRevision(), null, os);
		} catch (SVNException e) {
			log.error(e, e);
			throw new BacklogRuntimeException("err.svn.cannotFetch");
		} finally {
			closeSessionQuietly(repository);
		}
	}

	@Override
	public Diff diff(Project project, String path, long fromRevision, long toRevision, User user) {
		if (project == null || path == null) {
			return null;
		}

		SVNRepository repository = getRepository(project, user);
		if (repository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}

		try {
			if (fromRevision == -1) {
				List<FileRevision> fileRevisions = getFileRevisions(repository, project, path, toRevision);
				long currentRevision = 0;
				// fromRevision takes the entry right after the one equal to toRevision in the
				// list's order. Example: for a list ordered 12, 9, 4 and toRevision 9,
				// fromRevision becomes 4; if toRevision is last or absent it stays -1.
				for (FileRevision fileRevision : fileRevisions) {
					if (currentRevision == toRevision) {
						fromRevision = fileRevision.getRevision();
					}
					currentRevision = fileRevision.getRevision();
				}
			}
			Diff diff = new Diff();
			diff.setFromRevision(fromRevision);
			diff.setToRevision(toRevision);
			diff.setFromPath(path);
			diff.setToPath(path);
			List<DiffRow> rows = diff(repository, project, path, fromRevision, toRevision);
			diff.setRows(rows);
			return diff;
		} catch (SubversionServiceException e) {
			log.error(e, e);
			throw new BacklogRuntimeException("err.svn.cannotFetch");
		} finally {
			closeSessionQuietly(repository);
		}
	}

	/**
	 * Produces diff rows between two revisions of a file, using the path the file had at each
	 * revision so renames are followed. Non-text files, identical content and IO or service
	 * failures all give an empty list.
	 */
	List<DiffRow> diff(SVNRepository repository, Project project, String path, long fromRevision, long toRevision) {
		try {
			List<FileRevision> fileRevisions = getFileRevisions(repository, project, path, toRevision);
			String fromPath = path;
			String toPath = path;
			for (FileRevision fileRevision : fileRevisions) {
				if (fileRevision.getRevision() == fromRevision) {
					fromPath = fileRevision.getPath();
				}
				if (fileRevision.getRevision() == toRevision) {
					toPath = fileRevision.getPath();
				}
			}
			RepositoryTextFile left = getTextFile(repository, project, fromRevision, fromPath);
			RepositoryTextFile right = getTextFile(repository, project, toRevision, toPath);
			if (left == null || right == null) {
				return Collections.emptyList();
			}

			ByteArrayOutputStream diffResult = new ByteArrayOutputStream();
			// Both sides are re-encoded as UTF-8 so the diff producer compares decoded text,
			// whatever charset each revision was detected in.
			InputStream leftStream = new ByteArrayInputStream(left.getContent().getBytes("UTF-8"));
			InputStream rightStream = new ByteArrayInputStream(right.getContent().getBytes("UTF-8"));
			DiffProducer diffProducer = new DiffProducer(leftStream, rightStream, "UTF-8");
			diffProducer.doNormalDiff(diffResult);
			String diffResultString = diffResult.toString("UTF-8");

			if ("".equals(diffResultString)) {
				return Collections.emptyList();
			}

			// SubversionDiffCreator gets both files as well as the normal-diff text.
			DiffCreator diffCreator = new SubversionDiffCreator(left, right);
			return diffCreator.createFromDiffResult(diffResultString);
		} catch (IOException e) {
			return Collections.emptyList();
		} catch (SubversionServiceException e) {
			return Collections.emptyList();
		}
	}

	@Override
	public List<RevisionEntity> findByLastUpdated(Project project, int latestUpdatedNum, User user) {
		Subversion subversion = getSubversion(project);
		if (subversion != null && subversion.isInternal()) {
			List<Revision> revisions = getLatestRevisions(project, latestUpdatedNum, user);

			List<RevisionEntity> entities = new ArrayList<RevisionEntity>(revisions.size());
			Map<String, User> userMap = new HashMap<String, User>();

			for (Revision r : revisions) {
				if (!userMap.containsKey(r.getAuthor())) {
					userMap.put(r.getAuthor(), userDao.findByUserId(project.getSpaceId(), r.getAuthor()));
				}
				User author = userMap.get(r.getAuthor());
				entities.add(new RevisionEntity(r, author));
			}

			return entities;
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * The entry's path is its URL path with the first occurrence of the session's base path
	 * removed; Pattern.quote makes the base literal. Example: base /svn/PRJ and entry
	 * /svn/PRJ/trunk/a.txt give /trunk/a.txt.
	 */
	private final RepositoryEntry copyFromSVNDirEntry(SVNDirEntry svne, SVNURL repositoryBaseUrl) {
		RepositoryEntry entry = new RepositoryEntry();
		entry.setName(svne.getName());
		// valueOf needs RepositoryEntry.Kind constant names that match SVNNodeKind.toString().
		entry.setKind(RepositoryEntry.Kind.valueOf(svne.getKind().toString()));
		entry.setSize(svne.getSize());
		entry.setRevision(svne.getRevision());
		entry.setAuthor(svne.getAuthor());
		entry.setDate(svne.getDate());
		entry.setUrl(svne.getURL().toString());
		String entryPath = svne.getURL().getPath();
		String repositoryRelativePath = repositoryBaseUrl.getPath();
		entry.setPath(entryPath.replaceFirst(Pattern.quote(repositoryRelativePath), ""));
		return entry;
	}

	/**
	 * Copies only number, author, date and message; changed paths and prev/next numbers are left
	 * for callers to fill.
	 */
	private final Revision copyFromSVNLogEntry(SVNLogEntry logEntry) {
		Revision revision = new Revision();
		revision.setNumber(logEntry.getRevision());
		revision.setAuthor(logEntry.getAuthor());
		revision.setDate(logEntry.getDate());
		revision.setMessage(logEntry.getMessage());
		return revision;
	}

	/**
	 * Maps SVN change letters A, M, D and R; any other letter gives null.
	 */
	private RevisionChangedPath.Type getChangedPathType(char type) {
		switch (type) {
		case 'A':
			return RevisionChangedPath.Type.added;
		case 'M':
			return RevisionChangedPath.Type.modified;
		case 'D':
			return RevisionChangedPath.Type.deleted;
		case 'R':
			return RevisionChangedPath.Type.replaced;
		default:
			return null;
		}
	}

	@Override
	public SVNLocationEntry searchLocationEntry(SVNRepository repository, Project project, String path, long revision) throws SVNException {
		SVNNodeKind nodeKind = repository.checkPath(path, revision);
		if (nodeKind == SVNNodeKind.FILE) {
			return new SVNLocationEntry(revision, path);
		} else if (nodeKind == SVNNodeKind.NONE) {
			// original location
			SVNLocationEntry originalLocation = getOriginalLocation(repository, path, revision);
			if (originalLocation == null) {
				throw new SubversionBacklogRuntimeException("err.svn.fileNotFound");
			}
			return originalLocation;
		} else {
			throw new SubversionBacklogRuntimeException("err.svn.fileNotFound");
		}
	}

	/**
	 * Finds where a path that is absent at the requested revision last existed. It takes the
	 * newest revision that touched the path, then the parent's newest change up to that point,
	 * lists the parent there, and maps the named child back to its own last-changed revision.
	 * SVNKit errors are logged and give null; the not-found runtime errors propagate.
	 */
	private final SVNLocationEntry getOriginalLocation(SVNRepository repository, String path, long revision) {
		SVNLocationEntry svnLocationEntry = null;
		try {
			long repoLatestRevision = repository.getLatestRevision();
			SVNNodeKind pathKind = repository.checkPath(path, repoLatestRevision);
			long pathLatestRevision;
			if (pathKind == SVNNodeKind.FILE) {
				pathLatestRevision = repoLatestRevision;
			} else { // not a file at the latest revision
				final List<SVNLogEntry> pathLogs = new ArrayList<SVNLogEntry>();
				// The log runs from 0 upward with strictNode set, so history stops at copies, and
				// the last entry collected is the newest revision up to the requested one that
				// touched the path.
				repository.log(new String[] { path }, 0L, revision, false, true, new ISVNLogEntryHandler() {
					public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
						pathLogs.add(logEntry);
					}
				});
				if (pathLogs.size() == 0) {
					throw new BacklogRuntimeException("err.svn.fileNotFound");
				}
				pathLatestRevision = pathLogs.get(pathLogs.size() - 1).getRevision();
				log.debug("pathLatestRevision = " + pathLatestRevision);
			}
			String parentPath = PathUtil.getParentPath(path);
			String name = PathUtil.getName(path);
			final List<SVNLogEntry> parentPathLogs = new ArrayList<SVNLogEntry>();
			// The parent's history is limited to pathLatestRevision, so the listing below reflects
			// the parent while the file was still there.
			repository.log(new String[] { parentPath }, 0L, pathLatestRevision, false, true, new ISVNLogEntryHandler() {
				public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
					parentPathLogs.add(logEntry);
				}
			});
			if (parentPathLogs.size() == 0) {
				throw new BacklogRuntimeException("err.svn.fileNotFound");
			}
			long parentPathLastRevision = parentPathLogs.get(parentPathLogs.size() - 1).getRevision();
			List<SVNDirEntry> parentPathEntries = new ArrayList<SVNDirEntry>();
			repository.getDir(parentPath, parentPathLastRevision, false, parentPathEntries);
			SVNDirEntry pathDirEntry = null;
			for (SVNDirEntry dirEntry : parentPathEntries) {
				// Names are compared against the entry's relative path; if several matched, the
				// last one would win.
				if (dirEntry.getRelativePath().equals(name)) {
					pathDirEntry = dirEntry;
				}
			}
			if (pathDirEntry != null) {
				List<SVNLocationEntry> list = new ArrayList<SVNLocationEntry>();
				// The lookup uses the parent's revision as the peg and the child's own
				// last-changed revision as the target, and the first location returned is used.
				repository.getLocations(PathUtil.appendTrailingSlash(parentPath) + name, list, parentPathLastRevision, new long[] { pathDirEntry
						.getRevision() });
				if (list.size() > 0) {
					svnLocationEntry = list.get(0);
				}
			}
		} catch (SVNException e) {
			log.error(e, e);
		}
		return svnLocationEntry;
	}

	/**
	 * Converts a repository-root path into one relative to the session location by removing the
	 * location's extra path plus a slash. Example: root /repos and location /repos/proj give
	 * /proj/, so /proj/trunk/a.c becomes trunk/a.c; when location equals root, only the leading
	 * slash goes.
	 */
	private String getRelativePath(SVNRepository repository, String path) throws SVNException {
		if (path == null) {
			return null;
		}
		String repositoryBasePath = repository.getRepositoryRoot(false).getPath();
		String repositoryPath = repository.getLocation().getPath();
		String pathDiffer = repositoryPath.replaceFirst(Pattern.quote(repositoryBasePath), "") + "/";
		return path.replaceFirst(Pattern.quote(pathDiffer), "");
	}

	@Override
	public void closeSessionQuietly(SVNRepository repository) {
		if (repository != null) {
			try {
				repository.closeSession();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Internal settings always get their URL rebuilt as <space url>/svn/<project key>/, so a
	 * stored URL never wins for them; a missing project throws projectNotFound, and other kinds
	 * are left untouched.
	 */
	final void fixupRepositoryPath(Subversion subversion) {
		if (subversion == null) {
			return;
		}
		if (subversion.isInternal()) {
			Project project = projectDao.getProject(subversion.getProjectId());
			if (project == null) {
				throw new BacklogRuntimeException("err.svn.projectNotFound");
			}
			//url will be [<space url>/svn/<project key>/]
			Space space = spaceDao.getSpace(project.getSpaceId());
			subversion.setUrl(spaceService.getSpaceUrl(space) +"/svn/" + project.getKey() + "/");
		}
	}

	/**
	 * Orders entries newest revision first; getFileRevisions relies on this when it takes index 0
	 * as the peg revision.
	 */
	final void sortLogEntries(List<SVNLogEntry> logEntries) {
		Collections.sort(logEntries, new Comparator<SVNLogEntry>() {
			@Override
			public int compare(SVNLogEntry o1, SVNLogEntry o2) {
				return (int) (o2.getRevision() - o1.getRevision());
			}
		});
	}

	/**
	 * Guesses a type from the file name alone. A name is called binary only if its guess is known
	 * and contains no text/; an unknown guess counts as not binary.
	 */
	boolean isBinaryFileName(String fname) {
		String mimeType = eu.medsea.util.MimeUtil.getMimeType(fname);
		if (log.isDebugEnabled()) {
			log.debug("mimeType = " + mimeType);
		}

		return !mimeType.equals(eu.medsea.util.MimeUtil.UNKNOWN_MIME_TYPE) && mimeType.indexOf("text/") == -1;
	}

	/**
	 * Sniffs the given bytes; here any result without text/, including the unknown type, counts as
	 * binary.
	 */
	boolean isBinaryFileHead(byte[] fileHead) {
		InputStream is = new ByteArrayInputStream(fileHead);
		String mimeType = eu.medsea.util.MimeUtil.getMimeType(is);
		if (log.isDebugEnabled()) {
			log.debug("mimeType = " + mimeType);
		}

		return mimeType.indexOf("text/") == -1;
	}

	/**
	 * Trust manager that checks server certificates against the JVM's default trust store.
	 */
	TrustManager getDefaultTrustManager() throws SVNException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing a null KeyStore makes the factory use the JVM's default trust material.
			factory.init((KeyStore) null);
			return factory.getTrustManagers()[0];
		} catch (GeneralSecurityException e) {
			// Wrapping as an SVNKit IO error lets a failure during connection surface through
			// getRepository's SVNException handling as a ConnectException.
			throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
		}
	}

	/**
	 * Supplies no credentials or proxy, only the default trust manager and the configured timeouts.
	 * Used for external repositories without a user name.
	 */
	final class DefaultSVNAuthenticationManager implements ISVNAuthenticationManager {
		public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
		}

		public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException {
			// With no proxy manager, SVNKit connects directly.
			return null;
		}

		public TrustManager getTrustManager(SVNURL url) throws SVNException {
			return getDefaultTrustManager();
		}

		public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
			// No credentials are ever offered, so a server that requires them fails the connection
			// with an authentication error, which getRepository reports as ConnectException.
			return null;
		}

		public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
			return null;
		}

		public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication)
				throws SVNException {
		}

		public void acknowledgeTrustManager(TrustManager manager) {
		}

		/**
		 * Credentials are never sent before the server asks for them.
		 */
		public boolean isAuthenticationForced() {
			return false;
		}

		/**
		 * The outer service's timeout fields are read on each call, so setter changes apply to
		 * later connections.
		 */
		public int getReadTimeout(SVNRepository repository) {
			return readTimeout;
		}

		public int getConnectTimeout(SVNRepository repository) {
			return connectionTimeout;
		}
	}

	/**
	 * SVNKit's basic manager with the default trust manager and this service's timeouts.
	 */
	final class BasicAuthenticationManager extends org.tmatesoft.svn.core.auth.BasicAuthenticationManager {
		public BasicAuthenticationManager(String userName, String password) {
			super(userName, password);
		}

		/**
		 * Replaces the trust handling of SVNKit's basic manager with the JVM's default trust
		 * store, as in DefaultSVNAuthenticationManager.
		 */
		public TrustManager getTrustManager(SVNURL url) throws SVNException {
			return getDefaultTrustManager();
		}

		/**
		 * Uses the service's configured timeouts, in milliseconds, instead of the library
		 * defaults.
		 */
		public int getReadTimeout(SVNRepository repository) {
			return readTimeout;
		}

		public int getConnectTimeout(SVNRepository repository) {
			return connectionTimeout;
		}
	}

	/**
	 * A byte stream that keeps at most size bytes and silently drops the rest, so getTextFile's
	 * first download captures only the file head without failing on large files.
	 */
	final class CapacityFixedByteArrayOutputStream extends ByteArrayOutputStream {
		private final int size;

		public CapacityFixedByteArrayOutputStream(int size) {
			super(size);
			this.size = size;
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) {
			// Argument checks match ByteArrayOutputStream's, so bad offsets still throw even after
			// the buffer is full.
			if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return;
			}

			if (count >= size) {
				return;
			}

			// buf never grows, so buf.length stays equal to size. Example: size 1024, count 1000
			// and len 500 copy just 24 bytes and leave count at 1024.
			int newcount = count + len;
			if (newcount > buf.length) {
				System.arraycopy(b, off, buf, count, size - count);
				newcount = size;
			} else {
				System.arraycopy(b, off, buf, count, len);
			}
			count = newcount;
		}

		@Override
		public synchronized void write(int b) {
			// A single byte that does not fit is dropped, matching the array write.
			int newcount = count + 1;
			if (newcount > buf.length) {
				return;
			}
			buf[count] = (byte) b;
			count = newcount;
		}
	}

	/**
	 * Reads a revision and its changes from the database, or returns null so the caller falls back
	 * to Subversion. The previous number is simply revisionNumber - 1, which assumes stored
	 * numbers are consecutive.
	 */
	private Revision getRevisionFromDatabase(Project project, long revisionNumber, User user, boolean getPrevNextRevNumber) {
		Repository repo = repositoryDao.getByName(project.getId(), 2, project.getKey());
		if (repo == null) {
			return null;
		}
		jp.co.cyrera.backlog.entity.Revision rev = revisionDao.getRevision(repo.getId(), String.valueOf(revisionNumber));
		if (rev == null) {
			return null;
		}
		Revision revision = new Revision();
		revision.setMessage(rev.getMessage());
		revision.setNumber(revisionNumber);
		revision.setDate(rev.getCommittedOn());
		revision.setAuthor(rev.getAuthor());
		if (getPrevNextRevNumber) {
			if (revisionNumber > 0) {
				revision.setPrevNumber(revisionNumber - 1);
			}
			//course revision_number = 0, 1, 2, ..., N
			//if revision > 0 then prev revision = revision_number - 1

			/*
			 * The database may not hold the newest revisions yet,
			 * so the next revision is looked up in Subversion when needed.
			 */
			revision.setNextNumber(getNextRevisionNumberFromDatabaseOrSVN(repo.getId(), revisionNumber, project, user));
		}

		//get changed paths
		List<RevisionChange> changes = revisionChangeDao.findByRevisionId(rev.getId());
		// Each stored change is mapped back by the first letter of its change type and path type;
		// empty fields leave the matching attribute unset.
		if (changes != null) {
			List<RevisionChangedPath> changedPaths = new ArrayList<RevisionChangedPath>();
			for (RevisionChange change : changes) {
				RevisionChangedPath changedPath = new RevisionChangedPath();
				changedPath.setPath(change.getPath());
				if (StringUtils.isNotEmpty(change.getChangeType())) {
					changedPath.setType(getChangedPathType(change.getChangeType().charAt(0)));
				}
				changedPath.setCopyPath(change.getBasePath());
				if (StringUtils.isNotEmpty(change.getBaseRevision())) {
					// Parses the text insertRevision wrote with String.valueOf, so a stored copy
					// revision becomes the same long again.
					changedPath.setCopyRevision(Long.valueOf(change.getBaseRevision()));
				}
				if (StringUtils.isNotEmpty(change.getPathType())) {
					changedPath.setKind(getKind(change.getPathType().charAt(0)));
				}
				changedPaths.add(changedPath);
			}
			revision.setChangedPaths(changedPaths);
		}
		return revision;
	}

	/**
	 * If the database's newest revision is not the requested one, the next revision is assumed to
	 * be revisionNumber + 1. If it is the requested one, or the table is empty, a session is
	 * opened to ask Subversion, because newer commits may not have been migrated yet.
	 */
	private Long getNextRevisionNumberFromDatabaseOrSVN(Integer repositoryId, long revisionNumber, Project project, User user) {
		jp.co.cyrera.backlog.entity.Revision latestRevision = revisionDao.getLatestRevision(repositoryId);
		if (latestRevision != null && StringUtils.isNotEmpty(latestRevision.getRevision())) {
			if (!latestRevision.getRevision().equals(String.valueOf(revisionNumber))) {
				return revisionNumber + 1;
			}
		}
		SVNRepository svnRepository = getRepository(project, user);
		if (svnRepository == null) {
			throw new BacklogRuntimeException("err.svn.repositoryNotFound");
		}
		try {
			return getNextRevisionNumber(svnRepository, project, revisionNumber);
		} finally {
			closeSessionQuietly(svnRepository);
		}
	}

	@Override
	public jp.co.cyrera.backlog.entity.Revision migrateRevision(Project project, Subversion subversion, Revision migrateRevision) {
		if (!subversion.isInternal()) {
			return null;
		}
		Repository repo = repositoryDao.getByName(project.getId(), 2, project.getKey());
		if (repo == null) {
			return null;
		}
		jp.co.cyrera.backlog.entity.Revision exist = revisionDao.getRevision(repo.getId(), String.valueOf(migrateRevision.getNumber()));
		if (exist != null) {
			return exist;
		}
		return insertRevision(repo, migrateRevision, project.getSpaceId());
	}

	/**
	 * Writes the revision row and then one change row per changed path. The author's mail address
	 * and user id are filled only when the author name matches a user in the space.
	 */
	private jp.co.cyrera.backlog.entity.Revision insertRevision(Repository repository, Revision migrate, Integer spaceId) {
		User author = null;
		if (StringUtils.isNotEmpty(migrate.getAuthor())) {
			author = userDao.findByUserId(spaceId, migrate.getAuthor());
		}
		jp.co.cyrera.backlog.entity.Revision revision = new jp.co.cyrera.backlog.entity.Revision();
		revision.setRepositoryId(repository.getId());
		revision.setRevision(String.valueOf(migrate.getNumber()));
		revision.setMessage(migrate.getMessage());
		revision.setAuthor(migrate.getAuthor());
		if (author != null) {
			revision.setAuthorMailAddress(author.getMailAddress());
			revision.setAuthorUserId(author.getId());
		}
		revision.setCommittedOn(migrate.getDate());
		// Changes read revision.getId() after this insert, so the DAO must give the entity its
		// generated id.
		revisionDao.insert(revision);

		List<RevisionChangedPath> changedPaths = migrate.getChangedPaths();
		if (changedPaths != null) {
			List<RevisionChange> revisionChanges = new ArrayList<RevisionChange>();
			for (RevisionChangedPath changedPath : changedPaths) {
				RevisionChange revisionChange = new RevisionChange();
				revisionChange.setRevisionId(revision.getId());
				revisionChange.setPath(changedPath.getPath());
				// The type and kind codes stored here are later read back by their first letter in
				// getRevisionFromDatabase.
				revisionChange.setChangeType(changedPath.getType().getType());
				revisionChange.setBasePath(changedPath.getCopyPath());
				revisionChange.setBaseRevision(String.valueOf(changedPath.getCopyRevision()));
				revisionChange.setPathType(changedPath.getKind().getKind());
				revisionChangeDao.insert(revisionChange);
				revisionChanges.add(revisionChange);
			}
			revision.setRevisionChanges(revisionChanges);
		}
		return revision;
	}
}
