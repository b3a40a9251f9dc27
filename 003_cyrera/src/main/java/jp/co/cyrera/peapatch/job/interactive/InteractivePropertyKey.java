package jp.co.cyrera.peapatch.job.interactive;

/**
 * 対話形式のPropertyのキーに関するインターフェースです。
 * 
 */
public interface InteractivePropertyKey {
    /**
     * Automatic interaction 時に設定値として利用されるファイルのキー格に付与する接頭辞。
     */
    String PREFIX = "interactive.value.";
    /**
     * Peapatch内における Automatic interaction フラグ。
     */
    String AUTOMATIC_INTERACTIVE = "automatic.interactive.";

}
