package jp.co.cyrera.backlog.dto;

/**
 * 範囲を表現するインターフェイス
 */
public interface Range<T> {

	/**
	 * 範囲の開始値を返します。
	 *
	 * @return 開始値
	 */
	public T getBeginValue();

	/**
	 * 範囲の終了値を返します。
	 *
	 * @return 終了値
	 */
	public T getEndValue();

}
