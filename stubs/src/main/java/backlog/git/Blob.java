/*
 * Stand-in for the git RPC server's Blob (backlog.git, the maker's git RPC server and client; no registry
 * serves it). Filled by backlog.git.rpc.JGitRPC from a local bare repository.
 */
package backlog.git;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * One file's content at a revision. A submodule entry has no content of its own.
 */
public class Blob implements Serializable {
	private static final long serialVersionUID = 1L;

	public byte[] content;
	public long size;
	public boolean text;
	public boolean large;
	public boolean submodule;

	public String asString(String charset) {
		try {
			return charset == null ? new String(content, "UTF-8") : new String(content, charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(charset, e);
		}
	}
}
