/*
 * Stand-in for msgpack-rpc's org.msgpack.rpc.error.RemoteError (the msgpack-rpc Java client is not served by
 * any registry): the error a git RPC call reports. Thrown by the JGit-backed backlog.git.rpc stand-in.
 */
package org.msgpack.rpc.error;

public class RemoteError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final Object data;

	public RemoteError(String message) {
		super(message);
		// The error value as the wire shows it: a string value prints with double quotes.
		this.data = "\"" + String.valueOf(message).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public Object getData() {
		return data;
	}
}
