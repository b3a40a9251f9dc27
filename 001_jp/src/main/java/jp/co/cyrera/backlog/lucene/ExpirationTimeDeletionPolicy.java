/*
 * Decides which Lucene commits to delete by their age relative to the newest commit. onInit and
 * onCommit run the same rule: keep the last commit and delete each earlier one whose segments file
 * is old enough.
 */
package jp.co.cyrera.backlog.lucene;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexDeletionPolicy;
import org.apache.lucene.store.Directory;

/**
 * 最新のコミットは常に残し、それより前のコミットは最新のコミットより expirationTimeSeconds 以上
 * 古くなったら削除する。NFS などで、別のプロセスが読んでいる古いコミットをすぐに消さないためのもの。
 */
public class ExpirationTimeDeletionPolicy implements IndexDeletionPolicy {

	private final Directory directory;

	private final double expirationTimeSeconds;

	public ExpirationTimeDeletionPolicy(Directory directory, double expirationTimeSeconds) {
		this.directory = directory;
		this.expirationTimeSeconds = expirationTimeSeconds;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onInit(List commits) throws IOException {
		// Running the commit rule at open also removes old commits that are already past the
		// limit.
		onCommit(commits);
	}

	/**
	 * commits は古い順に並んでいる。
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void onCommit(List commits) throws IOException {
		IndexCommit lastCommit = (IndexCommit) commits.get(commits.size() - 1);
		// With expirationTimeSeconds 60 and the newest segments file modified at 1,000,000 ms,
		// expireBefore is 940,000, and an older commit modified at 940,000 or earlier is deleted.
		// The long cast drops fractions of a millisecond.
		long expireBefore = directory.fileModified(lastCommit.getSegmentsFileName()) - (long) (expirationTimeSeconds * 1000);
		// Stopping at size() - 1 keeps the newest commit whatever its age.
		for (int i = 0; i < commits.size() - 1; i++) {
			IndexCommit commit = (IndexCommit) commits.get(i);
			if (directory.fileModified(commit.getSegmentsFileName()) <= expireBefore) {
				commit.delete();
			}
		}
	}
}
