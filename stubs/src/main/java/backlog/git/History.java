/*
 * Stand-in for the git RPC server's History (backlog.git, the maker's git RPC server and client; no registry
 * serves it). Filled by backlog.git.rpc.JGitRPC from a local bare repository.
 */
package backlog.git;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A page of commit ids, newest first. next is the first commit after the page, null when last.
 */
public class History implements Serializable {
	private static final long serialVersionUID = 1L;

	public List<String> revisions = new ArrayList<String>();
	public boolean last;
	public String next;
}
