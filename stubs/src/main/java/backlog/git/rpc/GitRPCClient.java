/*
 * Stand-in for the git RPC client (backlog.git.rpc, the maker's git RPC server and client; no registry
 * serves it). There is no RPC server: the calls run in this process with JGit on local bare repositories
 * <root>/<spaceKey>/<projectKey>/<repoName>.git, where root is the system property "backlog.git.root"
 * (default ${user.home}/backlog/git). The host and port of the former server are accepted and not used.
 */
package backlog.git.rpc;

import java.io.File;

import org.eclipse.jgit.lib.RepositoryCache;

public class GitRPCClient {

	private final JGitRPC rpc;

	public GitRPCClient(String host, int port) {
		String root = System.getProperty("backlog.git.root",
				new File(System.getProperty("user.home"), "backlog/git").getPath());
		this.rpc = new JGitRPC(new File(root));
	}

	public GitRPC getRPC() {
		return rpc;
	}

	public GitStreamRPC getStreamRPC() {
		return new GitStreamRPC(rpc);
	}

	/**
	 * Closes the repositories kept open between calls.
	 */
	public void stop() {
		RepositoryCache.clear();
	}
}
