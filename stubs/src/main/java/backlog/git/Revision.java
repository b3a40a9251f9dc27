/*
 * Stand-in for the git RPC server's Revision (backlog.git, the maker's git RPC server and client; no
 * registry serves it). Filled by backlog.git.rpc.JGitRPC from a local bare repository.
 */
package backlog.git;

import java.io.Serializable;
import java.util.Date;

/**
 * One commit: full id, commit time, message and author.
 */
public class Revision implements Serializable {
	private static final long serialVersionUID = 1L;

	public String revision;
	public Date updated;
	public String message;
	public Person author;

	public static class Person implements Serializable {
		private static final long serialVersionUID = 1L;

		public String name;
		public String emailAddress;
	}
}
