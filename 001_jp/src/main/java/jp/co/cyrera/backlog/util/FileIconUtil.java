/*
 * Maps file-name extensions to icon category names through one fixed table built at class load.
 * getFileIcon looks up a single name in it, and getMappingsJson exports the whole table as a JSON
 * object.
 */
package jp.co.cyrera.backlog.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * ファイル名の拡張子から表示するアイコンの種類を決める。対応の無いものは "unknown"
 */
public class FileIconUtil {

	public static final String UNKNOWN = "unknown";

	private static final Map<String, String> MAPPINGS;

	static {
		Map<String, String> m = new LinkedHashMap<String, String>();
		put(m, "image", "png", "jpg", "jpeg", "gif", "bmp", "svg", "tif", "tiff", "ico", "psd", "ai");
		put(m, "pdf", "pdf");
		put(m, "word", "doc", "docx", "odt", "rtf");
		put(m, "excel", "xls", "xlsx", "ods", "csv");
		put(m, "powerpoint", "ppt", "pptx", "odp", "key");
		put(m, "text", "txt", "md", "log");
		put(m, "archive", "zip", "lzh", "tar", "gz", "tgz", "bz2", "7z", "rar", "jar", "war");
		put(m, "audio", "mp3", "wav", "aac", "m4a", "ogg", "wma");
		put(m, "video", "mp4", "mov", "avi", "wmv", "mpg", "mpeg", "flv", "webm");
		put(m, "code", "java", "js", "ts", "html", "htm", "css", "xml", "json", "c", "h", "cpp", "cs", "php",
				"py", "rb", "pl", "sh", "sql", "scala", "go", "swift", "kt", "yml", "yaml", "vm", "properties");
		MAPPINGS = Collections.unmodifiableMap(m);
	}

	private static void put(Map<String, String> m, String icon, String... exts) {
		for (String ext : exts) {
			// If an extension were listed twice, the later category would replace the earlier one.
			m.put(ext, icon);
		}
	}

	/**
	 * ファイル名（パス可）のアイコンの種類。拡張子は大文字・小文字を区別しない
	 */
	public static String getFileIcon(String fileName) {
		if (fileName == null) {
			return UNKNOWN;
		}
		int dot = fileName.lastIndexOf('.');
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		// No dot, a dot inside a directory name, or a trailing dot gives unknown. For example,
		// "dir.v1/readme" has its dot before the slash, and "file." ends with its dot.
		if (dot < 0 || dot < slash || dot == fileName.length() - 1) {
			return UNKNOWN;
		}
		// Only the text after the last dot counts. So "a.tar.gz" is looked up as "gz", and
		// ".bashrc" as "bashrc", which is not in the table.
		String icon = MAPPINGS.get(fileName.substring(dot + 1).toLowerCase());
		return icon != null ? icon : UNKNOWN;
	}

	/**
	 * 拡張子からアイコンの種類への対応表（画面のスクリプト用）。{"png":"image", ...}
	 */
	public static String getMappingsJson() {
		return new JSONObject(MAPPINGS).toString();
	}
}
