/*
 * Contract for caching Subversion query results per project and repository UUID. Each of the seven
 * get methods has a matching cache method that takes the same arguments plus the value to store,
 * so a caller can read first and store what it fetched on a miss. Separate cache names group the
 * kinds of result, and key prefixes tell apart the kinds of entry that share one cache.
 */
package jp.co.cyrera.backlog.cache;

import java.util.List;

import jp.co.cyrera.backlog.dto.subversion.FileRevision;
import jp.co.cyrera.backlog.dto.subversion.RepositoryEntry;
import jp.co.cyrera.backlog.dto.subversion.RepositoryTextFile;
import jp.co.cyrera.backlog.dto.subversion.Revision;
import jp.co.cyrera.backlog.entity.Project;

/**
 * Subversion結果をキャッシュする
 * 
 */
public interface CacheSubversionManager {

	/**
	 * Four cache names, one general and one each for revisions, text files and per-file revision
	 * lists.
	 */
	String CACHE_NAME = "subversion";
	String CACHE_REVISION_NAME = "subversion-revision";
	String CACHE_TEXTFILE_NAME = "subversion-textfile";
	String CACHE_FILE_REVISIONS_NAME = "subversion-file-revisions";

	/**
	 * Each prefix marks the key kind used by the method named in its comment.
	 */
	String CACHE_PREFIX_LATEST_REVISIONS = "latests:"; // getLatestRevisions
	String CACHE_PREFIX_ENTRIES = "entries:"; // getEntries
	String CACHE_PREFIX_REVISION = "revision:"; // getRevision
	String CACHE_PREFIX_PREV_REVISION = "revision-prev:"; // getPrevNumber
	String CACHE_PREFIX_NEXT_REVISION = "revision-next:"; // getNextNumber

	public List<Revision> getLatestRevisions(Project project, String repoUUID, String repoURL);
	public List<RepositoryEntry> getEntries(Project project, String repoUUID, String url);
	public Revision getRevision(Project project, String repoUUID, String repoURL, long revisionNumber);
	/**
	 * Previous and next revision numbers come back as boxed Long, so a result can be null where a
	 * primitive long could not.
	 */
	public Long getPrevNumber(Project project, String repoUUID, String repoURL, long revisionNumber);
	public Long getNextNumber(Project project, String repoUUID, String repoURL, long revisionNumber);
	public RepositoryTextFile getTextFile(Project project, String repoUUID, String url, long revisionNumber);
	public List<FileRevision> getFileRevisions(Project project, String repoUUID, String url);

	/**
	 * Store-side counterparts of the getters above, with the value to cache as the last parameter.
	 */
	public void cacheLatestRevision(Project project, String repoUUID,
			String repoURL, List<Revision> latests);
	public void cacheEntries(Project project, String repoUUID,
			String url, List<RepositoryEntry> entries);
	public void cacheRevision(Project project, String repoUUID,
			String repoURL, long revisionNumber, Revision revision);
	public void cachePrevNumber(Project project, String repoUUID,
			String repoURL, long revisionNumber, Long prevNumber);
	public void cacheNextNumber(Project project, String repoUUID,
			String repoURL, long revisionNumber, Long nextNumber);
	/**
	 * Text files and file revisions are keyed by file url and, for text files, by revision number.
	 */
	public void cacheTextFile(Project project, String repoUUID, String url, long revisionNumber, RepositoryTextFile textFile);
	public void cacheFileRevisions(Project project, String repoUUID, String url, List<FileRevision> fileRevisions);

}
