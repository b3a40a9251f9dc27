/*
 * Stand-in for the git RPC client's blob cache cleaner (backlog.git.rpc.blob, the maker's git RPC server
 * and client; no registry serves it): a timer task deleting blob copies that GitStreamRPC made and nobody
 * read for longer than the keep period.
 */
package backlog.git.rpc.blob;

import java.io.File;
import java.util.TimerTask;

public class BlobCacheCleaner extends TimerTask {

	private final long keepPeriod;

	public BlobCacheCleaner(long keepPeriod) {
		this.keepPeriod = keepPeriod;
	}

	/**
	 * The folder holding one file per blob id.
	 */
	public static File directory() {
		return new File(System.getProperty("java.io.tmpdir"), "backlog-git-blob-cache");
	}

	@Override
	public void run() {
		File[] files = directory().listFiles();
		if (files == null) {
			return;
		}
		long limit = System.currentTimeMillis() - keepPeriod;
		for (File file : files) {
			if (file.lastModified() < limit) {
				file.delete();
			}
		}
	}
}
