/*
 * Stand-in for the git RPC server's Diff (backlog.git, the maker's git RPC server and client; no registry
 * serves it). Filled by backlog.git.rpc.JGitRPC from JGit's edit list.
 */
package backlog.git;

import java.io.Serializable;

/**
 * One edit: lines [beginA, endA) of the old text replaced by lines [beginB, endB) of the new text (0-based).
 */
public class Diff implements Serializable {
	private static final long serialVersionUID = 1L;

	public int beginA;
	public int endA;
	public int beginB;
	public int endB;

	public Diff(int beginA, int endA, int beginB, int endB) {
		this.beginA = beginA;
		this.endA = endA;
		this.beginB = beginB;
		this.endB = endB;
	}

	public int sizeA() {
		return endA - beginA;
	}

	public int sizeB() {
		return endB - beginB;
	}

	public boolean hasDelete() {
		return beginA < endA;
	}

	public boolean hasAdd() {
		return beginB < endB;
	}
}
