/*
 * Stand-in for the git RPC server's Plot (backlog.git, the maker's git RPC server and client; no registry
 * serves it). Filled by backlog.git.rpc.JGitRPC from JGit's commit graph lanes.
 */
package backlog.git;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One commit of the network graph: its lane, commit time in seconds, parents and the refs pointing at it.
 */
public class Plot implements Serializable {
	private static final long serialVersionUID = 1L;

	public String revision;
	public int lane;
	public int commitTime;
	public List<String> parents = new ArrayList<String>();
	public List<String> tags = new ArrayList<String>();
	public List<String> branches = new ArrayList<String>();
}
