/*
 * Base for jobs that need a directory to exist. createDir also creates any missing parent
 * directories and reports failure as false plus an INFO log entry, not as an exception.
 */
package jp.co.cyrera.peapatch.job.setting;

import java.io.File;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractJob;

public abstract class CreateDirJob extends AbstractJob {
	/**
	 * ディレクトリ作成。指定したディレクトリが既に存在する場合は作成せずにtrueを返す。
	 * 
	 * @param path
	 *            作成するディレクトリパス
	 * @param logName
	 *            ログ出力に使用する名称
	 * @param context
	 *            コンテキスト
	 * @return ディレクトリ作成の成否
	 */
	protected boolean createDir(String path, String logName, PeapatchContext context) {

		File workDir = new File(path);
		// This checks isDirectory, not exists, so a regular file at the path goes to mkdirs, which
		// fails and returns false.
		if (!workDir.isDirectory()) {
			try {
				if (workDir.mkdirs()) {
					return true;
				} else {
					log(context, Level.INFO, "{0} 作成エラー {1}", new Object[] { logName, path });
					return false;
				}
			} catch (SecurityException e) {
				log(context, Level.INFO, "{0} 作成エラー {1}", new Object[] { logName, path });
				log(context, Level.INFO, "", e);
				return false;
			}
		}
		return true;
	}
}
