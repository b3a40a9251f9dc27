package jp.co.cyrera.peapatch;

/**
 * Line input for jobs. The console version returns null only when reading fails.
 */
public interface IInput {
	/**
	 * 標準入力から読み込んで結果を返す。空行の場合は空文字を返す。
	 */
	String read();

	/**
	 * 標準入力から読み込んで結果を返す。
	 * 空行の場合、第一引数 def の値を返す。
	 */
	String read(String def);
}
