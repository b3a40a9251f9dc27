/*
 * A serializable holder for the outcome of a bulk user update: how many users were updated and
 * whether the update succeeded.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;

/**
 * ユーザ画面のユーザの一括更新結果を画面に渡すための格納クラス
 */
public class UpdateUsersResultDto implements Serializable {

	private static final long serialVersionUID = -8795406885382609570L;

	/** ユーザの更新総数 */
	private Integer updateCount;

	/** ユーザの更新結果が成功か否か */
	private boolean isSuccess;

	public Integer getUpdateCount() {
		// The count is an Integer and stays null until it is set.
		return updateCount;
	}

	public void setUpdateCount(Integer updateCount) {
		this.updateCount = updateCount;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

}
