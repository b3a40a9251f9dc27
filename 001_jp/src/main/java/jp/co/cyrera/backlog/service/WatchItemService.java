/*
 * Declares operations on the issues a user watches: finding, adding, deleting and annotating
 * UserWatch entries, marking watched issues and their notices as checked, counting unchecked
 * notices, and listing watch items and watched issues that are not closed. The interface holds no
 * state, and each call names the user or entry it acts on.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.dto.watchitem.WatchItem;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserWatch;

/**
 * ウォッチリスト (ユーザーがウォッチしている課題) の管理。
 */
public interface WatchItemService {

	/**
	 * @return ユーザーがウォッチしている課題のウォッチ項目。ウォッチしていなければ null
	 */
	public UserWatch findIssueWatchItem(User user, Integer issueId);

	/**
	 * Takes the Issue entity, whereas findIssueWatchItem takes an issue ID.
	 */
	public boolean isWatchingIssue(User user, Issue issue);

	/**
	 * ウォッチリストに追加する。すでにウォッチしている課題は追加しない。
	 */
	public void addToWatchList(UserWatch userWatch);

	public void deleteFromWatchList(UserWatch userWatch);

	public void updateNote(UserWatch userWatch, String note);

	/**
	 * ユーザーがウォッチしている課題を確認済みにする。ウォッチしていなければ何もしない。
	 */
	public void markAsChecked(User user, Issue issue);

	/**
	 * ユーザーのウォッチ項目の更新通知をすべて確認済みにする。
	 */
	public void markAsNoticeChecked(User user);

	/**
	 * @return 更新通知を確認していないウォッチ項目の数
	 */
	public int getUncheckedNoticeCount(User user);

	public List<WatchItem> findWatchItems(User user);

	public int findNotClosedWatchIssuesCount(User user);

	public List<Issue> findNotClosedWatchIssues(User user);
}
