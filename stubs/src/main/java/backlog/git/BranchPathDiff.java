/*
 * Stand-in for the git RPC server's BranchPathDiff (backlog.git, the maker's git RPC server and client; no
 * registry serves it). Filled by backlog.git.rpc.JGitRPC from a local bare repository.
 */
package backlog.git;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Paths changed between two refs; last is false when more paths remain than the limit allowed.
 */
public class BranchPathDiff implements Serializable {
	private static final long serialVersionUID = 1L;

	public List<PathDiff> diffs = new ArrayList<PathDiff>();
	public boolean last;

	/**
	 * One changed path with its old and new blob ids (the all-zero id for the side where it is absent).
	 */
	public static class PathDiff implements Serializable {
		private static final long serialVersionUID = 1L;

		public String name;
		public String oldId;
		public String newId;
	}
}
