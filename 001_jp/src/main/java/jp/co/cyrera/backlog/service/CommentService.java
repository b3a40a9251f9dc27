package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Space;

/**
 * Insert variants differ in whether mail, activity and index work is done, as their names show.
 */
public interface CommentService {
	void insert(Space space, Comment comment);

	/**
	 * addNotifyIds is the same array type that addNotify accepts.
	 */
	public void insertAndSendCommentMail(Space space, Comment comment, Integer[] addNotifyIds);

	void insertWithoutAddActivity(Space space, Comment comment);

	public void insertAndSendCommentMailWithoutAddActivity(Space space,
			Comment comment, Integer[] addNotifyIds);

	/**
	 * The only insert without a space argument.
	 */
	void insertWithoutAddActivityAndIndex(Comment comment);

	Comment getComment(Integer commentId);

	void update(Space space, Comment comment);

	void delete(Space space, Comment comment);

	List<Comment> findByLastUpdated(Integer projectId, int maxCount);

	Integer countCommentByIssueId(Integer issueId);

	public Integer countCommentHasContentByIssueId(Integer issueId);

	/**
	 * fromId is a comment id used as the boundary. includeOrigin decides whether that comment is
	 * included, and maxCount caps the size.
	 */
	List<Comment> getNewerCommentByIssue(Issue issue, Integer fromId, boolean includeOrigin,
			int maxCount);

	List<Comment> getOlderCommentByIssue(Issue issue, Integer fromId, boolean includeOrigin,
			int maxCount);
	/**
	 * recentReadTime is passed as a string, unlike the integer boundary of the two methods above.
	 */
	List<Comment> getLatestCommentByIssueId(Issue issue, boolean hasContent, String recentReadTime,
			int maxCount);

	List<Integer> getCommentIds(Integer issueId);

	public void addNotify(Comment comment, final Integer[] addNotifyIds);
}
