/*
 * Collects stateless text and number helpers: integer parsing, truncation by character count or by
 * an estimated display width, byte sizes in B, KB, MB or GB with whole or one-decimal precision,
 * newline to <br/> conversion, and replacement of emoticons and emoji with image tags.
 */
package jp.co.cyrera.backlog.util;

import java.text.DecimalFormat;
import java.text.Format;

import jp.co.cyrera.backlog.service.wiki.EmojiConverter;
import jp.co.cyrera.backlog.service.wiki.EmoticonConverter;

import org.apache.commons.lang.StringUtils;

public class ConvertUtil {
	public static int toInt(Object value) {
		// Both branches use Integer.parseInt, so non-numeric text throws NumberFormatException and
		// a null value throws NullPointerException at toString.
		if( value instanceof String ) return Integer.parseInt( (String)value );
		return Integer.parseInt( value.toString() );
	}


	// 文字列を文字数指定でトリミング
	public static String chopByLength(String text, int length){
		// The "..." is added after cutting, so the result can be length + 3 characters; null
		// passes through.
		if(text != null && text.length() > length)
			return text.substring(0, length) + "...";
	    return text;
	}

	public static String chopByLengthMultibyte(String text, int length){
		// Printable ASCII counts 1 unit and every other character 2, against twice the requested
		// length; e.g. length 3 allows 6 units, so "abcdefg" becomes "abcdef...", and "..." is
		// added only when characters remain.
		int worklen = length * 2; //ダブルバイト１文字は２倍
		if(text != null){
			int len = 0;
			StringBuilder sb = new StringBuilder();
			for(int i=0; i < text.length(); i++){
				if(len >= worklen){
					sb.append("...");
					break;
				}

				char c = text.charAt(i);
				if(StringUtils.isAsciiPrintable(c + "")){ //シングルバイトであれば
					len++;
				}else{
					len+=2;
				}

				sb.append(c);
			}

			return sb.toString();
		}
	    return text;
	}


	public static final String formatSimpleByte(long v) {
		final StringBuilder sb = new StringBuilder();

		// Below 1024 the raw count is shown; under 512 KiB it is in K with no decimals, under 1
		// GiB in M, else in G; e.g. 1536 gives "2 KB" and 614400 (600 KiB) already gives "1 MB".
		if ( v < 1024 ) {
			sb.append( v );
			sb.append( " " );
		} else {
			if ( v < 512*1024 ) {
				final double kiro = v / 1024.0;
				final Format format = new DecimalFormat("#");
				sb.append(format.format(kiro));
				sb.append(" K");
			} else if (v < 1024*1024*1024) {
				final double mega = v / 1024.0 / 1024.0;
				final Format format = new DecimalFormat("#,##0");
				sb.append(format.format(mega));
				sb.append(" M");
			} else {
				final double giga = v / 1024.0 / 1024.0 / 1024.0;
				final Format format = new DecimalFormat("#,##0");
				sb.append(format.format(giga));
				sb.append(" G");
			}
		}

		sb.append("B");
		return sb.toString();

	}

	public static final String formatHumanReadableByte(long v) {
		final StringBuilder sb = new StringBuilder();

		if ( v < 1024 ) {
			sb.append( v );
			sb.append( " " );
		} else {
			// Same ranges as formatSimpleByte but with one decimal; e.g. 1536 gives "1.5 KB" and
			// 614400 gives "0.6 MB".
			if ( v < 512*1024 ) {
				final double kiro = v / 1024.0;
				final Format format = new DecimalFormat("#.#");
				sb.append(format.format(kiro));
				sb.append(" K");
			} else if (v < 1024*1024*1024) {
				final double mega = v / 1024.0 / 1024.0;
				final Format format = new DecimalFormat("#,##0.0");
				sb.append(format.format(mega));
				sb.append(" M");
			} else {
				final double giga = v / 1024.0 / 1024.0 / 1024.0;
				final Format format = new DecimalFormat("#,##0.0");
				sb.append(format.format(giga));
				sb.append(" G");
			}
		}

		sb.append("B");
		return sb.toString();

	}

	public static int getArrayLength(Object[] value) {
		return value == null ? 0 : value.length;
	}

	/**
	 * 改行を br タグに変換する
	 * @param text
	 * @return
	 */
	public static String convertNewLine(String text){
		if (StringUtils.isEmpty(text)){
			return text;
		}
		// The CR LF pair is matched first, so it becomes one <br/> rather than two.
		return text.replaceAll("\\r\\n|\\n|\\r", "<br/>");
	}
	/**
	 * 顔文字を変換
	 * @param text
	 * @param assetBasePath
	 * @return
	 */
	public static String renderEmoticon(String text, String assetBasePath) {
		if( text==null )	return "";
		// Emoticons are replaced before emoji, and renderEmoji first normalises the text with
		// EmojiUtil.convert2docomo before matching the EmojiConverter list.
		for (EmoticonConverter s : EmoticonConverter.EMOTICONS) {
			if (text.indexOf(s.getEmoticonString()) != -1) {
				text = StringUtils.replace(text, s.getEmoticonString(),
						s.getImageTag(assetBasePath));
			}
		}
		return renderEmoji(text, assetBasePath);
	}

	private static final String renderEmoji(String text, String assetBasePath) {
		text = EmojiUtil.convert2docomo(text);
		for (EmojiConverter s : EmojiConverter.EMOJI) {
			if (text.indexOf(s.getEmoji()) != -1) {
				text = StringUtils.replace(text, s.getEmoji() + "", s.getImageTag(assetBasePath));
			}
		}
		return text;
	}

}
