/*
 * Stand-in for the git RPC server's Generation (backlog.git, the maker's git RPC server and client; no
 * registry serves it). Filled by backlog.git.rpc.JGitRPC from a local bare repository.
 */
package backlog.git;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The parent and child commit ids of one revision (within a path's history when a path is given).
 */
public class Generation implements Serializable {
	private static final long serialVersionUID = 1L;

	public List<String> parents = new ArrayList<String>();
	public List<String> children = new ArrayList<String>();
}
