/*
 * Stand-in for the git RPC server's Context (backlog.git.rpc, the maker's git RPC server and client; no
 * registry serves it): names one repository by space key, project key and repository name.
 */
package backlog.git.rpc;

import java.io.Serializable;

public class Context implements Serializable {
	private static final long serialVersionUID = 1L;

	public String spaceKey;
	public String projectKey;
	public String repoName;
}
