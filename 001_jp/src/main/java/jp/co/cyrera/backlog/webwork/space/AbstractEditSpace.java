/*
 * Base class for actions that edit a space in two steps. edit loads the current space into the
 * space property for the form. complete copies the submitted values onto a freshly loaded space
 * and saves it. Both steps first require edit permission on the current space, and return
 * error.notfound on refusal or when the space is missing. Subclasses choose which fields are
 * copied through copyUpdateProperty, and can hook in defaults and a completion message.
 */
package jp.co.cyrera.backlog.webwork.space;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

/**
 * スペースの編集（変更）を行う共通処理を提供するクラス
 */
public abstract class AbstractEditSpace extends BaseAction {

	private static final long serialVersionUID = -6394210727089106153L;


	/**
	 * In complete this holds the values bound from the request. It is replaced by the stored space
	 * after edit loads it and after a successful update.
	 */
	private Space space;
	
	

	/**
	 * スペースを返します。
	 */
	public Space getSpace() {
		return space;
	}
	
	/**
	 * スペースを設定します。
	 */
	@RequestParam
	public void setSpace(Space space) {
		this.space = space;
	}

	
	
	/**
	 * スペースの編集を行います。
	 */
	public String edit() throws Exception {
		// 権限チェック
		if (!authorizationService.canEditSpace(getLoginUser(), getCurrentSpace())) {
			log.info("権限のないユーザがスペースを編集しようとしました [user.id=" + getLoginUserId() + "]");
			return "error.notfound";
		}
		
		// スペース取得
		space = spaceService.getSpace(getCurrentSpaceId());
		// A space that is missing after the permission check is logged as an error rather than as
		// info.
		if (space == null) {
			log.error("編集対象のスペースが存在しませんでした [user.id=" + getLoginUserId() + ", space.id=" + getCurrentSpaceId() + "]");
			return "error.notfound";
		}
		
		// デフォルト値設定
		setDefault(space);
		
		// カレントプロジェクト情報をクリア
		clearCurrentProject();

		return SUCCESS;
	}
	
	/**
	 * デフォルト値を設定します。
	 */
	protected void setDefault(Space space) {
		// デフォルト実装なし
	}

	/**
	 * 更新を行います。
	 */
	public String complete() throws Exception {
		// 権限チェック
		if (!authorizationService.canEditSpace(getLoginUser(), getCurrentSpace())) {
			// ユーザ作成権限を持つユーザはログを出さずに拒否する
			if (authorizationService.canCreateUser(getLoginUser())) {
				return "error.notfound";
			} else {
				
				log.info("スペースオーナーでないユーザがスペースを編集しようとしました [user.id=" + getLoginUserId() + "]");
				return "error.notfound";
			}
		}
		
		// スペース取得
		Space space = spaceService.getSpace(getCurrentSpaceId());
		// The stored space is reloaded rather than saving the request-bound one, so only the
		// fields the subclass copies reach updateSpace.
		if (space == null) {
			log.error("編集対象のスペースが存在しませんでした [user.id=" + getLoginUserId() + ", space.id=" + getCurrentSpaceId() + "]");
			return "error.notfound";
		}
		
		// プロパティコピー
		copyUpdateProperty(this.space, space);
		
		// 更新
		spaceService.updateSpace(space);
		
		// Replacing the field exposes the saved state through getSpace to the result view.
		this.space = space;
		
		// 完了メッセージの設定
		setCompleteMessage();
		
		// カレントプロジェクト情報をクリア
		clearCurrentProject();
		
		return SUCCESS;
	}
	
	/**
	 * 編集済みスペースの情報を旧スペースにコピーします。
	 * @param editedSpace 新しい情報を保持する編集済みスペース
	 * @param oldSpace 新しい情報をコピーする旧スペース
	 */
	protected abstract void copyUpdateProperty(Space editedSpace, Space oldSpace);
	
	/**
	 * 完了メッセージを設定します。
	 */
	protected void setCompleteMessage() {
		// デフォルト実装なし
	}
}
