/*
 * Exposes FileIconUtil's filename-to-icon lookup and its mappings JSON as action getters, plus a
 * fixed "unknown" icon name; each call is a plain delegation and no state is held.
 */
package jp.co.cyrera.backlog.webwork.helper;

import jp.co.cyrera.backlog.util.FileIconUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;

/**
 * 
 * @see	jp.co.cyrera.backlog.util.FileIconUtil
 */
public class FileIconHelperAction extends BaseAction {

	private static final long	serialVersionUID	= -47830557757530756L;

	public final String getFileIcon(final String filename) {
		return FileIconUtil.getFileIcon(filename);
	}

	public final String getMappingsJson() {
		return FileIconUtil.getMappingsJson();
	}
	
	public final String getUnknownIcon() {
		return "unknown";
	}

}
