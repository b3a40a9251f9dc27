/*
 * Stand-in for the git RPC server's Path (backlog.git, the maker's git RPC server and client; no registry
 * serves it). Filled by backlog.git.rpc.JGitRPC from a local bare repository.
 */
package backlog.git;

import java.io.Serializable;

/**
 * One entry of a tree listing. revision is the last commit that changed the entry; unknownPath is true
 * when none could be found.
 */
public class Path implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public boolean dir;
	public boolean submodule;
	public boolean unknownPath;
	public String revision;
}
