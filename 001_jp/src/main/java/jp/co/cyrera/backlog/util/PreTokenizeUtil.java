package jp.co.cyrera.backlog.util;

/**
 * 検索用に文字列を前処理するユーティリティ。
 */
public class PreTokenizeUtil {

	/**
	 * 文字列を {@link StringUtil#zen2han(String)} で変換し、元の文字列と半角スペース区切りで連結した文字列を返す。
	 * 変換する部分がなければ元の文字列をそのまま返す。
	 *
	 * @param text : 日本語の文字列
	 * @return 変換結果が元の文字列と同じであれば元の文字列。そうでなければ元の文字列と変換した文字列を連結した文字列
	 */
	public static String tokenizeAlphanumInJapanese(String text) {

		// Appending instead of replacing lets searches match both the original text and its
		// zen2han form.
		String converted = StringUtil.zen2han(text);
		if(converted.equals(text)){
			return text;
		}
		return text + ' ' + converted;
	}
}
