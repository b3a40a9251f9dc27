/*
 * Declares data access for user watch rows: whole-entity insert and delete, one lookup by user and
 * issue, and updates or a delete keyed by user id, row id or project id, with constants that name
 * each method's parameters.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.UserWatch;

public interface UserWatchDao {
    public final Class<?> BEAN = UserWatch.class;

    public void insert(UserWatch useWatch);

    public void delete(UserWatch useWatch);

    public final String getIssueWatchItem_ARGS = "user_id,issue_id";

    public final String getIssueWatchItem_QUERY = "user_watch.user_id=/*user_id*/ AND user_watch.type=1 AND user_watch.issue_id=/*issue_id*/";

    public UserWatch getIssueWatchItem(Integer userId, Integer issueId);

    public final String updateToAlreadyNoticeChecked_ARGS = "user_id";

    public void updateToAlreadyNoticeChecked(Integer userId);

    public final String updateToAlreadyChecked_ARGS = "id";

    public void updateToAlreadyChecked(Integer id);

    public final String updateNote_ARGS = "id,note";

    public void updateNote(Integer id, String note);

    public final String deleteNotProjectUser_ARGS = "project_id";

    public void deleteNotProjectUser(Integer projectId);

}
