/*
 * Turns Japanese search keywords into romaji so they can be matched as ASCII text. toMigemoKeyword
 * narrows full-width letters, digits and signs through zen2han, splits the text on whitespace and
 * runs each word through the Sen tagger to collect readings. It then hands the joined readings to
 * kana2roma. kana2roma reads the static kanaToRoma table, which the static block fills once at
 * class load and nothing in this class writes to afterwards. The last two methods only forward to
 * other utilities.
 */
package jp.co.cyrera.backlog.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;

import net.java.sen.SenFactory;
import net.java.sen.StringTagger;
import net.java.sen.dictionary.Token;

import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Backlog Webで共通的に使用するツールを提供するクラス
 */
public class BacklogTool {

	/** アルファベットへの変換マップ */
	private static final Map<String, String> kanaToRoma = new HashMap<String, String>();

	/** 全角文字と半角文字の文字コードの差 */
	private static final int DIFFERENCE = 65248;

	static {
		// Keys are single katakana and hiragana, two-character combinations ending in a small ya,
		// yu or yo, and the long-vowel mark. The two-character keys let kana2roma match キョ as KYO
		// instead of KI followed by an unmapped small ョ. The small tsu is not a key and gets its
		// own branch in kana2roma.
		kanaToRoma.put("ア", "A");
		kanaToRoma.put("イ", "I");
		kanaToRoma.put("ウ", "U");
		kanaToRoma.put("エ", "E");
		kanaToRoma.put("オ", "O");
		kanaToRoma.put("カ", "KA");
		kanaToRoma.put("キ", "KI");
		kanaToRoma.put("ク", "KU");
		kanaToRoma.put("ケ", "KE");
		kanaToRoma.put("コ", "KO");
		kanaToRoma.put("サ", "SA");
		kanaToRoma.put("シ", "SHI");
		kanaToRoma.put("ス", "SU");
		kanaToRoma.put("セ", "SE");
		kanaToRoma.put("ソ", "SO");
		kanaToRoma.put("タ", "TA");
		kanaToRoma.put("チ", "CHI");
		kanaToRoma.put("ツ", "TU");
		kanaToRoma.put("テ", "TE");
		kanaToRoma.put("ト", "TO");
		kanaToRoma.put("ナ", "NA");
		kanaToRoma.put("ニ", "NI");
		kanaToRoma.put("ヌ", "NU");
		kanaToRoma.put("ネ", "NE");
		kanaToRoma.put("ノ", "NO");
		kanaToRoma.put("ハ", "HA");
		kanaToRoma.put("ヒ", "HI");
		kanaToRoma.put("フ", "FU");
		kanaToRoma.put("ヘ", "HE");
		kanaToRoma.put("ホ", "HO");
		kanaToRoma.put("マ", "MA");
		kanaToRoma.put("ミ", "MI");
		kanaToRoma.put("ム", "MU");
		kanaToRoma.put("メ", "ME");
		kanaToRoma.put("モ", "MO");
		kanaToRoma.put("ヤ", "YA");
		kanaToRoma.put("ユ", "YU");
		kanaToRoma.put("ヨ", "YO");
		kanaToRoma.put("ラ", "RA");
		kanaToRoma.put("リ", "RI");
		kanaToRoma.put("ル", "RU");
		kanaToRoma.put("レ", "RE");
		kanaToRoma.put("ロ", "RO");
		kanaToRoma.put("ワ", "WA");
		kanaToRoma.put("ヲ", "WO");
		kanaToRoma.put("ン", "N");
		kanaToRoma.put("ガ", "GA");
		kanaToRoma.put("ギ", "GI");
		kanaToRoma.put("グ", "GU");
		kanaToRoma.put("ゲ", "GE");
		kanaToRoma.put("ゴ", "GO");
		kanaToRoma.put("ザ", "ZA");
		kanaToRoma.put("ジ", "ZI");
		kanaToRoma.put("ズ", "ZU");
		kanaToRoma.put("ゼ", "ZE");
		kanaToRoma.put("ゾ", "ZO");
		kanaToRoma.put("ダ", "DA");
		kanaToRoma.put("ヂ", "DI");
		kanaToRoma.put("ヅ", "DU");
		kanaToRoma.put("デ", "DE");
		kanaToRoma.put("ド", "DO");
		kanaToRoma.put("バ", "BA");
		kanaToRoma.put("ビ", "BI");
		kanaToRoma.put("ブ", "BU");
		kanaToRoma.put("ベ", "BE");
		kanaToRoma.put("ボ", "BO");
		kanaToRoma.put("パ", "PA");
		kanaToRoma.put("ピ", "PI");
		kanaToRoma.put("プ", "PU");
		kanaToRoma.put("ペ", "PE");
		kanaToRoma.put("ポ", "PO");
		kanaToRoma.put("キャ", "KYA");
		kanaToRoma.put("キュ", "KYU");
		kanaToRoma.put("キョ", "KYO");
		kanaToRoma.put("シャ", "SYA");
		kanaToRoma.put("シュ", "SYU");
		kanaToRoma.put("ショ", "SYO");
		kanaToRoma.put("チャ", "TYA");
		kanaToRoma.put("チュ", "TYU");
		kanaToRoma.put("チョ", "TYO");
		kanaToRoma.put("ニャ", "NYA");
		kanaToRoma.put("ニュ", "NYU");
		kanaToRoma.put("ニョ", "NYO");
		kanaToRoma.put("ヒャ", "HYA");
		kanaToRoma.put("ヒュ", "HYU");
		kanaToRoma.put("ヒョ", "HYO");
		kanaToRoma.put("リャ", "RYA");
		kanaToRoma.put("リュ", "RYU");
		kanaToRoma.put("リョ", "RYO");
		kanaToRoma.put("ギャ", "GYA");
		kanaToRoma.put("ギュ", "GYU");
		kanaToRoma.put("ギョ", "GYO");
		kanaToRoma.put("ジャ", "ZYA");
		kanaToRoma.put("ジュ", "ZYU");
		kanaToRoma.put("ジョ", "ZYO");
		kanaToRoma.put("ヂャ", "DYA");
		kanaToRoma.put("ヂュ", "DYU");
		kanaToRoma.put("ヂョ", "DYO");
		kanaToRoma.put("ビャ", "BYA");
		kanaToRoma.put("ビュ", "BYU");
		kanaToRoma.put("ビョ", "BYO");
		kanaToRoma.put("ピャ", "PYA");
		kanaToRoma.put("ピュ", "PYU");
		kanaToRoma.put("ピョ", "PYO");
		kanaToRoma.put("ー", "-");
		kanaToRoma.put("あ", "A");
		kanaToRoma.put("い", "I");
		kanaToRoma.put("う", "U");
		kanaToRoma.put("え", "E");
		kanaToRoma.put("お", "O");
		kanaToRoma.put("か", "KA");
		kanaToRoma.put("き", "KI");
		kanaToRoma.put("く", "KU");
		kanaToRoma.put("け", "KE");
		kanaToRoma.put("こ", "KO");
		kanaToRoma.put("さ", "SA");
		kanaToRoma.put("し", "SHI");
		kanaToRoma.put("す", "SU");
		kanaToRoma.put("せ", "SE");
		kanaToRoma.put("そ", "SO");
		kanaToRoma.put("た", "TA");
		kanaToRoma.put("ち", "CHI");
		kanaToRoma.put("つ", "TU");
		kanaToRoma.put("て", "TE");
		kanaToRoma.put("と", "TO");
		kanaToRoma.put("な", "NA");
		kanaToRoma.put("に", "NI");
		kanaToRoma.put("ぬ", "NU");
		kanaToRoma.put("ね", "NE");
		kanaToRoma.put("の", "NO");
		kanaToRoma.put("は", "HA");
		kanaToRoma.put("ひ", "HI");
		kanaToRoma.put("ふ", "FU");
		kanaToRoma.put("へ", "HE");
		kanaToRoma.put("ほ", "HO");
		kanaToRoma.put("ま", "MA");
		kanaToRoma.put("み", "MI");
		kanaToRoma.put("む", "MU");
		kanaToRoma.put("め", "ME");
		kanaToRoma.put("も", "MO");
		kanaToRoma.put("や", "YA");
		kanaToRoma.put("よ", "YO");
		kanaToRoma.put("ゆ", "YU");
		kanaToRoma.put("ら", "RA");
		kanaToRoma.put("り", "RI");
		kanaToRoma.put("る", "RU");
		kanaToRoma.put("れ", "RE");
		kanaToRoma.put("ろ", "RO");
		kanaToRoma.put("わ", "WA");
		kanaToRoma.put("を", "WO");
		kanaToRoma.put("ん", "N");
		kanaToRoma.put("が", "GA");
		kanaToRoma.put("ぎ", "GI");
		kanaToRoma.put("ぐ", "GU");
		kanaToRoma.put("げ", "GE");
		kanaToRoma.put("ご", "GO");
		kanaToRoma.put("ざ", "ZA");
		kanaToRoma.put("じ", "ZI");
		kanaToRoma.put("ず", "ZU");
		kanaToRoma.put("ぜ", "ZE");
		kanaToRoma.put("ぞ", "ZO");
		kanaToRoma.put("だ", "DA");
		kanaToRoma.put("ぢ", "DI");
		kanaToRoma.put("づ", "DU");
		kanaToRoma.put("で", "DE");
		kanaToRoma.put("ど", "DO");
		kanaToRoma.put("ば", "BA");
		kanaToRoma.put("び", "BI");
		kanaToRoma.put("ぶ", "BU");
		kanaToRoma.put("べ", "BE");
		kanaToRoma.put("ぼ", "BO");
		kanaToRoma.put("ぱ", "PA");
		kanaToRoma.put("ぴ", "PI");
		kanaToRoma.put("ぷ", "PU");
		kanaToRoma.put("ぺ", "PE");
		kanaToRoma.put("ぽ", "PO");
		kanaToRoma.put("きゃ", "KYA");
		kanaToRoma.put("きゅ", "KYU");
		kanaToRoma.put("きょ", "KYO");
		kanaToRoma.put("しゃ", "SYA");
		kanaToRoma.put("しゅ", "SYU");
		kanaToRoma.put("しょ", "SYO");
		kanaToRoma.put("ちゃ", "TYA");
		kanaToRoma.put("ちゅ", "TYU");
		kanaToRoma.put("ちょ", "TYO");
		kanaToRoma.put("にゃ", "NYA");
		kanaToRoma.put("にゅ", "NYU");
		kanaToRoma.put("にょ", "NYO");
		kanaToRoma.put("ひゃ", "HYA");
		kanaToRoma.put("ひゅ", "HYU");
		kanaToRoma.put("ひょ", "HYO");
		kanaToRoma.put("りゃ", "RYA");
		kanaToRoma.put("りゅ", "RYU");
		kanaToRoma.put("りょ", "RYO");
		kanaToRoma.put("ぎゃ", "GYA");
		kanaToRoma.put("ぎゅ", "GYU");
		kanaToRoma.put("ぎょ", "GYO");
		kanaToRoma.put("じゃ", "ZYA");
		kanaToRoma.put("じゅ", "ZYU");
		kanaToRoma.put("じょ", "ZYO");
		kanaToRoma.put("ぢゃ", "DYA");
		kanaToRoma.put("ぢゅ", "DYU");
		kanaToRoma.put("ぢょ", "DYO");
		kanaToRoma.put("びゃ", "BYA");
		kanaToRoma.put("びゅ", "BYU");
		kanaToRoma.put("びょ", "BYO");
		kanaToRoma.put("ぴゃ", "PYA");
		kanaToRoma.put("ぴゅ", "PYU");
		kanaToRoma.put("ぴょ", "PYO");
	}

	/**
	 * 検索キーワード変更用Migemo.
	 *
	 * 引数の文字列がマルチバイト文字列の場合は、読みをローマ字に変換した文字列になる
	 *
	 * @param _key
	 *            元文字列
	 * @return 変換後文字列
	 */
	public static String toMigemoKeyword(String _key) {

		// null またはアスキー文字だけの場合はそのまま
		if (_key == null || StringUtils.isAsciiPrintable(_key)) {
			// An empty string also passes the printable-ASCII test and comes back unchanged, so
			// the tagger only sees input with at least one non-ASCII or control character.
			return _key;
		}

		// Normalizing first means full-width letters and digits reach the token loop as ASCII,
		// where the single-character surface check can recognize them as alphanumerics.
		_key = zen2han(_key);

		try {
			StringBuilder _sb = new StringBuilder();

			// Runs of whitespace separate the words, so no empty words result, and the output
			// rejoins them with one ASCII space each.
			String words[] = StringUtils.split(_key);
			for (int i = 0; i < words.length; i++) {
				if (i > 0) {
					_sb.append(" ");
				}

				StringTagger _tagger = SenFactory.getStringTagger(null);
				List<Token> tokens;
				try {
					tokens = _tagger.analyze(words[i]);
				} catch (IOException e) {
					// A tagging failure abandons the whole keyword and returns the
					// zen2han-normalized text rather than the original argument, discarding
					// readings already gathered.
					return _key;
				}
				for (Token t : tokens) {
					// Each token adds exactly one of three things: a lone ASCII letter or digit as
					// written, all its readings concatenated when the morpheme has any, or else
					// its surface text, which keeps unread characters in the output.
					if (t.getSurface().length() == 1 && CharUtils.isAsciiAlphanumeric(t.getSurface().charAt(0))) {
						_sb.append(t.getSurface());
					}
					else if (t.getMorpheme().getReadings().size() > 0) {
						for (String r : t.getMorpheme().getReadings()) {
							_sb.append(r);
						}
					} else {
						_sb.append(t.getSurface());
					}
				}
			}

			// Romanization runs once over the joined string, so spaces and characters without a
			// table entry pass through unchanged.
			return kana2roma(_sb.toString());
		} catch (NullPointerException e) {
			// A NullPointerException anywhere in tagging or romanization is printed and the
			// normalized key is returned, the same fallback as the IOException case.
			e.printStackTrace();
		}
		return _key;
	} // toMigemoKeyword(String)

	/**
	 * カナをアルファベットに変更
	 *
	 * @param _s
	 *            変換文字列
	 * @return 変換後の文字列
	 */
	public static String kana2roma(String _s) {

		// Scans left to right, trying a two-character key before a one-character key and skipping
		// both characters on a two-character hit. Trace for ガッコウ: ガ gives GA; ッ is not a key but コ
		// is, so only K is appended; コウ is not a key, so コ gives KO; the final ウ takes the
		// last-character branch and gives U, producing GAKKOU.
		StringBuilder t = new StringBuilder();

		for (int i = 0; i < _s.length(); i++) {
			// This guard keeps substring(i, i + 2) in bounds; the last character can only match a
			// one-character key, so a trailing ッ is copied unchanged.
			if (i <= _s.length() - 2) {
				if (kanaToRoma.containsKey(_s.substring(i, i + 2))) {
					t.append(kanaToRoma.get(_s.substring(i, i + 2)));
					i++;
				} else if (kanaToRoma.containsKey(_s.substring(i, i + 1))) {
					t.append(kanaToRoma.get(_s.substring(i, i + 1)));
				} else if (_s.charAt(i) == 'ッ' && kanaToRoma.containsKey(_s.substring(i + 1, i + 2))) {
					// 促音は次の文字のローマ字の先頭を重ねる
					t.append(kanaToRoma.get(_s.substring(i + 1, i + 2)).charAt(0));
				} else {
					// Characters absent from the table, such as kanji and ASCII, are copied as
					// they are.
					t.append(_s.charAt(i));
				}
			} else {
				if (kanaToRoma.containsKey(_s.substring(i, i + 1))) {
					t.append(kanaToRoma.get(_s.substring(i, i + 1)));
				} else {
					t.append(_s.charAt(i));
				}
			}
		}
		return t.toString();

	} // kana2roma(String)

	/**
	 * 全角記号
	 */
	private static char [] SIGNS2 = {
		'！', '＃', '＄', '％', '＆', '（', '）', '＊', '＋', '，', '－', '．', '／', '：', '；', '＜', '＝', '＞', '？', '＠', '［', '］', '＾', '＿', '｛', '｜', '｝'
	};

	/**
	 * Linear search over the 27 full-width signs in SIGNS2.
	 */
	private static boolean is2Sign(char pc) {
		for (char c : SIGNS2) {
			if (c == pc)
				return true;
		}
		return false;
	}

	/**
	 * 全角文字を半角文字変換する。
	 *
	 * @param str
	 *            入力文字列
	 * @return 変換後の文字列
	 */
	public static String zen2han(String str) {

		// toCharArray is called directly, so a null argument throws NullPointerException;
		// toMigemoKeyword rules null out before calling. Characters outside the checked ranges and
		// signs, including the ideographic space, are copied unchanged.
		char[] cc = str.toCharArray();

		StringBuilder sb = new StringBuilder();
		for (char c : cc) {
			char newChar = c;
			if ('Ａ' <= c && c <= 'Ｚ'
				|| 'ａ' <= c && c <= 'ｚ'
				|| '０' <= c && c <= '９'
				|| is2Sign(c)) {
				// Subtracting DIFFERENCE maps each full-width form onto its ASCII twin: 'Ａ' is
				// U+FF21, and 65313 minus 65248 is 65, 'A'; '０' becomes '0' the same way.
				newChar = (char)(c - DIFFERENCE);
			}
			sb.append(newChar);
		}

		return sb.toString();
	}

	/**
	 * 指定されたスペースとユーザのプレフィックスパスを返します。
	 * @param space スペース
	 * @param user ユーザ
	 * @return プレフィックスパス
	 */
	public static String getPrefixPath(Space space, User user) {
		return ServiceTypeUtil.getPrefixPath(space, user);
	}

	/**
	 * Delegates entirely to UserIconUtil.getBigIconPath, as getPrefixPath does to ServiceTypeUtil.
	 */
	public static String bigIconPath(String path) {
		return UserIconUtil.getBigIconPath(path);
	}
}
