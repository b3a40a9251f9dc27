package jp.co.cyrera.backlog.entity;

/**
 * Entityのname(名前),title(タイトル)などのユーザ表示用の名前を扱うことが保証されるクラスで
 * 実装するインタフェース。
 */
public interface Namable {

	/**
	 * Get the Name.
	 * 
	 * @return name name
	 */
	String getName();
}
