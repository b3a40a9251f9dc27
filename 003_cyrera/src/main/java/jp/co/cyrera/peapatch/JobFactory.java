/*
 * Supplies one tool's jobs by key, together with its display name, its naming name and its default
 * log file.
 */
package jp.co.cyrera.peapatch;

public interface JobFactory {

	/**
	 * ツール名を出力する場合に使います。
	 */
	String getName();

	/**
	 * ログファイル等に名前付けをする場合に使います。
	 */
	String getJobName();


	/**
	 * JOBのキーを指定して、JOBを取得します。JOBキーがJOBにマッピングされていない場合はnullを返します。
	 *
	 * @return null|Job
	 */
	Job create(Object key);

	/**
	 * デフォルトのログファイル名の指定を行います。
	 */
	String getLogFileName();
}
