package jp.co.cyrera.backlog.service.diff;

/**
 * 差分の行の種類。
 */
public enum DiffType {
	/** 変更のない行 */
	UNCHANGED,
	/** 追加された行 */
	ADDED,
	/** 削除された行 */
	DELETED
}
