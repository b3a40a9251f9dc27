/*
 * Exposes a single lookup that returns a comment by its id through the injected CommentService,
 * which must be set before getComment is called.
 */
package jp.co.cyrera.backlog.webwork.comment;

import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class CommentAction extends BaseAction {

  private static final long serialVersionUID = 233145524256959060L;

  private CommentService commentService;

  public void setCommentService(CommentService commentService) {
    this.commentService = commentService;
  }

  public Comment getComment(Integer commentId) {
    return commentService.getComment(commentId);
  }

}
