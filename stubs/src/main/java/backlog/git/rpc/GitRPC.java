/*
 * Stand-in for the git RPC server's interface (backlog.git.rpc, the maker's git RPC server and client; no
 * registry serves it). Implemented by JGitRPC over local bare repositories.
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

import java.util.List;
import java.util.Map;

public interface GitRPC {

	List<String> getBranches(Context ctx);

	List<String> getTags(Context ctx);

	String getHead(Context ctx);

	Blob getBlob(Context ctx, String path, String revision);

	Blob getBlobWithBlobId(Context ctx, String id);

	List<Path> list(Context ctx, String path, String revision);

	List<Diff> diff(Context ctx, String path, String current, String previous);

	List<Diff> diffIgnoreWS(Context ctx, String path, String current, String previous);

	List<Diff> diffWithBlobId(Context ctx, String current, String previous);

	List<Diff> diffWithBlobIdIgnoreWS(Context ctx, String current, String previous);

	History history(Context ctx, String path, String revision, int limit);

	History historyWithOffset(Context ctx, String path, String revision, int limit, int skip);

	Generation generation(Context ctx, String path, String revision);

	Revision revision(Context ctx, String revision);

	List<Plot> plots(Context ctx);

	Boolean isBlob(Context ctx, String rev, String path);

	Map<String, List<String>> getBranchHistories(Context ctx, int limit);

	History getBranchDiffHistories(Context ctx, String from, String to, int limit);

	BranchPathDiff getBranchDiffPaths(Context ctx, String from, String to, int limit);

	Boolean deleteBranch(Context ctx, String ref, Boolean force, String userId);

	Boolean canMerge(Context ctx, String base, String topic);

	String merge(Context ctx, String base, String topic, String userId, String userName, String mailAddress, String message);

	Boolean createSymbolicRef(Context ctx, Integer id, String ref);

	Boolean updateToNormalRef(Context ctx, Integer id, String ref);
}
