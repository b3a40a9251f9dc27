/*
 * String helpers for slash-separated paths and file names; for null or empty input most of them
 * return null or the input unchanged instead of throwing.
 */
package jp.co.cyrera.backlog.util;

import org.apache.commons.lang.StringUtils;

public class PathUtil {

	/**
	 * Takes the text after the last dot and lowercases it: "a.tar.GZ" gives "gz", "name." gives ""
	 * and ".profile" gives "profile", while a name with no dot gives null.
	 */
	public static final String getExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		int pos = fileName.lastIndexOf('.');
		if (pos == -1) {
			return null;
		}
		return fileName.substring(pos + 1).toLowerCase();
	}

	/**
	 * Removes only one leading slash, so "//a" becomes "/a".
	 */
	public static final String removeFirstSlash(String path) {
		if (path == null || path.length() == 0) {
			return path;
		}
		int pos = path.indexOf('/');
		if (pos == 0) {
			return path.substring(1);
		} else {
			return path;
		}
	}

	public static final String appendFirstSlash(String path) {
		if (path == null || path.length() == 0) {
			return path;
		}
		if (path.startsWith("/")) {
			return path;
		} else {
			return "/" + path;
		}
	}

	public static final String removeTrailingSlash(String path) {
		if (path == null || path.length() == 0) {
			return path;
		}
		if (!path.endsWith("/")) {
			return path;
		} else {
			return path.substring(0, path.length() - 1);
		}
	}

	public static final String appendTrailingSlash(String path) {
		if (path == null || path.length() == 0) {
			return path;
		}
		if (path.endsWith("/")) {
			return path;
		} else {
			return path + "/";
		}
	}

	public static final String[] splitPath(String fullPath) {
		if (fullPath == null) {
			return null;
		}
		return StringUtils.split(fullPath, '/');
	}

	/**
	 * Cuts at the last slash: "/a/b" gives "/a", "/a" gives "", and "a" stays "a"; "/" is returned
	 * as it is.
	 */
	public static final String getParentPath(String path) {
		if (path == null || "/".equals(path)) {
			return path;
		}
		int i = path.lastIndexOf("/");
		if (i == -1) {
			return path;
		}
		return path.substring(0, i);
	}

	/**
	 * StringUtils.split drops empty segments, so "a/b/" gives "b", while "/" splits into nothing
	 * and is returned as it is.
	 */
	public static final String getName(String path) {
		if (path == null) {
			return path;
		}
		String[] splited = splitPath(path);
		if (splited.length == 0) {
			return path;
		}
		return splited[splited.length - 1];
	}

	/**
	 * 拡張子を除いたファイル名を取得します。ファイルの拡張子のみを取得する場合は
	 * {@link #getExtension(String)}メソッドを使用してください。
	 *
	 * @param fileName ファイル名
	 * @return 拡張子を除いたファイル名。
	 */
	public static String removeFileExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		// A leading dot is not treated as an extension separator, so ".profile" is kept whole
		// while "a.b.c" becomes "a.b".
		int lastDotPos = fileName .lastIndexOf('.');
		if (lastDotPos == -1) {
			return fileName;
		} else if (lastDotPos == 0) {
			return fileName;
		}
		return fileName.substring(0, lastDotPos);
	}

	private PathUtil() {
	}
}
