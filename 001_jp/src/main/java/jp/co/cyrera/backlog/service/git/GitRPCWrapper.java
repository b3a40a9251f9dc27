/*
 * Decorates a GitRPC by forwarding every call to the wrapped delegate, with one exception.
 * Directory listing is first looked up in a CacheGitManager and stored there after a miss. Each
 * other method returns whatever the delegate returns, with no caching, retry or argument change.
 * That includes reads of branches, tags, blobs, history and diffs, and operations such as branch
 * deletion, merging and ref changes.
 */
package jp.co.cyrera.backlog.service.git;

import backlog.git.Blob;
import backlog.git.BranchPathDiff;
import backlog.git.Diff;
import backlog.git.Generation;
import backlog.git.History;
import backlog.git.Path;
import backlog.git.Plot;
import backlog.git.Revision;
import backlog.git.rpc.Context;
import backlog.git.rpc.GitRPC;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.cache.CacheGitManager;

public class GitRPCWrapper implements GitRPC {

    private GitRPC delegate;
    private CacheGitManager cacheManager;

    public GitRPCWrapper(GitRPC delegate, CacheGitManager cacheManager) {
        this.delegate = delegate;
        this.cacheManager = cacheManager;
    }

    @Override
    public List<String> getBranches(Context ctx) {
        return delegate.getBranches(ctx);
    }

    @Override
    public List<String> getTags(Context ctx) {
        return delegate.getTags(ctx);
    }

    @Override
    public String getHead(Context ctx) {
        return delegate.getHead(ctx);
    }

    @Override
    public Blob getBlob(Context ctx, String path, String revision) {
        return delegate.getBlob(ctx, path, revision);
    }

    @Override
    public Blob getBlobWithBlobId(Context ctx, String id) {
        return delegate.getBlobWithBlobId(ctx, id);
    }

    @Override
    public List<Path> list(Context ctx, String path, String revision) {
        // A null from the cache counts as a miss. A cached empty list is a hit and is returned as
        // it is.
        List<Path> list = cacheManager.list(ctx, path, revision);
        if (list != null) {
            return list;
        }
        // After a miss, the delegate's result is stored under the same context, path and revision,
        // so the next identical call is served from the cache.
        List<Path> ret = delegate.list(ctx, path, revision);
        cacheManager.cacheList(ctx, path, revision, ret);
        return ret;
    }

    @Override
    public List<Diff> diff(Context ctx, String path, String current, String previous) {
        return delegate.diff(ctx, path, current, previous);
    }

    @Override
    public List<Diff> diffIgnoreWS(Context ctx, String path, String current, String previous) {
        return delegate.diffIgnoreWS(ctx, path, current, previous);
    }

    @Override
    public List<Diff> diffWithBlobId(Context ctx, String current, String previous) {
        return delegate.diffWithBlobId(ctx, current, previous);
    }

    @Override
    public List<Diff> diffWithBlobIdIgnoreWS(Context ctx, String current, String previous) {
        return delegate.diffWithBlobIdIgnoreWS(ctx, current, previous);
    }

    @Override
    public History history(Context ctx, String path, String revision, int limit) {
        return delegate.history(ctx, path, revision, limit);
    }

    @Override
    public History historyWithOffset(Context ctx, String path, String revision, int limit, int skip) {
        return delegate.historyWithOffset(ctx, path, revision, limit, skip);
    }

    @Override
    public Generation generation(Context ctx, String path, String revision) {
        return delegate.generation(ctx, path, revision);
    }

    @Override
    public Revision revision(Context ctx, String revision) {
        return delegate.revision(ctx, revision);
    }

    @Override
    public List<Plot> plots(Context ctx) {
        return delegate.plots(ctx);
    }

    @Override
    public Boolean isBlob(Context ctx, String rev, String path) {
        return delegate.isBlob(ctx, rev, path);
    }

    @Override
    public Map<String, List<String>> getBranchHistories(Context ctx, int limit) {
        return delegate.getBranchHistories(ctx, limit);
    }

    @Override
    public History getBranchDiffHistories(Context ctx, String from, String to, int limit) {
        return delegate.getBranchDiffHistories(ctx, from, to, limit);
    }

    @Override
    public BranchPathDiff getBranchDiffPaths(Context ctx, String from, String to, int limit) {
        return delegate.getBranchDiffPaths(ctx, from, to, limit);
    }

    @Override
    public Boolean deleteBranch(Context ctx, String ref, Boolean force, String userId) {
        return delegate.deleteBranch(ctx, ref, force, userId);
    }

    @Override
    public Boolean canMerge(Context ctx, String base, String topic) {
        return delegate.canMerge(ctx, base, topic);
    }

    @Override
    public String merge(Context ctx, String base, String topic, String userId, String userName, String mailAddress, String message) {
        return delegate.merge(ctx, base, topic, userId, userName, mailAddress, message);
    }

    @Override
    public Boolean createSymbolicRef(Context ctx, Integer id, String ref) {
        return delegate.createSymbolicRef(ctx, id, ref);
    }

    @Override
    public Boolean updateToNormalRef(Context ctx, Integer id, String ref) {
        return delegate.updateToNormalRef(ctx, id, ref);
    }
}
