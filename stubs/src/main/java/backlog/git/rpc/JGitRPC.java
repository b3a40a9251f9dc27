/*
 * Stand-in for the git RPC server (backlog.git.rpc, the maker's git RPC server and client; no registry
 * serves it): answers every GitRPC call with JGit on the local bare repository the Context names,
 * <root>/<spaceKey>/<projectKey>/<repoName>.git. Errors come out as org.msgpack.rpc.error.RemoteError as
 * they did from the server.
 */
package backlog.git.rpc;

import backlog.git.Blob;
import backlog.git.BranchPathDiff;
import backlog.git.Diff;
import backlog.git.Generation;
import backlog.git.History;
import backlog.git.Path;
import backlog.git.Plot;
import backlog.git.Revision;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ThreeWayMerger;
import org.eclipse.jgit.revplot.PlotCommit;
import org.eclipse.jgit.revplot.PlotCommitList;
import org.eclipse.jgit.revplot.PlotLane;
import org.eclipse.jgit.revplot.PlotWalk;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.FS;
import org.msgpack.rpc.error.RemoteError;

public class JGitRPC implements GitRPC {

	/** Blobs above this size are flagged large. */
	static final long LARGE_SIZE = 1024L * 1024L;

	private static final String PULL_REF = "refs/pull/%d/head";

	private final File root;

	public JGitRPC(File root) {
		this.root = root;
	}

	private interface Job<T> {
		T run(Repository repo) throws IOException;
	}

	Repository open(Context ctx) throws IOException {
		File dir = new File(new File(new File(root, ctx.spaceKey), ctx.projectKey), ctx.repoName + ".git");
		if (!dir.isDirectory()) {
			throw new RemoteError("repository not found");
		}
		return RepositoryCache.open(RepositoryCache.FileKey.exact(dir, FS.DETECTED), true);
	}

	private <T> T with(Context ctx, Job<T> job) {
		try (Repository repo = open(ctx)) {
			return job.run(repo);
		} catch (IOException e) {
			throw new RemoteError(String.valueOf(e.getMessage()));
		}
	}

	/** The commit a revision names (branch, tag, id, "rev^1", ...), or null. */
	static RevCommit commit(Repository repo, String revision) throws IOException {
		ObjectId id = revision == null ? null : repo.resolve(revision + "^{commit}");
		if (id == null) {
			return null;
		}
		try (RevWalk rw = new RevWalk(repo)) {
			return rw.parseCommit(id);
		}
	}

	private static String trim(String path) {
		if (path == null) {
			return "";
		}
		return path.replaceAll("^/+|/+$", "");
	}

	private static TreeWalk entry(Repository repo, String path, String revision) throws IOException {
		RevCommit c = commit(repo, revision);
		if (c == null || trim(path).isEmpty()) {
			return null;
		}
		return TreeWalk.forPath(repo, trim(path), c.getTree());
	}

	/** The blob id of a file at a revision, or null. */
	static ObjectId blobId(Repository repo, String path, String revision) throws IOException {
		try (TreeWalk tw = entry(repo, path, revision)) {
			if (tw == null || (tw.getRawMode(0) & FileMode.TYPE_MASK) != FileMode.TYPE_FILE
					&& (tw.getRawMode(0) & FileMode.TYPE_MASK) != FileMode.TYPE_SYMLINK) {
				return null;
			}
			return tw.getObjectId(0);
		}
	}

	private static byte[] bytes(Repository repo, ObjectId id) throws IOException {
		return id == null ? new byte[0] : repo.open(id, Constants.OBJ_BLOB).getCachedBytes(Integer.MAX_VALUE);
	}

	private static Blob toBlob(byte[] content) {
		Blob blob = new Blob();
		blob.content = content;
		blob.size = content.length;
		blob.text = !RawText.isBinary(content);
		blob.large = content.length > LARGE_SIZE;
		return blob;
	}

	private static List<Diff> edits(byte[] a, byte[] b, RawTextComparator cmp) {
		List<Diff> ret = new ArrayList<Diff>();
		for (Edit e : DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
				.diff(cmp, new RawText(a), new RawText(b))) {
			ret.add(new Diff(e.getBeginA(), e.getEndA(), e.getBeginB(), e.getEndB()));
		}
		return ret;
	}

	private static List<String> refNames(Repository repo, String prefix) throws IOException {
		List<String> ret = new ArrayList<String>();
		for (Ref ref : repo.getRefDatabase().getRefsByPrefix(prefix)) {
			ret.add(ref.getName().substring(prefix.length()));
		}
		return ret;
	}

	private static RevWalk walk(Repository repo, String path) {
		RevWalk rw = new RevWalk(repo);
		if (!trim(path).isEmpty()) {
			rw.setTreeFilter(AndTreeFilter.create(PathFilter.create(trim(path)), TreeFilter.ANY_DIFF));
		}
		return rw;
	}

	/** Takes up to limit (all when negative) commit ids from the walk into a History. */
	private static History page(RevWalk rw, int limit) throws IOException {
		History h = new History();
		RevCommit r = null;
		while ((limit < 0 || h.revisions.size() < limit) && (r = rw.next()) != null) {
			h.revisions.add(r.name());
		}
		RevCommit more = r == null ? null : rw.next();
		h.last = more == null;
		h.next = more == null ? null : more.name();
		return h;
	}

	@Override
	public List<String> getBranches(Context ctx) {
		return with(ctx, repo -> refNames(repo, Constants.R_HEADS));
	}

	@Override
	public List<String> getTags(Context ctx) {
		return with(ctx, repo -> refNames(repo, Constants.R_TAGS));
	}

	@Override
	public String getHead(Context ctx) {
		return with(ctx, repo -> {
			Ref head = repo.exactRef(Constants.HEAD);
			if (head == null) {
				return null;
			}
			if (head.isSymbolic()) {
				return Repository.shortenRefName(head.getTarget().getName());
			}
			return head.getObjectId() == null ? null : head.getObjectId().name();
		});
	}

	@Override
	public Blob getBlob(Context ctx, String path, String revision) {
		return with(ctx, repo -> {
			try (TreeWalk tw = entry(repo, path, revision)) {
				if (tw == null || tw.getFileMode(0) == FileMode.TREE) {
					return null;
				}
				if (tw.getFileMode(0) == FileMode.GITLINK) {
					Blob blob = toBlob(Constants.encode(tw.getObjectId(0).name()));
					blob.text = false;
					blob.submodule = true;
					return blob;
				}
				return toBlob(bytes(repo, tw.getObjectId(0)));
			}
		});
	}

	@Override
	public Blob getBlobWithBlobId(Context ctx, String id) {
		return with(ctx, repo -> {
			ObjectId oid = repo.resolve(id);
			if (oid == null || repo.open(oid).getType() != Constants.OBJ_BLOB) {
				return null;
			}
			return toBlob(bytes(repo, oid));
		});
	}

	@Override
	public List<Path> list(Context ctx, String path, String revision) {
		return with(ctx, repo -> {
			List<Path> ret = new ArrayList<Path>();
			RevCommit c = commit(repo, revision);
			if (c == null) {
				return ret;
			}
			String dir = trim(path);
			ObjectId tree = c.getTree();
			if (!dir.isEmpty()) {
				try (TreeWalk at = TreeWalk.forPath(repo, dir, c.getTree())) {
					if (at == null || at.getFileMode(0) != FileMode.TREE) {
						return ret;
					}
					tree = at.getObjectId(0);
				}
			}
			try (TreeWalk tw = new TreeWalk(repo)) {
				tw.addTree(tree);
				while (tw.next()) {
					Path p = new Path();
					p.name = tw.getNameString();
					p.dir = tw.getFileMode(0) == FileMode.TREE;
					p.submodule = tw.getFileMode(0) == FileMode.GITLINK;
					if (!p.submodule) {
						// The last commit that changed the entry, walking back from the listed revision.
						try (RevWalk rw = walk(repo, dir.isEmpty() ? p.name : dir + "/" + p.name)) {
							rw.markStart(rw.parseCommit(c));
							RevCommit last = rw.next();
							p.revision = last == null ? null : last.name();
							p.unknownPath = last == null;
						}
					}
					ret.add(p);
				}
			}
			// Folders first, each group in name order.
			Collections.sort(ret, (x, y) -> x.dir != y.dir ? (x.dir ? -1 : 1) : x.name.compareTo(y.name));
			return ret;
		});
	}

	private List<Diff> diff(Context ctx, String path, String current, String previous, RawTextComparator cmp) {
		return with(ctx, repo -> edits(bytes(repo, blobId(repo, path, previous)),
				bytes(repo, blobId(repo, path, current)), cmp));
	}

	private List<Diff> diffWithBlobId(Context ctx, String current, String previous, RawTextComparator cmp) {
		return with(ctx, repo -> edits(bytes(repo, repo.resolve(previous)), bytes(repo, repo.resolve(current)), cmp));
	}

	@Override
	public List<Diff> diff(Context ctx, String path, String current, String previous) {
		return diff(ctx, path, current, previous, RawTextComparator.DEFAULT);
	}

	@Override
	public List<Diff> diffIgnoreWS(Context ctx, String path, String current, String previous) {
		return diff(ctx, path, current, previous, RawTextComparator.WS_IGNORE_ALL);
	}

	@Override
	public List<Diff> diffWithBlobId(Context ctx, String current, String previous) {
		return diffWithBlobId(ctx, current, previous, RawTextComparator.DEFAULT);
	}

	@Override
	public List<Diff> diffWithBlobIdIgnoreWS(Context ctx, String current, String previous) {
		return diffWithBlobId(ctx, current, previous, RawTextComparator.WS_IGNORE_ALL);
	}

	@Override
	public History history(Context ctx, String path, String revision, int limit) {
		return historyWithOffset(ctx, path, revision, limit, 0);
	}

	@Override
	public History historyWithOffset(Context ctx, String path, String revision, int limit, int skip) {
		return with(ctx, repo -> {
			RevCommit c = commit(repo, revision);
			if (c == null) {
				History h = new History();
				h.last = true;
				return h;
			}
			try (RevWalk rw = walk(repo, path)) {
				rw.markStart(rw.parseCommit(c));
				for (int i = 0; i < skip && rw.next() != null; i++) {
					// skips the commits already shown
				}
				return page(rw, limit);
			}
		});
	}

	@Override
	public Generation generation(Context ctx, String path, String revision) {
		return with(ctx, repo -> {
			Generation g = new Generation();
			RevCommit target = commit(repo, revision);
			if (target == null) {
				return g;
			}
			try (RevWalk rw = walk(repo, path)) {
				rw.markStart(rw.parseCommit(target));
				for (Ref ref : repo.getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
					rw.markStart(rw.parseCommit(ref.getObjectId()));
				}
				for (RevCommit r : rw) {
					for (RevCommit p : r.getParents()) {
						if (r.equals(target)) {
							g.parents.add(p.name());
						} else if (p.equals(target)) {
							g.children.add(r.name());
						}
					}
				}
			}
			return g;
		});
	}

	@Override
	public Revision revision(Context ctx, String revision) {
		return with(ctx, repo -> {
			RevCommit c = commit(repo, revision);
			if (c == null) {
				return null;
			}
			Revision ret = new Revision();
			ret.revision = c.name();
			ret.updated = new Date(c.getCommitTime() * 1000L);
			ret.message = c.getFullMessage();
			ret.author = new Revision.Person();
			ret.author.name = c.getAuthorIdent().getName();
			ret.author.emailAddress = c.getAuthorIdent().getEmailAddress();
			return ret;
		});
	}

	@Override
	public List<Plot> plots(Context ctx) {
		return with(ctx, repo -> {
			Map<ObjectId, List<String>> branches = new HashMap<ObjectId, List<String>>();
			Map<ObjectId, List<String>> tags = new HashMap<ObjectId, List<String>>();
			List<Plot> ret = new ArrayList<Plot>();
			try (PlotWalk pw = new PlotWalk(repo)) {
				for (Ref ref : repo.getRefDatabase().getRefsByPrefix(Constants.R_REFS)) {
					boolean branch = ref.getName().startsWith(Constants.R_HEADS);
					if (!branch && !ref.getName().startsWith(Constants.R_TAGS)) {
						continue;
					}
					RevCommit c;
					try {
						c = pw.parseCommit(ref.getObjectId());
					} catch (IncorrectObjectTypeException e) {
						continue; // a tag on something other than a commit
					}
					pw.markStart(c);
					(branch ? branches : tags).computeIfAbsent(c.copy(), k -> new ArrayList<String>())
							.add(Repository.shortenRefName(ref.getName()));
				}
				PlotCommitList<PlotLane> list = new PlotCommitList<PlotLane>();
				list.source(pw);
				list.fillTo(Integer.MAX_VALUE);
				for (PlotCommit<PlotLane> pc : list) {
					Plot plot = new Plot();
					plot.revision = pc.name();
					plot.lane = pc.getLane() == null ? 0 : pc.getLane().getPosition();
					plot.commitTime = pc.getCommitTime();
					for (RevCommit p : pc.getParents()) {
						plot.parents.add(p.name());
					}
					plot.branches = branches.getOrDefault(pc.copy(), plot.branches);
					plot.tags = tags.getOrDefault(pc.copy(), plot.tags);
					ret.add(plot);
				}
			}
			return ret;
		});
	}

	@Override
	public Boolean isBlob(Context ctx, String rev, String path) {
		return with(ctx, repo -> blobId(repo, path, rev) != null);
	}

	@Override
	public Map<String, List<String>> getBranchHistories(Context ctx, int limit) {
		return with(ctx, repo -> {
			Map<String, List<String>> ret = new LinkedHashMap<String, List<String>>();
			for (Ref ref : repo.getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
				try (RevWalk rw = new RevWalk(repo)) {
					rw.markStart(rw.parseCommit(ref.getObjectId()));
					ret.put(Repository.shortenRefName(ref.getName()), page(rw, limit).revisions);
				}
			}
			return ret;
		});
	}

	@Override
	public History getBranchDiffHistories(Context ctx, String from, String to, int limit) {
		return with(ctx, repo -> {
			RevCommit f = commit(repo, from);
			RevCommit t = commit(repo, to);
			if (f == null || t == null) {
				return null;
			}
			// The commits of "to" that "from" does not have, newest first.
			try (RevWalk rw = new RevWalk(repo)) {
				rw.markStart(rw.parseCommit(t));
				rw.markUninteresting(rw.parseCommit(f));
				return page(rw, limit);
			}
		});
	}

	@Override
	public BranchPathDiff getBranchDiffPaths(Context ctx, String from, String to, int limit) {
		return with(ctx, repo -> {
			RevCommit f = commit(repo, from);
			RevCommit t = commit(repo, to);
			if (f == null || t == null) {
				throw new RemoteError("revision not found");
			}
			RevCommit base;
			try (RevWalk rw = new RevWalk(repo)) {
				rw.setRevFilter(RevFilter.MERGE_BASE);
				rw.markStart(rw.parseCommit(f));
				rw.markStart(rw.parseCommit(t));
				base = rw.next();
			}
			// The paths changed on "to" since it left "from" (the merge base), as a pull request shows them.
			List<DiffEntry> entries;
			try (TreeWalk tw = new TreeWalk(repo)) {
				tw.setRecursive(true);
				if (base == null) {
					tw.addTree(new EmptyTreeIterator());
				} else {
					tw.addTree(base.getTree());
				}
				tw.addTree(t.getTree());
				tw.setFilter(TreeFilter.ANY_DIFF);
				entries = DiffEntry.scan(tw);
			}
			BranchPathDiff ret = new BranchPathDiff();
			for (DiffEntry e : entries) {
				if (limit >= 0 && ret.diffs.size() >= limit) {
					break;
				}
				BranchPathDiff.PathDiff d = new BranchPathDiff.PathDiff();
				d.name = e.getChangeType() == DiffEntry.ChangeType.DELETE ? e.getOldPath() : e.getNewPath();
				d.oldId = e.getOldId().name();
				d.newId = e.getNewId().name();
				ret.diffs.add(d);
			}
			ret.last = limit < 0 || entries.size() <= limit;
			return ret;
		});
	}

	@Override
	public Boolean deleteBranch(Context ctx, String ref, Boolean force, String userId) {
		return with(ctx, repo -> {
			Ref branch = repo.exactRef(Constants.R_HEADS + ref);
			Ref head = repo.exactRef(Constants.HEAD);
			if (branch == null || head != null && head.isSymbolic()
					&& head.getTarget().getName().equals(branch.getName())) {
				return false;
			}
			if (!Boolean.TRUE.equals(force)) {
				// Without force, the branch must already be in HEAD.
				RevCommit h = commit(repo, Constants.HEAD);
				try (RevWalk rw = new RevWalk(repo)) {
					if (h == null || !rw.isMergedInto(rw.parseCommit(branch.getObjectId()), rw.parseCommit(h))) {
						throw new RemoteError("branch is not merged");
					}
				}
			}
			RefUpdate u = repo.updateRef(branch.getName());
			u.setForceUpdate(true);
			u.setRefLogMessage("branch: deleted by " + userId, false);
			RefUpdate.Result r = u.delete();
			return r == RefUpdate.Result.FORCED || r == RefUpdate.Result.FAST_FORWARD;
		});
	}

	@Override
	public Boolean canMerge(Context ctx, String base, String topic) {
		return with(ctx, repo -> {
			RevCommit b = commit(repo, base);
			RevCommit t = commit(repo, topic);
			if (b == null || t == null) {
				throw new RemoteError("revision not found");
			}
			return MergeStrategy.RECURSIVE.newMerger(repo, true).merge(b, t);
		});
	}

	@Override
	public String merge(Context ctx, String base, String topic, String userId, String userName,
			String mailAddress, String message) {
		return with(ctx, repo -> {
			RevCommit b = commit(repo, Constants.R_HEADS + base);
			RevCommit t = commit(repo, topic);
			if (b == null || t == null) {
				throw new RemoteError("revision not found");
			}
			ThreeWayMerger merger = MergeStrategy.RECURSIVE.newMerger(repo, true);
			if (!merger.merge(b, t)) {
				return null;
			}
			// Always a merge commit on the base branch, with the merging user as author and committer.
			ObjectId id;
			try (ObjectInserter ins = repo.newObjectInserter()) {
				CommitBuilder cb = new CommitBuilder();
				cb.setTreeId(merger.getResultTreeId());
				cb.setParentIds(b, t);
				PersonIdent who = new PersonIdent(userName, mailAddress);
				cb.setAuthor(who);
				cb.setCommitter(who);
				cb.setMessage(message);
				id = ins.insert(cb);
				ins.flush();
			}
			RefUpdate u = repo.updateRef(Constants.R_HEADS + base);
			u.setNewObjectId(id);
			u.setExpectedOldObjectId(b);
			u.setRefLogMessage("merge " + topic + " by " + userId, false);
			RefUpdate.Result r = u.update();
			return r == RefUpdate.Result.FAST_FORWARD || r == RefUpdate.Result.FORCED ? id.name() : null;
		});
	}

	@Override
	public Boolean createSymbolicRef(Context ctx, Integer id, String ref) {
		return with(ctx, repo -> {
			RefUpdate.Result r = repo.updateRef(String.format(PULL_REF, id)).link(Constants.R_HEADS + ref);
			return r == RefUpdate.Result.NEW || r == RefUpdate.Result.FORCED || r == RefUpdate.Result.NO_CHANGE;
		});
	}

	@Override
	public Boolean updateToNormalRef(Context ctx, Integer id, String ref) {
		return with(ctx, repo -> {
			ObjectId tip = repo.resolve(Constants.R_HEADS + ref);
			if (tip == null) {
				return false;
			}
			// Detached: the pull request ref stops following the branch and keeps its current commit.
			RefUpdate u = repo.updateRef(String.format(PULL_REF, id), true);
			u.setNewObjectId(tip);
			u.setForceUpdate(true);
			RefUpdate.Result r = u.update();
			return r == RefUpdate.Result.NEW || r == RefUpdate.Result.FORCED || r == RefUpdate.Result.NO_CHANGE
					|| r == RefUpdate.Result.FAST_FORWARD;
		});
	}
}
