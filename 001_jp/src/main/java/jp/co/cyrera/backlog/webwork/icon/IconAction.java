package jp.co.cyrera.backlog.webwork.icon;

import java.util.List;

import jp.co.cyrera.backlog.entity.Icon;
import jp.co.cyrera.backlog.service.icon.IconService;
import jp.co.cyrera.backlog.webwork.BaseAction;

/**
 * ユーザアイコン設定
 * 
 */
public class IconAction extends BaseAction {

	private static final long serialVersionUID = 3342202196760080336L;

	/** ユーザアイコンサービス */
	private IconService iconService;

	/**
	 * {@link #iconService} のセッタ
	 * 
	 * @param iconService
	 *            セットする iconService
	 */
	public void setIconService(IconService iconService) {
		// Injection by property name uses "iconService", matching this setter.
		this.iconService = iconService;
	}

	/**
	 * ユーザ用アイコン一覧を取得します。
	 * 
	 * @return ユーザアイコンリスト
	 */
	public List<Icon> getUserIcons() {
		return iconService.findByPattern("");
	}

}
