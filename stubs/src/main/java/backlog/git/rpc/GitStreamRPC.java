/*
 * Stand-in for the git RPC server's streaming interface (backlog.git.rpc, the maker's git RPC server and
 * client; no registry serves it): reads a blob as a stream for raw views and downloads. The blob is copied
 * once into the blob cache folder (see backlog.git.rpc.blob.BlobCacheCleaner) and streamed from there.
 */
package backlog.git.rpc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import backlog.git.rpc.blob.BlobCacheCleaner;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.msgpack.rpc.error.RemoteError;

public class GitStreamRPC {

	private final JGitRPC rpc;

	GitStreamRPC(JGitRPC rpc) {
		this.rpc = rpc;
	}

	public InputStream readBlob(Context ctx, String path, String revision) {
		try (Repository repo = rpc.open(ctx)) {
			ObjectId id = JGitRPC.blobId(repo, path, revision);
			if (id == null) {
				throw new RemoteError("path not found");
			}
			File dir = BlobCacheCleaner.directory();
			File file = new File(dir, id.name());
			if (!file.isFile()) {
				dir.mkdirs();
				File tmp = File.createTempFile(id.name(), ".tmp", dir);
				try (OutputStream out = new FileOutputStream(tmp)) {
					repo.open(id).copyTo(out);
				}
				tmp.renameTo(file);
			}
			// Reading counts as use, so the cleaner keeps the copy for another period.
			file.setLastModified(System.currentTimeMillis());
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new RemoteError(String.valueOf(e.getMessage()));
		}
	}
}
