package jp.co.cyrera.peapatch.util;

/**
 * 動作モード
 */
public enum Mode {
    /**
     * Environment.mode holds the current value and starts as PROD.
     */
    DEV,	// 開発モード
    PROD	// 本番モード
}
