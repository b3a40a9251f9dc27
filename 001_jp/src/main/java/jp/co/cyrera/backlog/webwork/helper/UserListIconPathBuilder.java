/*
 * Builds a user's icon path for lists: built-in icons under "icons/" go through AssetSupport, and
 * other icons are joined to the basePath held in the value stack context.
 */
package jp.co.cyrera.backlog.webwork.helper;

import com.opensymphony.xwork.util.OgnlValueStack;

import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.support.AssetSupport;

public class UserListIconPathBuilder implements ListIconPathBuilder<User> {
	
	private final AssetSupport asssetSupport;
	
	public UserListIconPathBuilder(final AssetSupport assetSupport) {
		this.asssetSupport = assetSupport;
	}
	
	@Override
	public String build(OgnlValueStack stack, User item) {
		final String basePath = (String) stack.getContext().get("basePath");
		// アイコンのパス(組み込みのユーザアイコン or ユーザの画像)
		String icon = item.getIcon();
		if (icon.startsWith("icons/")) {
			icon = asssetSupport.getAssetPath(icon);
		} else {
			// E.g. basePath "/app" and icon "upload/1.png" give "/app/upload/1.png".
			icon = basePath + "/" + icon;
		}
		
		return icon;
	}
}
