/*
 * Adds no fields or methods and only gives UserWatch a separate type for unread results.
 */
package jp.co.cyrera.backlog.dto;

import jp.co.cyrera.backlog.entity.UserWatch;

/**
 * 更新通知をまだ確認していないウォッチ項目。
 */
public class UserWatchUnreadDto extends UserWatch {

	private static final long serialVersionUID = 1L;
}
