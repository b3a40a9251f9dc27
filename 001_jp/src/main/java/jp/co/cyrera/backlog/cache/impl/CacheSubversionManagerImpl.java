/*
 * Caches Subversion repository data across four Ehcache regions created on construction. Directory
 * entries and latest revisions share "subversion". Revision objects and their previous and next
 * numbers share "subversion-revision". Text files and per-file revision lists each have their own
 * region. Each put and its matching get build the same key from the project id, repository UUID,
 * URL and, where used, a revision number, so a value is found only when all of these match. Gets
 * return null on any miss. The revision, neighbour-number, text file and file revision puts skip
 * null values.
 */
package jp.co.cyrera.backlog.cache.impl;

import java.util.List;

import jp.co.cyrera.backlog.cache.CacheSubversionManager;
import jp.co.cyrera.backlog.dto.subversion.FileRevision;
import jp.co.cyrera.backlog.dto.subversion.RepositoryEntry;
import jp.co.cyrera.backlog.dto.subversion.RepositoryTextFile;
import jp.co.cyrera.backlog.dto.subversion.Revision;
import jp.co.cyrera.backlog.entity.Project;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class CacheSubversionManagerImpl implements CacheSubversionManager {

    /**
     * This is the shared singleton from CacheManager.create, so shutdown stops every cache it
     * holds.
     */
    private CacheManager cacheManager;

    public CacheSubversionManagerImpl() {
        this(null);
    }

    public CacheSubversionManagerImpl(String configurationFileName) {
        // Each region missing from the configuration is added with the manager's default settings,
        // so later getCache calls find it.
        cacheManager = CacheManager.create(configurationFileName);
        if (cacheManager.getCache("subversion") == null)
            cacheManager.addCache("subversion");
        if (cacheManager.getCache("subversion-revision") == null) {
            cacheManager.addCache("subversion-revision");
        }
        if (cacheManager.getCache("subversion-textfile") == null) {
            cacheManager.addCache("subversion-textfile");
        }
        if (cacheManager.getCache("subversion-file-revisions") == null) {
            cacheManager.addCache("subversion-file-revisions");
        }
    }

    /**
     * Entries and latest revisions share one region. The "entries" and "latests" key prefixes keep
     * them apart for the same project, UUID and URL.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void cacheEntries(Project project, String repoUUID, String url, List<RepositoryEntry> entries) {
        Cache cache = cacheManager.getCache("subversion");
        cache.put(new Element(getEntriesCacheKey(project.getId(), repoUUID, url), entries));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void cacheLatestRevision(Project project, String repoUUID, String repoURL, List<Revision> latestRevisions) {
        Cache cache = cacheManager.getCache("subversion");
        cache.put(new Element(getLatestRevisionsCacheKey(project.getId(), repoUUID, repoURL), latestRevisions));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void cacheNextNumber(Project project, String repoUUID, String repoURL, final long revisionNumber, Long nextNumber) {
        Cache cache = cacheManager.getCache("subversion-revision");
        // A null next number is not stored, so getNextNumber keeps returning null for that
        // revision until a real number is cached.
        if (nextNumber != null) cache.put(new Element(getNextNumberCacheKey(project.getId(), repoUUID, repoURL, revisionNumber), nextNumber));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void cachePrevNumber(Project project, String repoUUID, String repoURL, final long revisionNumber, Long prevNumber) {
        // Null previous numbers are dropped, in the same way as null next numbers.
        if (prevNumber == null) {
            return;
        }

        Cache cache = cacheManager.getCache("subversion-revision");
        cache.put(new Element(getPrevNumberCacheKey(project.getId(), repoUUID, repoURL, revisionNumber), prevNumber));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void cacheRevision(Project project, String repoUUID, String repoURL, final long revisionNumber, Revision revision) {
        if (revision == null) {
            return;
        }
        // Only revisions whose next number is known are cached. A revision without one is dropped,
        // so getRevision keeps missing for it.
        if (revision.getNextNumber() == null) {
            return;
        }

        Cache cache = cacheManager.getCache("subversion-revision");
        // The key uses revision.getNumber() rather than the revisionNumber argument, so
        // getRevision finds the entry by the revision's own number.
        cache.put(new Element(getRevisionCacheKey(project.getId(), repoUUID, repoURL, revision.getNumber()), revision));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void cacheTextFile(Project project, String repoUUID, String url, long revisionNumber, RepositoryTextFile textFile) {
        if (textFile == null) {
            return;
        }

        Cache cache = cacheManager.getCache("subversion-textfile");
        // The key includes the revision, so each revision of one URL is cached separately.
        String cacheKey = getTextFileCacheKey(project.getId(), repoUUID, url, revisionNumber);
        cache.put(new Element(cacheKey, textFile));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void cacheFileRevisions(Project project, String repoUUID, String url, List<FileRevision> fileRevisions) {
        // A null list is not stored, so getFileRevisions stays a miss for this URL.
        if (fileRevisions == null) {
            return;
        }

        Cache cache = cacheManager.getCache("subversion-file-revisions");
        String cacheKey = getFileRevisionsCacheKey(project.getId(), repoUUID, url);
        cache.put(new Element(cacheKey, fileRevisions));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<RepositoryEntry> getEntries(Project project, String repoUUID, String url) {
        Cache cache = cacheManager.getCache("subversion");
        Element element = cache.get(getEntriesCacheKey(project.getId(), repoUUID, url));
        // The unchecked cast holds because, within this class, the "entries" key only ever
        // receives a RepositoryEntry list from cacheEntries, even though the region also holds
        // Revision lists.
        return element != null ? (List<RepositoryEntry>) element.getValue() : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Revision> getLatestRevisions(Project project, String repoUUID, String repoURL) {
        Cache cache = cacheManager.getCache("subversion");
        Element element = cache.get(getLatestRevisionsCacheKey(project.getId(), repoUUID, repoURL));
        return element != null ? (List<Revision>) element.getValue() : null;
    }

    @Override
    public Long getNextNumber(Project project, String repoUUID, String repoURL, final long revisionNumber) {
        Cache cache = cacheManager.getCache("subversion-revision");
        // revisionNumber is boxed to Long to fit the key method.
        Element element = cache.get(getNextNumberCacheKey(project.getId(), repoUUID, repoURL, revisionNumber));
        return element != null ? (Long) element.getValue() : null;
    }

    @Override
    public Long getPrevNumber(Project project, String repoUUID, String repoURL, final long revisionNumber) {
        Cache cache = cacheManager.getCache("subversion-revision");
        Element element = cache.get(getPrevNumberCacheKey(project.getId(), repoUUID, repoURL, revisionNumber));
        return element != null ? (Long) element.getValue() : null;
    }

    @Override
    public Revision getRevision(Project project, String repoUUID, String repoURL, final long revisionNumber) {
        Cache cache = cacheManager.getCache("subversion-revision");
        Element element = cache.get(getRevisionCacheKey(project.getId(), repoUUID, repoURL, revisionNumber));
        // Only revisions that already had a next number reach this region through cacheRevision.
        return element != null ? (Revision) element.getValue() : null;
    }

    @Override
    public RepositoryTextFile getTextFile(Project project, String repoUUID, String url, final long revisionNumber) {
        Cache cache = cacheManager.getCache("subversion-textfile");
        Element element = cache.get(getTextFileCacheKey(project.getId(), repoUUID, url, revisionNumber));
        return element != null ? (RepositoryTextFile) element.getValue() : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<FileRevision> getFileRevisions(Project project, String repoUUID, String url) {
        Cache cache = cacheManager.getCache("subversion-file-revisions");
        String cacheKey = getFileRevisionsCacheKey(project.getId(), repoUUID, url);
        Element element = cache.get(cacheKey);
        return element != null ? (List<FileRevision>) element.getValue() : null;
    }

    public void shutdown() {
        cacheManager.shutdown();
    }

    /**
     * Example: project 5, UUID "u1" and URL "/trunk" give "latests:5:u1:/trunk".
     */
    final String getLatestRevisionsCacheKey(Integer projectId, String repoUUID, String repoURL) {
        StringBuilder sb = new StringBuilder();
        sb.append("latests").append(":");
        sb.append(projectId).append(":");
        sb.append(repoUUID).append(":");
        sb.append(repoURL);
        return sb.toString();
    }

    final String getEntriesCacheKey(Integer projectId, String repoUUID, String url) {
        StringBuilder sb = new StringBuilder();
        sb.append("entries").append(":");
        sb.append(projectId).append(":");
        sb.append(repoUUID).append(":");
        sb.append(url);
        return sb.toString();
    }

    /**
     * Example: project 5, UUID "u1", URL "/trunk" and revision 42 give "revision:5:u1:/trunk:42".
     * The colon after the prefix keeps this key apart from the "revision-prev" and "revision-next"
     * keys in the same region.
     */
    final String getRevisionCacheKey(Integer projectId, String repoUUID, String repoURL, Long revision) {
        StringBuilder sb = new StringBuilder();
        sb.append("revision").append(":");
        sb.append(projectId).append(":");
        sb.append(repoUUID).append(":");
        sb.append(repoURL).append(":");
        sb.append(revision);
        return sb.toString();
    }

    final String getPrevNumberCacheKey(Integer projectId, String repoUUID, String repoURL, Long revision) {
        StringBuilder sb = new StringBuilder();
        sb.append("revision-prev").append(":");
        sb.append(projectId).append(":");
        sb.append(repoUUID).append(":");
        sb.append(repoURL).append(":");
        sb.append(revision);
        return sb.toString();
    }

    final String getNextNumberCacheKey(Integer projectId, String repoUUID, String repoURL, Long revision) {
        StringBuilder sb = new StringBuilder();
        sb.append("revision-next").append(":");
        sb.append(projectId).append(":");
        sb.append(repoUUID).append(":");
        sb.append(repoURL).append(":");
        sb.append(revision);
        return sb.toString();
    }

    /**
     * No type prefix is used because this key lives only in "subversion-textfile". Example:
     * "5:u1:/trunk/a.txt:42".
     */
    final String getTextFileCacheKey(Integer projectId, String repoUUID, String url, Long revision) {
        StringBuilder sb = new StringBuilder();
        sb.append(projectId).append(":");
        sb.append(repoUUID).append(":");
        sb.append(url).append(":");
        sb.append(revision);
        return sb.toString();
    }

    /**
     * Same layout as the text file key without the revision, for example "5:u1:/trunk/a.txt". Its
     * own region keeps it apart from text file keys.
     */
    final String getFileRevisionsCacheKey(Integer projectId, String repoUUID, String url) {
        StringBuilder sb = new StringBuilder();
        sb.append(projectId).append(":");
        sb.append(repoUUID).append(":");
        sb.append(url);
        return sb.toString();
    }
}
