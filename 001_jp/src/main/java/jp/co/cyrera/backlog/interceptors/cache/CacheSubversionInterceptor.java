/*
 * Puts a read-through cache in front of Subversion browsing calls and picks the handling by the
 * intercepted method's name. Each of the seven handled methods first checks the argument count,
 * and in most branches also that args[0] is an SVNRepository. It skips caching for file and svn
 * protocol repositories, then builds a key from the Project, the repository UUID and either the
 * root URL or an entry URL. The matching CacheSubversionManager getter is tried first; a null
 * answer counts as a miss, so the target runs and its return value goes to the matching cache
 * method before being returned unchanged. setCacheSubversionManager must have been called before
 * any cacheable call arrives.
 */
package jp.co.cyrera.backlog.interceptors.cache;

import java.util.List;

import jp.co.cyrera.backlog.cache.CacheSubversionManager;
import jp.co.cyrera.backlog.dto.subversion.FileRevision;
import jp.co.cyrera.backlog.dto.subversion.RepositoryEntry;
import jp.co.cyrera.backlog.dto.subversion.RepositoryTextFile;
import jp.co.cyrera.backlog.dto.subversion.Revision;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.interceptors.BaseInterceptor;

import org.aopalliance.intercept.MethodInvocation;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Subversionの閲覧用オートキャッシュ機能の提供.
 * Intercept対象のメソッドに対して共通キャッシュから取得するInterceptor.
 */
public class CacheSubversionInterceptor extends BaseInterceptor {
    
    /**
     * Holds all cached Subversion data; this class only reads and writes through it and keeps no
     * entries itself.
     */
    private CacheSubversionManager cacheSubversionManager;
    
    public void setCacheSubversionManager(CacheSubversionManager cacheSubversionManager) {
        this.cacheSubversionManager = cacheSubversionManager;
    }
    
    /**
     * Each branch either answers from the manager or calls proceed() at most once; an exception
     * from the target propagates, and nothing is stored.
     */
    @SuppressWarnings("unchecked")
    public Object invoke(MethodInvocation invocation) throws Throwable {
        
        // メソッド名
        String methodName = invocation.getMethod().getName();
        if ("getLatestRevisions".equals(methodName)) {
            
            // パラメータ取得
            Object[] args = invocation.getArguments();
            // Only args[0] and args[1] feed the key here; the third and fourth arguments are not
            // part of it, so calls that differ only there share one cached list.
            if (args.length == 4 && args[0] instanceof SVNRepository) {
                
                SVNRepository repository = (SVNRepository)args[0];
                if (isNotCacheable(repository)) {
                    // キャッシュが無効な場合はそのまま実行
                    return invocation.proceed();
                }
                
                Project project = (Project)args[1];
                // Passing false lets SVNKit reuse a UUID it already knows instead of forcing a new
                // request.
                String repoUUID = repository.getRepositoryUUID(false);
                String repoURL = this.getRepositoryURL(repository);
                // Keyed by project, UUID and root URL; null means nothing is cached yet.
                List<Revision> docs = this.cacheSubversionManager.getLatestRevisions(project, repoUUID, repoURL);
                if (docs != null) {
                    if (log.isDebugEnabled()) log.debug("Latest Revisions cache hit. [projectId=" + project.getId() + "]");
                    return docs;
                } else {
                    if (log.isDebugEnabled()) log.debug("Latest Revisions cache *Not* hit. [projectId=" + project.getId() + "]");
                    // On a miss the target's result is cached and then returned as is.
                    Object originalReturn = invocation.proceed();
                    docs = (List<Revision>)originalReturn;
                    this.cacheSubversionManager.cacheLatestRevision(project, repoUUID, repoURL, docs);
                    return originalReturn;
                }
                
            } else {
                // キャッシュが無効な場合はそのまま実行
                return invocation.proceed();
            }
            
        } else
        if ("getEntries".equals(methodName)) {
            
            // パラメータ取得
            Object[] args = invocation.getArguments();
            // Same shape check as getLatestRevisions; here args[2] is the path and args[3] does
            // not enter the key.
            if (args.length == 4 && args[0] instanceof SVNRepository) {
                
                SVNRepository repository = (SVNRepository)args[0];
                if (isNotCacheable(repository)) {
                    // キャッシュが無効な場合はそのまま実行
                    return invocation.proceed();
                }
                
                Project project = (Project)args[1];
                String path = (String)args[2];
                String repoUUID = repository.getRepositoryUUID(false);
                // Entries are keyed by the full entry URL rather than the root, so each directory
                // path gets its own cached listing.
                String url = this.getEntryURL(repository, path);
                List<RepositoryEntry> docs = cacheSubversionManager.getEntries(project, repoUUID, url);
                if (docs != null) {
                    if (log.isDebugEnabled()) log.debug("Entries cache hit. [" + project.getId() + ":" + url + "]");
                    return docs;
                } else {
                    if (log.isDebugEnabled()) log.debug("Entries cache *Not* hit. [" + project.getId() + ":" + url + "]");
                    Object originalReturn = invocation.proceed();
                    docs = (List<RepositoryEntry>)originalReturn;
                    this.cacheSubversionManager.cacheEntries(project, repoUUID, url, docs);
                    return originalReturn;
                }
                
            } else {
                // キャッシュが無効な場合はそのまま実行
                return invocation.proceed();
            }
            
        } else
        if ("getRevision".equals(methodName)) {
            
            // パラメータ取得
            Object[] args = invocation.getArguments();
            // Three arguments: repository, project and revision number; the revision is part of
            // the key, so each revision is cached separately.
            if (args.length == 3 && args[0] instanceof SVNRepository) {
                
                SVNRepository repository = (SVNRepository)args[0];
                if (isNotCacheable(repository)) {
                    // キャッシュが無効な場合はそのまま実行
                    return invocation.proceed();
                }
                
                Project project = (Project)args[1];
                // The cast needs a Long (a boxed long argument); any other type throws
                // ClassCastException.
                Long revisionNumber = (Long)args[2];
                String repoUUID = repository.getRepositoryUUID(false);
                String repoURL = this.getRepositoryURL(repository);
                Revision doc = this.cacheSubversionManager.getRevision(project, repoUUID, repoURL, revisionNumber);
                if (doc != null) {
                    if (log.isDebugEnabled()) log.debug("Revision cache hit. [" + project.getId() + ":" + revisionNumber + "]");
                    return doc;
                } else {
                    if (log.isDebugEnabled()) log.debug("Revision cache *Not* hit. [" + project.getId() + ":" + revisionNumber + "]");
                    Object originalReturn = invocation.proceed();
                    // The result is cast to Revision before caching; a different return type
                    // throws here after the target has already run.
                    doc = (Revision)originalReturn;
                    this.cacheSubversionManager.cacheRevision(project, repoUUID, repoURL, revisionNumber, doc);
                    return originalReturn;
                }
                
            } else {
                // キャッシュが無効な場合はそのまま実行
                return invocation.proceed();
            }
            
        } else
        if ("getPrevRevisionNumber".equals(methodName)) {
            // パラメータ取得
            Object[] args = invocation.getArguments();
            // Only the argument count is checked in this branch; args[0] must be an SVNRepository,
            // or the cast below throws ClassCastException instead of the call running uncached.
            if (args.length != 3) return invocation.proceed();

            SVNRepository repository = (SVNRepository)args[0];
            if (isNotCacheable(repository)) {
                // キャッシュが無効な場合はそのまま実行
                return invocation.proceed();
            }
            
            Project project = (Project)args[1];
            Long revisionNumber = (Long)args[2];
            String repoUUID = repository.getRepositoryUUID(false);
            String repoURL = this.getRepositoryURL(repository);
            // Looks up the previous number keyed by project, UUID, root URL and the given
            // revision; null means a miss.
            Long doc = this.cacheSubversionManager.getPrevNumber(project, repoUUID, repoURL, revisionNumber);
            if (doc != null) {
                if (log.isDebugEnabled()) log.debug("Previous revision cache hit. [" + project.getId() + ":" + revisionNumber + "]");
                return doc;
            } else {
                if (log.isDebugEnabled()) log.debug("Previous revision cache *Not* hit. [" + project.getId() + ":" + revisionNumber + "]");
                Object originalReturn = invocation.proceed();
                doc = (Long)originalReturn;
                this.cacheSubversionManager.cachePrevNumber(project, repoUUID, repoURL, revisionNumber, doc);
                return originalReturn;
            }
        } else
        if ("getNextRevisionNumber".equals(methodName)) {
            // パラメータ取得
            Object[] args = invocation.getArguments();
            // As in getPrevRevisionNumber, args[0] is cast without an instanceof check.
            if (args.length != 3) return invocation.proceed();
            
            SVNRepository repository = (SVNRepository)args[0];
            if (isNotCacheable(repository)) {
                // キャッシュが無効な場合はそのまま実行
                return invocation.proceed();
            }
            
            Project project = (Project)args[1];
            Long revisionNumber = (Long)args[2];
            String repoUUID = repository.getRepositoryUUID(false);
            String repoURL = this.getRepositoryURL(repository);
            // Keyed like the previous-number lookup but read and written through its own getter
            // and cache method.
            Long doc = this.cacheSubversionManager.getNextNumber(project, repoUUID, repoURL, revisionNumber);
            if (doc != null) {
                if (log.isDebugEnabled()) log.debug("Next revision cache hit. [" + project.getId() + ":" + revisionNumber + "]");
                return doc;
            } else {
                if (log.isDebugEnabled()) log.debug("Next revision cache *Not* hit. [" + project.getId() + ":" + revisionNumber + "]");
                Object originalReturn = invocation.proceed();
                doc = (Long)originalReturn;
                this.cacheSubversionManager.cacheNextNumber(project, repoUUID, repoURL, revisionNumber, doc);
                return originalReturn;
            }
        } else
        if ("getTextFile".equals(methodName)) {
            
            // パラメータ取得
            Object[] args = invocation.getArguments();
            // Four arguments in the order repository, project, revision, path; unlike getEntries
            // and getFileRevisions, the path is args[3] here.
            if (args.length == 4 && args[0] instanceof SVNRepository) {
                
                SVNRepository repository = (SVNRepository)args[0];
                if (isNotCacheable(repository)) {
                    // キャッシュが無効な場合はそのまま実行
                    return invocation.proceed();
                }
                
                Project project = (Project)args[1];
                Long revisionNumber = (Long)args[2];
                String path = (String)args[3];
                String repoUUID = repository.getRepositoryUUID(false);
                String url = this.getEntryURL(repository, path);
                // The key joins the entry URL and the revision, so one path at two revisions, e.g.
                // revisions 5 and 6 of trunk/a.txt, is cached as two entries.
                RepositoryTextFile doc = this.cacheSubversionManager.getTextFile(project, repoUUID, url, revisionNumber);
                if (doc != null) {
                    if (log.isDebugEnabled()) log.debug("TextFile cache hit. [" + project.getId() + ":" + revisionNumber + ":" + url + "]");
                    return doc;
                } else {
                    if (log.isDebugEnabled()) log.debug("TextFile cache *Not* hit. [" + project.getId() + ":" + revisionNumber + ":" + url + "]");
                    Object originalReturn = invocation.proceed();
                    doc = (RepositoryTextFile)originalReturn;
                    this.cacheSubversionManager.cacheTextFile(project, repoUUID, url, revisionNumber, doc);
                    return originalReturn;
                }
                
            } else {
                // キャッシュが無効な場合はそのまま実行
                return invocation.proceed();
            }
            
        } else
        if ("getFileRevisions".equals(methodName)) {
            
            // パラメータ取得
            Object[] args = invocation.getArguments();
            // Like getEntries, args[2] is the path and args[3] is not part of the key.
            if (args.length == 4 && args[0] instanceof SVNRepository) {
                
                SVNRepository repository = (SVNRepository)args[0];
                if (isNotCacheable(repository)) {
                    // キャッシュが無効な場合はそのまま実行
                    return invocation.proceed();
                }
                
                Project project = (Project)args[1];
                String path = (String)args[2];
                String repoUUID = repository.getRepositoryUUID(false);
                String url = this.getEntryURL(repository, path);
                // The file history is keyed by entry URL only, with no revision number.
                List<FileRevision> docs = this.cacheSubversionManager.getFileRevisions(project, repoUUID, url);
                if (docs != null) {
                    if (log.isDebugEnabled()) log.debug("FileRevisions cache hit. [" + project.getId() + ":" + url + "]");
                    return docs;
                } else {
                    if (log.isDebugEnabled()) log.debug("FileRevisions *Not* cache hit. [" + project.getId() + ":" + url + "]");
                    Object originalReturn = invocation.proceed();
                    docs = (List<FileRevision>)originalReturn;
                    this.cacheSubversionManager.cacheFileRevisions(project, repoUUID, url, docs);
                    return originalReturn;
                }
                
            } else {
                // キャッシュが無効な場合はそのまま実行
                return invocation.proceed();
            }
            
        } else {
            // キャッシュが無効な場合はそのまま実行
            return invocation.proceed();
        }
    }
    
    /**
     * Appends the path to the slash-terminated root URL, e.g. a root decoding to .../repo with
     * path trunk/a.txt gives .../repo/trunk/a.txt; a path that starts with / yields a double slash
     * and so a different key.
     */
    final String getEntryURL(SVNRepository repository, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getRepositoryURL(repository));
        sb.append(path);
        return sb.toString();
    }
    
    /**
     * Uses the decoded location string and makes it end in /, so .../repo and .../repo/ both
     * become .../repo/ and give the same key.
     */
    final String getRepositoryURL(SVNRepository repository) {
        StringBuilder sb = new StringBuilder();
        String repoURL = repository.getLocation().toDecodedString();
        sb.append(repoURL);
        if (repoURL.endsWith("/") == false) {
            sb.append("/");
        }
        return sb.toString();
    }
    
    // file:// と svn:// のリポジトリはキャッシュしない
    final boolean isNotCacheable(SVNRepository repository) {
        SVNURL url = repository.getLocation();
        String protocol = url.getProtocol();
        return ("file").equalsIgnoreCase(protocol) || ("svn").equalsIgnoreCase(protocol);
    }
}
