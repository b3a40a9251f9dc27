/*
 * Provides the project shared-file service. It checks entries against the SharedFileDao metadata,
 * then hands the actual file work (listing, moving, deleting, creating, streaming) to
 * WebdavService. Most reads drop entries flagged as ignored, and lookups by id treat an entry from
 * another project as not found. Issue and page links to files are kept through their own link
 * DAOs, and only new issue links record a project activity. Searches are validated, turned into a
 * readable condition string, then sorted and limited in memory. Recent updates are grouped into
 * change sets by author and time. All collaborators arrive through setters and must be set before
 * any call that uses them.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.TextProvider;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.dao.IssueSharedFileLinkDao;
import jp.co.cyrera.backlog.dao.PageSharedFileLinkDao;
import jp.co.cyrera.backlog.dao.SharedFileDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.dto.FindSharedFileCondition;
import jp.co.cyrera.backlog.dto.webdav.CreateSharedFileDto;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueSharedFileLink;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageSharedFileLink;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.ConditionStringAppender;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.SharedFileService;
import jp.co.cyrera.backlog.service.file.SharedFileChangeSet;
import jp.co.cyrera.backlog.service.webdav.AlreadyExistsException;
import jp.co.cyrera.backlog.service.webdav.DirNotFoundException;
import jp.co.cyrera.backlog.service.webdav.EntryNotFoundException;
import jp.co.cyrera.backlog.service.webdav.FileNotFoundException;
import jp.co.cyrera.backlog.service.webdav.FileNotImageException;
import jp.co.cyrera.backlog.service.webdav.LockedException;
import jp.co.cyrera.backlog.service.webdav.WebdavService;
import jp.co.cyrera.backlog.support.SharedFileComparator;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.PathUtil;

import org.apache.commons.lang.StringUtils;

public class SharedFileServiceImpl extends BaseService implements
		SharedFileService {

	/**
	 * Grouping window in milliseconds: 1000 * 60 * 1 = 60000, so consecutive updates by one author
	 * at most a minute apart can share a change set.
	 */
	private final static int SHARED_FILE_SHANGE_SET_GROUPING_LIMIT_TIME = 1000 * 60 * 1;
	/**
	 * Cap on files per change set, so a 101st qualifying file starts a new set.
	 */
	private final static int MAX_SHARED_FILE_CHANGE_SET_CHUNK_SIZE = 100;

	private SharedFileDao sharedFileDao;
	private IssueSharedFileLinkDao issueSharedFileLinkDao;
	private PageSharedFileLinkDao pageSharedFileLinkDao;
	private WebdavService webdavService;
	private AuthorizationService authorizationService;
	private ProjectActivityService projectActivityService;
	private UserDao userDao;

	/**
	 * Appended to the project key by createArchiveFileName. It has no default, so a blank value
	 * makes that method throw.
	 */
	private String archiveFileSuffix;
	
	/**
	 * 100 * 1000 = 100000 is used when no limit is injected. The unit is not fixed by this class,
	 * which only stores and returns it.
	 */
	public static final long DEFAULT_ARCHIVE_FILE_SIZE_LIMIT = 100 * 1000L;
	
	public void setSharedFileDao(SharedFileDao sharedFileDao) {
		this.sharedFileDao = sharedFileDao;
	}

	public void setIssueSharedFileLinkDao(
			IssueSharedFileLinkDao issueSharedFileLinkDao) {
		this.issueSharedFileLinkDao = issueSharedFileLinkDao;
	}

	public void setPageSharedFileLinkDao(PageSharedFileLinkDao pageSharedFileLinkDao) {
		this.pageSharedFileLinkDao = pageSharedFileLinkDao;
	}

	public void setWebdavService(WebdavService webdavService) {
		this.webdavService = webdavService;
	}

	public void setAuthorizationService(AuthorizationService authorizationService) {
		this.authorizationService = authorizationService;
	}

	public void setProjectActivityService(ProjectActivityService projectActivityService) {
		this.projectActivityService = projectActivityService;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
	
	public void setArchiveFileSuffix(String fileSuffix) {
		this.archiveFileSuffix = fileSuffix;
	}

	private long archiveFileSizeLimit = DEFAULT_ARCHIVE_FILE_SIZE_LIMIT;

	public void setArchiveFileSizeLimit(long archiveFileSizeLimit) {
		this.archiveFileSizeLimit = archiveFileSizeLimit;
	}

	@Override
	public List<SharedFile> getLatest(Project project, int num) {
		// A null project yields an immutable empty list, not an exception. num is passed to the
		// DAO unchecked.
		if (project == null) {
			return Collections.emptyList();
		}
		return sharedFileDao.getLatestUpdated(project.getId(), num);
	}

	@Override
	public List<SharedFile> getEntries(Project project, User user, String dir)
			throws DirNotFoundException {
		if (project == null) {
			return Collections.emptyList();
		}
		// A null or blank dir means the root "/", so callers may omit it.
		if (StringUtils.isBlank(dir)) {
			dir = "/";
		}
		
		// The directory must exist in WebDAV as this user sees it. The exception message carries
		// project id, key and dir for diagnosis.
		if (!webdavService.isDir(project, user, dir)) {
			StringBuilder message = new StringBuilder();
			message.append("Webdav directory not found.");
			message.append("[project_id=").append(project.getId()).append(",");
			message.append("project_key=").append(project.getKey()).append(",");
			message.append("dir=").append(dir).append("]");
			throw new DirNotFoundException(message.toString());
		}
		
		// Ignored entries are removed after the query, so the result can be shorter than what the
		// DAO returned.
		return sharedFileDao.getEntries(project.getId(), dir).stream()
				.filter(sharedFile -> !sharedFile.isIgnore())
				.collect(Collectors.toList());
	}

	@Override
	public SharedFile getFileById(Project project, User user, Integer id)
			throws FileNotFoundException {
		// Null arguments return null instead of throwing, so callers must handle both null and
		// FileNotFoundException.
		if ((project == null) || (user == null) || (id == null)) {
			return null;
		}
		SharedFile sharedFile = sharedFileDao.get(id);
		// A missing id, an id belonging to another project, and a directory are all reported the
		// same way, so an id can never reach a file of a different project.
		if (sharedFile == null || !sharedFile.getProjectId().equals(project.getId()) 
				|| sharedFile.isDirectory()) {
			throw new FileNotFoundException();
		}
		return sharedFile;
	}

	@Override
	public SharedFile getFileByName(Project project, String dir, String name)
			throws FileNotFoundException {
		// Null arguments return null. The DAO resolves name inside dir within this project only.
		if ((project == null) || (dir == null) || (name == null)) {
			return null;
		}
		SharedFile sharedFile = sharedFileDao.getByName(project.getId(), dir, name);
		// An entry that exists but is a directory counts as not found, so only plain files are
		// returned.
		if (sharedFile == null || sharedFile.isDirectory()) {
			StringBuilder message = new StringBuilder();
			message.append("Webdav file not found.");
			message.append("[project_id=").append(project.getId()).append(",");
			message.append("project_key=").append(project.getKey()).append(",");
			message.append("dir=").append(dir).append(",");
			message.append("name=").append(name).append("]");
			throw new FileNotFoundException(message.toString());
		}
		return sharedFile;
	}

	@Override
	public SharedFile getDirByName(Project project, String dir, String name)
			throws DirNotFoundException {
		if ((project == null) || (dir == null) || (name == null)) {
			return null;
		}
		SharedFile sharedFile = sharedFileDao.getByName(project.getId(), dir, name);
		// This mirrors getFileByName: a plain file with that name counts as a missing directory.
		if (sharedFile == null || !sharedFile.isDirectory()) {
			throw new DirNotFoundException();
		}
		return sharedFile;
	}

	@Override
	public void update(Project project, User user, SharedFile sharedFile)
			throws EntryNotFoundException, AlreadyExistsException, LockedException {
		// Unlike the lookups, null input here is a caller error and raises
		// IllegalArgumentException.
		if ((project == null) || (user == null) || sharedFile == null) {
			throw new IllegalArgumentException();
		}
		// The stored entry gives the source location, while sharedFile gives only its id and the
		// target. Example: stored "/a/" + "x.txt" with sharedFile dir "/b/" and name "y.txt" moves
		// and renames to /b/y.txt in one call.
		SharedFile current = sharedFileDao.get(sharedFile.getId());
		if (current == null) {
			throw new EntryNotFoundException();
		}
		// The stored entry decides between a directory move and a file move, whatever flags the
		// passed object carries.
		if (current.isDirectory()) {
			webdavService.moveDir(project, user, current.getDir(), current.getName(), sharedFile.getDir(), sharedFile.getName());
		} else {
			webdavService.moveFile(project, user, current.getDir(), current.getName(), sharedFile.getDir(), sharedFile.getName());
		}
	}

	@Override
	public void deleteDir(Project project, User user, String dir, String name)
			throws DirNotFoundException, LockedException {
		// Missing arguments surface as DirNotFoundException rather than a silent return.
		if ((project == null) || (dir == null) || (name == null)) {
			throw new DirNotFoundException();
		}
		// Existence and type are checked against the metadata before WebDAV is asked to delete
		// anything.
		SharedFile sharedFile = sharedFileDao.getByName(project.getId(), dir, name);
		if (sharedFile == null || ! sharedFile.isDirectory()) {
			throw new DirNotFoundException();
		}
		webdavService.deleteDir(project, user, dir, name);
	}

	@Override
	public void deleteFile(Project project, User user, String dir, String name)
			throws FileNotFoundException, LockedException {
		if ((project == null) || (dir == null) || (name == null)) {
			throw new FileNotFoundException();
		}
		// Same check as deleteDir, but a directory under that name counts as a missing file.
		SharedFile sharedFile = sharedFileDao.getByName(project.getId(), dir, name);
		if (sharedFile == null || sharedFile.isDirectory()) {
			throw new FileNotFoundException();
		}
		webdavService.deleteFile(project, user, dir, name);
	}

	@Override
	public int delete(Project project, User user, List<SharedFile> sharedFiles)
			throws DirNotFoundException, FileNotFoundException, LockedException {
		// Null or empty input deletes nothing and reports 0.
		if ((project == null) || (user == null) || (sharedFiles == null) || (sharedFiles.size() == 0)) {
			return 0;
		}
		int deleted = 0;
		List<SharedFile> directories = new ArrayList<SharedFile>(); 
		for (SharedFile sharedFile : sharedFiles) {
			Integer sharedFileId = sharedFile.getId();
			// Each element is reloaded by id, and only that id is trusted. Entries that are
			// missing or belong to another project are skipped silently and not counted.
			sharedFile = sharedFileDao.get(sharedFileId);
			if (sharedFile != null && 
					sharedFile.getId().equals(sharedFileId) && 
					sharedFile.getProjectId().equals(project.getId())) {
				// Directories are only collected here and deleted after every listed file has been
				// handled by its own lookup and delete.
				if (sharedFile.isDirectory()) {
					directories.add(sharedFile);
					continue;
				}
				// An exception from deleteFile ends the whole call with no count. Deletions
				// already done stay done.
				deleteFile(project, user, sharedFile.getDir(), sharedFile.getName());
				deleted++;
			}
		}
		// Example: two files and one directory in the list give 2 from the first loop plus 1 here,
		// returning 3.
		for (SharedFile sharedFile : directories) {
			deleteDir(project, user, sharedFile.getDir(), sharedFile.getName());
			deleted++;
		}
		return deleted;
		
	}

	@Override
	public void createFile(Project project, User user,
			CreateSharedFileDto dto) throws AlreadyExistsException, LockedException {
		// Null input is a silent no-op rather than an error.
		if ((project == null) || (user == null) || (dto == null)) {
			return;
		}
		webdavService.createFile(project, user, dto.getDir(), dto.getName(), dto.getFile());
	}

	@Override
	public void createDir(Project project, User user, String dir, String name)
			throws AlreadyExistsException {
		// Null input creates nothing and raises nothing.
		if ((project == null) || (user == null) || (dir == null) || (name == null)) {
			return;
		}
		webdavService.createDir(project, user, dir, name);
		
	}

	@Override
	public void outputFile(Project project, User user, SharedFile sharedFile,
			OutputStream os) throws FileNotFoundException {
		// Null input returns without writing anything to os.
		if ((project == null) || (user == null) || (sharedFile == null) || (os == null)) {
			return;
		}
		webdavService.outputFile(project, user, sharedFile.getDir(), sharedFile.getName(), os);
	}

	@Override
	public void outputThumbnailImage(Project project, User user,
			SharedFile sharedFile, OutputStream os, int size)
					throws FileNotFoundException, FileNotImageException {
		if ((project == null) || (user == null) || (sharedFile == null) || (os == null)) {
			return;
		}
		// The entry's image flag is checked before WebDAV builds a thumbnail. size is passed
		// through unchanged.
		if (! sharedFile.isImageFile()) {
			throw new FileNotImageException();
		}
		webdavService.outputThumbnailImage(project, user, sharedFile.getDir(), sharedFile.getName(), os, size);
	}

	@Override
	public List<SharedFile> findByCondition(Project project, User user,
			FindSharedFileCondition condition) {
		// user may be null here. The caller's condition object is changed in place: sort, order,
		// project id, condition string and both dates.
		if ((project == null) || (condition == null)) {
			return Collections.emptyList();
		}
		condition = fixCondition(condition);
		condition.setProjectId(project.getId());
		// The condition string is built before the dates are converted below, so it shows the
		// dates as they were supplied.
		condition.setConditionString(makeConditionString(user, condition));
		// タイムゾーン表現補正
		LocaleContext locale = LocaleUtil.getCurrentLocaleContext();
		// Each non-null bound goes through the current locale context's unShiftTimeZone before the
		// query. A null bound stays null.
		condition.setFromDate(condition.getFromDate() == null ? null : locale.unShiftTimeZone(condition.getFromDate()));
		condition.setToDate(condition.getToDate() == null ? null : locale.unShiftTimeZone(condition.getToDate()));
		
		List<SharedFile> sharedFiles =  sharedFileDao.findByCondition(condition).stream()
				.filter(sharedFile -> !sharedFile.isIgnore())
				.collect(Collectors.toList());
		// Sorting happens in memory with the sort and order that fixCondition has already
		// validated.
		Collections.sort(sharedFiles, new SharedFileComparator(condition.getSort(), condition.getOrder()));
		// A limit of zero or less returns the whole list. Otherwise the first limit items after
		// sorting are kept. Example: limit 2 over five sorted files returns the first two.
		if (condition.getLimit() > 0) {
			List<SharedFile> limited = new ArrayList<SharedFile>();
			int count = 0;
			for (SharedFile sharedFile : sharedFiles) {
				if (count >= condition.getLimit()) {
					break;
				}
				limited.add(sharedFile);
				count++;
			}
			sharedFiles.clear();
			return sharedFiles = limited;
		}
		return sharedFiles;
	}

	@Override
	public List<String> getMovableDirectories(Project project, User user,
			List<SharedFile> moves) {
		// Null or empty moves give an empty list, so not even "/" is offered.
		if ((project == null) || (user == null) || (moves == null) || (moves.size() == 0)) {
			return Collections.emptyList();
		}
		List<SharedFile> directories = sharedFileDao.getAllDirectories(project.getId());
		// If any moved entry already sits in the root, "/" is left out of the result.
		boolean canMoveToRoot = true;
		for (SharedFile move : moves) {
			if ("/".equals(move.getDir())) {
				canMoveToRoot = false; 
			}
			if (move.isDirectory()) {
				// A moved directory removes itself and every directory whose parent path starts
				// with its dir plus name. Example: moving "docs" in "/" uses prefix "/docs", which
				// drops /docs and anything whose dir begins with "/docs".
				String excludePrefix = move.getDir() + move.getName();
				List<SharedFile> temp = new ArrayList<SharedFile>();
				for (SharedFile dir : directories) {
					if ((!dir.getDir().startsWith(excludePrefix)) 
							&& (!move.getFullPath().equals(dir.getFullPath()))) {
						temp.add(dir);
					}
				}
				directories = temp;
			} else {
				// A moved file removes only the directory it already lives in, matching that
				// directory's full path against the file's dir.
				String exclude = move.getDir();
				List<SharedFile> temp = new ArrayList<SharedFile>();
				for (SharedFile dir : directories) {
					if (!dir.getFullPath().equals(exclude)) {
						temp.add(dir);
					}
				}
				directories = temp;
			}
		}
		
		// Targets are ordered by full path, and the root, when allowed, is placed ahead of them.
		Collections.sort(directories, new SharedFileComparator(SharedFileComparator.Target.fullpath));
		
		List<String> movables = new ArrayList<String>();
		if (canMoveToRoot) {
			movables.add("/");
		}
		for (SharedFile sharedFile : directories) {
			movables.add(sharedFile.getFullPath());
		}
		return movables;
	}

	@Override
	public String normalizeDir(String dir) {
		String normalized = PathUtil.appendTrailingSlash(PathUtil.appendFirstSlash(dir));
		// Whatever PathUtil returns, a blank result becomes "/".
		if (StringUtils.isBlank(normalized)) {
			normalized = "/";
		}
		return normalized;
	}

	@Override
	public List<SharedFile> createIssueSharedFileLink(final Issue issue, List<Integer> sharedFileIds) {
		if ((issue == null) || (sharedFileIds == null) || (sharedFileIds.size() == 0)) {
			return Collections.emptyList();
		}
		// Existing links go into a set, so a file that is already linked is not inserted a second
		// time.
		List<IssueSharedFileLink> currLinks = issueSharedFileLinkDao.findByIssueId(issue.getId());
		Set<Integer> currLinkSharedFileIdSet = new HashSet<Integer>();
		for (IssueSharedFileLink issueSharedFileLink : currLinks) {
			currLinkSharedFileIdSet.add(issueSharedFileLink.getSharedFileId());
		}
		
		List<IssueSharedFileLink> linked = new ArrayList<>();
		// getByIds is scoped to the issue's project, so ids from other projects never produce
		// links. Ignored entries are dropped too.
		List<SharedFile> files = sharedFileDao.getByIds(issue.getProjectId(), sharedFileIds.toArray(new Integer[sharedFileIds.size()])).stream()
				.filter(sharedFile -> !sharedFile.isIgnore())
				.collect(Collectors.toList());
		for (SharedFile sharedFile : files) {
			// ディレクトリは除外
			if (sharedFile.isDirectory()) {
				continue;
			}else if (!currLinkSharedFileIdSet.contains(sharedFile.getId())) {
				IssueSharedFileLink link = new IssueSharedFileLink();
				link.setIssueId(issue.getId());
				link.setSharedFileId(sharedFile.getId());
				issueSharedFileLinkDao.insert(link);
				// The file is attached after the insert so the activity below can use its details.
				link.setSharedFile(sharedFile);
				linked.add(link);
			}
		}
		// アクティビティ送信
		if (linked.size() > 0) {
			// An activity is recorded only when at least one new link was created in this call.
			projectActivityService.addIssueSharedFileLinkedActivity(issue, linked);
		}
		
		// Returns every resolved, non-ignored entry, including directories and files that were
		// already linked, not just the new links.
		return files;
	}

	@Override
	public List<SharedFile> deleteIssueSharedFileLink(Issue issue,
			List<Integer> sharedFileIds) {
		if ((issue == null) || (sharedFileIds == null) || (sharedFileIds.size() == 0)) {
			return Collections.emptyList();
		}
		List<IssueSharedFileLink> currLinks = issueSharedFileLinkDao.findByIssueId(issue.getId());
		// Maps shared file id to its link row, so the row to delete can be found in one step.
		Map<Integer, IssueSharedFileLink> currLinkSharedFileIdMap = new HashMap<Integer, IssueSharedFileLink>();
		for (IssueSharedFileLink issueSharedFileLink : currLinks) {
			currLinkSharedFileIdMap.put(issueSharedFileLink.getSharedFileId(), issueSharedFileLink);
		}
		// Ids outside the issue's project do not resolve and are skipped. This path records no
		// activity.
		List<SharedFile> files = sharedFileDao.getByIds(issue.getProjectId(), sharedFileIds.toArray(new Integer[sharedFileIds.size()]));
		for (SharedFile sharedFile : files) {
			// ディレクトリは除外
			if (sharedFile.isDirectory()) {
				continue;
			}else if (currLinkSharedFileIdMap.containsKey(sharedFile.getId())) {
				issueSharedFileLinkDao.delete(currLinkSharedFileIdMap.get(sharedFile.getId()));
			}
		}
		// The result includes directories and files that had no link, exactly as resolved by the
		// DAO.
		return files;
	}

	@Override
	public void createPageSharedFileLink(Page page, List<Integer> sharedFileIds) {
		if ((page == null) || (sharedFileIds == null) || (sharedFileIds.size() == 0)) {
			return;
		}
		// Like the issue version, but no activity is recorded and nothing is returned.
		List<PageSharedFileLink> currLinks = pageSharedFileLinkDao.findByPageId(page.getId());
		Set<Integer> currLinkSharedFileIdSet = new HashSet<Integer>();
		for (PageSharedFileLink pageSharedFileLink : currLinks) {
			currLinkSharedFileIdSet.add(pageSharedFileLink.getSharedFileId());
		}
		
		// new Integer[0] lets toArray allocate an array of the right size.
		List<SharedFile> files = sharedFileDao.getByIds(page.getProjectId(), sharedFileIds.toArray(new Integer[0]));
		for (SharedFile sharedFile : files) {
			// ディレクトリは除外
			if (sharedFile.isDirectory()) {
				continue;
			}else if (!currLinkSharedFileIdSet.contains(sharedFile.getId())) {
				PageSharedFileLink link = new PageSharedFileLink();
				link.setPageId(page.getId());
				link.setSharedFileId(sharedFile.getId());
				pageSharedFileLinkDao.insert(link);
			}
		}
	}

	@Override
	public void deletePageSharedFileLink(Page page, List<Integer> sharedFileIds) {
		if ((page == null) || (sharedFileIds == null) || (sharedFileIds.size() == 0)) {
			return;
		}
		// Existing page links are keyed by file id, so deleting a link for an unlinked file is
		// skipped.
		List<PageSharedFileLink> currLinks = pageSharedFileLinkDao.findByPageId(page.getId());
		Map<Integer, PageSharedFileLink> currLinkSharedFileIdMap = new HashMap<Integer, PageSharedFileLink>();
		for (PageSharedFileLink pageSharedFileLink : currLinks) {
			currLinkSharedFileIdMap.put(pageSharedFileLink.getSharedFileId(), pageSharedFileLink);
		}
		List<SharedFile> files = sharedFileDao.getByIds(page.getProjectId(), sharedFileIds.toArray(new Integer[0]));
		for (SharedFile sharedFile : files) {
			// ディレクトリは除外
			if (sharedFile.isDirectory()) {
				continue;
			}else if (currLinkSharedFileIdMap.containsKey(sharedFile.getId())) {
				pageSharedFileLinkDao.delete(currLinkSharedFileIdMap.get(sharedFile.getId()));
			}
		}
	}

	@Override
	public List<User> getUpdatedUser(Integer projectId) {
		// Delegates directly with no null check on projectId.
		return userDao.getSharedFileUpdatedUsers(projectId);
	}

	@Override
	public List<SharedFileChangeSet> findByLastUpdated(Project project, User user, int latestUpdatedNum){
		// Grouping merges files into fewer change sets, so the limit keeps growing by the number
		// of files absorbed until enough sets exist. Example: latestUpdatedNum 10 and 10 files
		// grouped into 7 sets raises the limit to 13, and the search runs again.
		FindSharedFileCondition condition = new FindSharedFileCondition();
		condition.setOffset(0);
		condition.setLimit(latestUpdatedNum);
		condition.setSort("UPDATED");
		condition.setOrder("DESC");
		
		while(true){
			List<SharedFile> files = findByCondition(project, user, condition);
			if(files.size() == 0){
				// The raw EMPTY_LIST is returned when nothing matches at the current limit.
				return Collections.EMPTY_LIST;
			}
			
			List<SharedFileChangeSet> sharedFileChageSet = toSharedFileChageSet(files);
			// The loop stops when the count on the condition does not exceed the limit, when
			// enough sets were built, or when no files were merged.
			if(condition.getCount() <= condition.getLimit() || sharedFileChageSet.size() >= latestUpdatedNum || files.size() == sharedFileChageSet.size()){
				return sharedFileChageSet;
			}else{
				condition.setLimit(condition.getLimit() + (files.size() - sharedFileChageSet.size()));
			}
		}
	}
	
	@Override
	public long totalFileSize(Project project, List<SharedFile> files) {
		// Directories add the recursive total of their contents, and files add their own size.
		// Example: a 10-byte file plus a directory holding 5 and 7 bytes gives 22.
		if (project == null || files == null || files.size() == 0) {
			return 0L;
		}
		long totalSize = 0;
		for (SharedFile file : files) {
			if (file.isDirectory()) {
				totalSize += totalFileSize(project.getId(), file.getFullPath());
			} else {
				totalSize += file.getSize();
			}
		}
		return totalSize;
	}
	
	@Override
	public long getArchiveFileSizeLimit(){
		return this.archiveFileSizeLimit;
	}
	
	@Override
	public String createArchiveFileName(String projectKey) {
		// Suffix must be set through setArchiveFileSuffix. For example, key "PRJ" with suffix
		// ".zip" gives "PRJ.zip".
		if(StringUtils.isEmpty(this.archiveFileSuffix)){
			throw new IllegalStateException(
					"archiveFileSuffix must be configured as a not empty string.");
		}
		return projectKey + this.archiveFileSuffix;
	}

	@Override
	public List<SharedFile> getFilesByIds(Integer projectId, Integer[] ids) throws FileNotFoundException{
		List<SharedFile> files = sharedFileDao.getByIds(projectId, ids);
		// A count mismatch, for example an id that is not in this project, fails the whole request
		// rather than returning a partial list.
		if(files.size() != ids.length){
			throw new FileNotFoundException();
		}
		
		return files;
	}

	@Override
	public List<SharedFile> getEntries(Integer projectId, String dir) {
		// This overload skips the WebDAV directory check and takes no user. It only filters out
		// ignored entries.
		return sharedFileDao.getEntries(projectId, dir).stream()
				.filter(sharedFile -> !sharedFile.isIgnore())
				.collect(Collectors.toList());
	}
	
	// ---------------------------------
	// local method

	static List<SharedFileChangeSet> toSharedFileChageSet(List<SharedFile> files){
		// The input must be newest first, because the gap is taken as the previous file's time
		// minus the current one's. Example: one author at 12:05:00, 12:04:30 and 12:03:00 gives a
		// 30 s gap (same set), then a 90 s gap (new set).
		List<SharedFileChangeSet> changeSetList = new ArrayList<SharedFileChangeSet>();
		
		List<SharedFile> tmpSharedFiles = null;
		for(SharedFile f : files){
			if(tmpSharedFiles == null){
				tmpSharedFiles = new ArrayList<SharedFile>();
				tmpSharedFiles.add(f);
			}else{
				// Each file is compared with the last file added, not the first, so a chain of
				// short gaps can make one set span more than a minute.
				SharedFile lastFile = tmpSharedFiles.get(tmpSharedFiles.size() - 1);
				Integer lastFileAuthorId = lastFile.getAuthorId();
				Integer fAuthorId = f.getAuthorId();
				if(tmpSharedFiles.size() < SharedFileServiceImpl.MAX_SHARED_FILE_CHANGE_SET_CHUNK_SIZE
						&& lastFileAuthorId.equals(fAuthorId) 
						&& (lastFile.getUpdated().getTime() - f.getUpdated().getTime()) <= SharedFileServiceImpl.SHARED_FILE_SHANGE_SET_GROUPING_LIMIT_TIME){
					tmpSharedFiles.add(f);
				}else{
					// 別の内容(更新者が異なる、同一更新者で1分を超える更新の幅がある、または件数上限に達したもの)とみなして、
					// changeSetを生成
					SharedFileChangeSet changeSet
					 = new SharedFileChangeSet(tmpSharedFiles);
					
					changeSetList.add(changeSet);
					
					tmpSharedFiles = new ArrayList<SharedFile>();
					tmpSharedFiles.add(f);
				}
			}
		} // end for statement
		
		// A null here means the input was empty, so the result is an empty list.
		if(tmpSharedFiles != null){
			SharedFileChangeSet changeSet = new SharedFileChangeSet(tmpSharedFiles);
			changeSetList.add(changeSet);
		}
		
		return changeSetList;
	}

	/**
	 * Produces "label=value" segments joined by ", " for each active filter. Example: with only
	 * the keyword "abc" set, the result is the keyword label followed by "=abc".
	 */
	final String makeConditionString(final User user, final FindSharedFileCondition condition) {
		final StringBuilder buf = new StringBuilder();
		final TextProvider text = getTextProvider();

		addBuf(text, buf, text.getText("lbl.file.search.updated"), condition.getFromDate() != null || condition.getToDate() != null, new ConditionStringAppender() {
			@Override
			public void append() {
				// A new SimpleDateFormat on each call avoids sharing that non-thread-safe class. A
				// missing bound leaves its side of " - " empty.
				DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
				if (condition.getFromDate() != null) {
					buf.append(dateFormat.format(condition.getFromDate()));
				}
				buf.append(" - ");
				if (condition.getToDate() != null) {
					buf.append(dateFormat.format(condition.getToDate()));
				}
			}
		});
		addBuf(text, buf, text.getText("lbl.file.search.author"), condition.getUpdatedUserId() != null, new ConditionStringAppender() {
			@Override
			public void append() {
				// The updater's name is added only if the searching user may read that user.
				// Otherwise the label stays with an empty value.
				if (authorizationService.canReadUser(user, condition.getUpdatedUserId())) {
					User updatedUser = userDao.getUser(user.getSpaceId(), condition.getUpdatedUserId());
					if (updatedUser != null) {
						buf.append(updatedUser.getName());
					}
				}
			}
		});
		
		addBuf(text, buf, text.getText("lbl.file.search.keyword"), StringUtils.isNotBlank(condition.getQuery()), new ConditionStringAppender() {
			@Override
			public void append() {
				buf.append(condition.getQuery());
			}
		});
		return buf.toString();
	}

	/**
	 * The ", " separator is added only when the buffer already holds a segment, so a single filter
	 * has no leading comma.
	 */
	private final void addBuf(TextProvider text, StringBuilder buf, String label, boolean flg, ConditionStringAppender appender) {
		if (flg) {
			if (buf.length() != 0) {
				buf.append(", ");
			}
			buf.append(label);
			buf.append("=");
			appender.append();
		}
	}
	
	long totalFileSize(Integer projectId, String dir) {
		// Raw DAO entries are used, so ignored files count too. Recursion depth follows directory
		// depth.
		List<SharedFile> files = sharedFileDao.getEntries(projectId, dir);
		long totalSize = 0;
		for (SharedFile file : files) {
			if (file.isDirectory()) {
				totalSize += totalFileSize(projectId, file.getFullPath());
			} else {
				totalSize += file.getSize();
			}
		}
		return totalSize;
	}

	/**
	 * An unknown sort falls back to "NAME" and an unknown order to "ASC", each with a warning. The
	 * check is case-sensitive and treats null as unknown. The same object is changed and returned.
	 */
	private FindSharedFileCondition fixCondition(FindSharedFileCondition condition) {
		// sort check
		String[] sortList = new String[]{"NAME","SIZE","TYPE","UPDATED","AUTHOR","DIR","FULLPATH"};
		if(!Arrays.asList(sortList).contains(condition.getSort())){
			log.warn("Invalid sort value.[" + condition.getSort() + "](BLG-12938)");
			condition.setSort("NAME");
		}
		// order check
		String[] orderList = new String[]{"ASC","DESC"};
		if(!Arrays.asList(orderList).contains(condition.getOrder())){
			log.warn("Invalid order value.[" + condition.getOrder() + "](BLG-12938)");
			condition.setOrder("ASC");
		}
		return condition;
	}
}
