package jp.co.cyrera.peapatch.util;

/**
 * 環境設定(共通)
 */
public class Environment {

    /** 動作モード */
    public static Mode mode = Mode.PROD;

}
