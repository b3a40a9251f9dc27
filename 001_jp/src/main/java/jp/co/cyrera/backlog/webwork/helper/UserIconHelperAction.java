/*
 * Turns a user icon file name into a display name through the locale's "usericon" resource bundle,
 * with a fallback taken from the file name itself.
 */
package jp.co.cyrera.backlog.webwork.helper;

import java.util.ResourceBundle;

import jp.co.cyrera.backlog.webwork.BaseAction;

import org.apache.commons.lang.StringUtils;

public class UserIconHelperAction extends BaseAction {

	private static final long	serialVersionUID						= 5507527086004302518L;

	private static final String	USER_ICON_MAPPINGS_RESOUCE_BUNDLE_NAME	= "usericon";

	public final String getDisplayName(final String iconFileName) {
		if (StringUtils.isBlank(iconFileName)) {
			return "";
		}

		final ResourceBundle resource = ResourceBundle.getBundle(USER_ICON_MAPPINGS_RESOUCE_BUNDLE_NAME, getLocale());
		// Example: "icons/cat.png" becomes key "cat.png"; with no bundle entry, the text before
		// the first dot, "cat", is returned.
		final String key = iconFileName.startsWith("icons/") ? iconFileName.substring(6) : iconFileName;
		if (resource.containsKey(key)) {
			return resource.getString(key);
		}

		int dotIndex = key.indexOf('.');
		if (dotIndex > -1) {
			return key.substring(0, dotIndex);
		}

		return key;
	}

}
