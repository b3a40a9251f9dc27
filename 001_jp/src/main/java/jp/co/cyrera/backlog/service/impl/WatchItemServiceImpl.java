/*
 * Keeps each user's watch list as user_watch rows, reached through UserWatchDao by user id plus
 * issue id or by the row's own id. Adding, checking and editing a note all resolve that row first.
 * The listing joins issue and project data through UserWatchIssueDtoDao and turns each row into a
 * WatchItem by its type code. The unread-notice and not-closed counts come from their own DAOs.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.UserWatchDao;
import jp.co.cyrera.backlog.dao.UserWatchIssueDtoDao;
import jp.co.cyrera.backlog.dao.UserWatchUnreadDtoDao;
import jp.co.cyrera.backlog.dto.UserWatchIssueDto;
import jp.co.cyrera.backlog.dto.watchitem.WatchItem;
import jp.co.cyrera.backlog.dto.watchitem.WatchItemType;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserWatch;
import jp.co.cyrera.backlog.service.WatchItemService;

/**
 * Watch list over user_watch. Only issues are watched (WatchItemType.ISSUE).
 */
public class WatchItemServiceImpl extends BaseService implements WatchItemService {

	private UserWatchDao userWatchDao;

	private UserWatchIssueDtoDao userWatchIssueDtoDao;

	private UserWatchUnreadDtoDao userWatchUnreadDtoDao;

	private IssueDao issueDao;

	public void setUserWatchDao(UserWatchDao userWatchDao) {
		this.userWatchDao = userWatchDao;
	}

	public void setUserWatchIssueDtoDao(UserWatchIssueDtoDao userWatchIssueDtoDao) {
		this.userWatchIssueDtoDao = userWatchIssueDtoDao;
	}

	public void setUserWatchUnreadDtoDao(UserWatchUnreadDtoDao userWatchUnreadDtoDao) {
		this.userWatchUnreadDtoDao = userWatchUnreadDtoDao;
	}

	public void setIssueDao(IssueDao issueDao) {
		this.issueDao = issueDao;
	}

	@Override
	public UserWatch findIssueWatchItem(User user, Integer issueId) {
		return userWatchDao.getIssueWatchItem(user.getId(), issueId);
	}

	@Override
	public boolean isWatchingIssue(User user, Issue issue) {
		return findIssueWatchItem(user, issue.getId()) != null;
	}

	@Override
	public void addToWatchList(UserWatch userWatch) {
		// Checked first, so adding the same user and issue twice leaves one row and the second
		// call does nothing.
		if (userWatchDao.getIssueWatchItem(userWatch.getUserId(), userWatch.getIssueId()) == null) {
			userWatchDao.insert(userWatch);
		}
	}

	@Override
	public void deleteFromWatchList(UserWatch userWatch) {
		userWatchDao.delete(userWatch);
	}

	@Override
	public void updateNote(UserWatch userWatch, String note) {
		// The row is written before the caller's object, so a failing update leaves the object's
		// old note in place.
		userWatchDao.updateNote(userWatch.getId(), note);
		userWatch.setNote(note);
	}

	@Override
	public void markAsChecked(User user, Issue issue) {
		UserWatch watch = findIssueWatchItem(user, issue.getId());
		if (watch != null) {
			userWatchDao.updateToAlreadyChecked(watch.getId());
		}
	}

	@Override
	public void markAsNoticeChecked(User user) {
		// Marks all of the user's notices as seen in one update, unlike markAsChecked, which
		// touches one row.
		userWatchDao.updateToAlreadyNoticeChecked(user.getId());
	}

	@Override
	public int getUncheckedNoticeCount(User user) {
		// Counts by loading the unread rows and taking the list size, so a user with none gets
		// zero.
		return userWatchUnreadDtoDao.findByUserId(user.getId()).size();
	}

	@Override
	public List<WatchItem> findWatchItems(User user) {
		List<WatchItem> items = new ArrayList<WatchItem>();
		for (UserWatchIssueDto dto : userWatchIssueDtoDao.findByUserId(user.getId())) {
			// A type code that WatchItemType.get does not know yields null, and that row is left
			// out rather than failing the whole list.
			WatchItemType type = WatchItemType.get(dto.getType());
			// the issue's key is made from its project, joined beside it
			dto.getIssue().setProject(dto.getProject());
			if (type != null) {
				items.add(type.convert(dto));
			}
		}
		return items;
	}

	@Override
	public int findNotClosedWatchIssuesCount(User user) {
		return issueDao.findNotClosedWatchIssuesCountByUserId(user.getId());
	}

	@Override
	public List<Issue> findNotClosedWatchIssues(User user) {
		return issueDao.findNotClosedWatchIssuesByUserId(user.getId());
	}
}
