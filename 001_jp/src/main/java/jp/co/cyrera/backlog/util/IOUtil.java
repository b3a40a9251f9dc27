/*
 * Wraps two I/O operations so callers need not handle IOException: a failed close is only logged,
 * and a failed file read is rethrown unchecked.
 */
package jp.co.cyrera.backlog.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.exception.IORuntimeException;

/**
 * 入出力のユーティリティ
 */
public class IOUtil {

	private static final Log log = LogFactory.getLog(IOUtil.class);

	/**
	 * 例外を出さずに閉じる（null は無視）
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// The failure is logged, not thrown, so a close in a finally block cannot hide an
			// earlier exception.
			log.warn("close failed", e);
		}
	}

	public static byte[] toByteArray(File file) {
		try {
			return FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			throw new IORuntimeException(e);
		}
	}
}
