/*
 * Represents one comment on a pull request, or a commit shown as one, and orders comments by
 * creation time and then by id. asCommentList turns git revisions into such comments, each with an
 * id from the supplied map and a JSON array changelog built through PullRequestChangelogFactory;
 * the commitComment flag sets them apart from stored comments.
 */
package jp.co.cyrera.backlog.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.git.GitBaseRevision;
import jp.co.cyrera.backlog.service.impl.PullRequestChangelog.PullRequestChangelogEntry;
import jp.co.cyrera.backlog.service.impl.PullRequestChangelogFactory;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

/**
 * Entity for the pull_request_comment table.
 */
public class PullRequestComment extends Entity implements Identity, Comparable<PullRequestComment> {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "pull_request_comment";

	public static final int createdUser_RELNO = 0;
	public static final String createdUser_RELKEYS = "CREATED_USER_ID:ID";

	private Integer id;
	private Integer pullRequestId;
	private String content;
	/**
	 * Holds a JSON array as text; asCommentList writes it and this class never parses it.
	 */
	private String changelog;
	private String oldBlobId;
	private String newBlobId;
	private String filePath;
	private Integer position;
	private User createdUser;
	private List<NotifyResource> notifyResourceList;
	/**
	 * A primitive boolean, false by default; asCommentList sets it true on each comment it builds.
	 */
	private boolean commitComment;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getPullRequestId() {
		return pullRequestId;
	}

	public void setPullRequestId(Integer pullRequestId) {
		this.pullRequestId = pullRequestId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getChangelog() {
		return changelog;
	}

	public void setChangelog(String changelog) {
		this.changelog = changelog;
	}

	public String getOldBlobId() {
		return oldBlobId;
	}

	public void setOldBlobId(String oldBlobId) {
		this.oldBlobId = oldBlobId;
	}

	public String getNewBlobId() {
		return newBlobId;
	}

	public void setNewBlobId(String newBlobId) {
		this.newBlobId = newBlobId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public User getCreatedUser() {
		return createdUser;
	}

	public void setCreatedUser(User createdUser) {
		this.createdUser = createdUser;
	}

	public List<NotifyResource> getNotifyResourceList() {
		return notifyResourceList;
	}

	public void setNotifyResourceList(List<NotifyResource> notifyResourceList) {
		this.notifyResourceList = notifyResourceList;
	}

	public boolean isCommitComment() {
		return commitComment;
	}

	public void setCommitComment(boolean commitComment) {
		this.commitComment = commitComment;
	}

	/**
	 * プルリクエストのコミットを、コメント一覧に並べるためのコメントにします。
	 *
	 * @param revisions コミット
	 * @param revIdMap リビジョンとリビジョンIDの対応
	 */
	/**
	 * 作成日時の順、同じなら ID の順です。
	 */
	@Override
	public int compareTo(PullRequestComment other) {
		Date c1 = getCreated();
		Date c2 = other.getCreated();
		// Different non-null creation times decide first, so a comment created earlier sorts
		// before one created later.
		if (c1 != null && c2 != null && c1.compareTo(c2) != 0) {
			return c1.compareTo(c2);
		}
		// When exactly one time is null, that comment sorts first; if both are null or equal, the
		// ids decide.
		if (c1 == null || c2 == null) {
			if (c1 != c2) {
				return c1 == null ? -1 : 1;
			}
		}
		// Ids follow the same rule with nulls first; two comments created at the same instant with
		// ids 5 and 7 sort 5 before 7.
		if (id == null || other.getId() == null) {
			return id == other.getId() ? 0 : (id == null ? -1 : 1);
		}
		return id.compareTo(other.getId());
	}

	public static List<PullRequestComment> asCommentList(List<GitBaseRevision> revisions, Map<String, Integer> revIdMap) {
		// The output keeps the order of revisions, with one comment per revision.
		List<PullRequestComment> comments = new ArrayList<PullRequestComment>(revisions.size());
		for (GitBaseRevision revision : revisions) {
			PullRequestComment comment = new PullRequestComment();
			// A revision missing from revIdMap gets a null id, so it sorts before numbered
			// comments with the same time.
			comment.setId(revIdMap.get(revision.getRevision()));
			comment.setContent(revision.getMessage());
			comment.setCreatedUser(revision.getAuthor());
			// The revision's updated time becomes the creation time that compareTo sorts by.
			comment.setCreated(revision.getUpdated());
			List<Json> entries = new ArrayList<Json>();
			for (PullRequestChangelogEntry entry : PullRequestChangelogFactory.create(revision).getEntries()) {
				entries.add(PullRequestChangelogFactory.toJson(entry));
			}
			// Each changelog entry is turned into Json, and the list is stored as one array
			// string.
			comment.setChangelog(JsonBuilder.array(entries).toString());
			comment.setCommitComment(true);
			comments.add(comment);
		}
		return comments;
	}

}
