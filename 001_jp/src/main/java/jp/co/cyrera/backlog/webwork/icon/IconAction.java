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
	private IconService iconServices;

	/**
	 * {@link #iconServices} のセッタ
	 * 
	 * @param iconService
	 *            セットする iconService
	 */
	public void setIconService(IconService iconService) {
		// Injection by property name uses "iconService", matching this setter, even though the
		// field is named iconServices.
		this.iconServices = iconService;
	}

	/**
	 * ユーザ用アイコン一覧を取得します。
	 * 
	 * @return ユーザアイコンリスト
	 */
	public List<Icon> getUserIcons() {
		return iconServices.findByPattern("");
	}

}
