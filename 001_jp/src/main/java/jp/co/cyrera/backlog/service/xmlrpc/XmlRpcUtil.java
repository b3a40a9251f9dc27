/*
 * Static helpers that coerce loosely typed XML-RPC parameters into strings, integers and lists. A
 * parameter may arrive as a single value, an array, a collection or a map entry, and nulls and
 * unparsable numbers are dropped instead of failing. Every integer helper parses through
 * string2integer, so its rules apply throughout. The class also converts custom field dates
 * between the API's eight-digit form and the system's slash form, and fetches message text through
 * the shared TextProvider.
 */
package jp.co.cyrera.backlog.service.xmlrpc;

import com.opensymphony.xwork.TextProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.util.TextProviderUtil;

import org.apache.commons.lang.StringUtils;

public abstract class XmlRpcUtil {

	/**
	 * Object[] を Integer[] に変換する
	 * 変換出来ない要素は除外する
	 */
	public static Integer[] objectArray2integerArray(Object[] obj) {
		List<Integer> temp = new ArrayList<Integer>(obj.length);
		for (Object o : obj) {
			if (o != null) {
				Integer i = XmlRpcUtil.string2integer(o.toString());
				if (i != null) {
					temp.add(i);
				}
			}
		}
		return temp.toArray(new Integer[temp.size()]);
	}

	/**
	 * Object単体あるいはObject[]をString[]に変換する
	 */
	public static String[] object2stringArray(Object obj) {
		// A Collection is not an Object[], so it is wrapped whole and becomes its single toString
		// value; object2Array is the helper that unpacks collections. A null input becomes an
		// empty array.
		Object[] values = obj instanceof Object[] ? (Object[]) obj : new Object[]{obj};
		return objectArray2stringArray(values);
	}

	/**
	 * Object単体あるいはObject[]をInteger[]に変換する
	 * 変換出来ない要素は除外する
	 */
	public static Integer[] object2integerArray(Object obj) {
		Object[] values = obj instanceof Object[] ? (Object[]) obj : new Object[]{obj};
		return objectArray2integerArray(values);
	}

	/**
	 * Object単体あるいはCollection、もしくは Object[]を Object[]に変換する
	 */
	public static Object[] object2Array(Object obj) {
		if (obj instanceof Object[]) {
			return (Object[]) obj;
		} else if (obj instanceof Collection) {
			return ((Collection) obj).toArray();
		} else if (obj != null) {
			return new Object[]{obj};
		} else {
			return new Object[0];
		}
	}

	/**
	 * Map内からvalueをStringをして取得する
	 * StringではなくともtoStringメソッドの返り値をStringとして返す
	 */
	public static String getEntryToString(Map<String, Object> map, String key) {
		// An absent key and a key mapped to null both give null, so callers cannot tell them
		// apart.
		if (map == null || key == null || !map.containsKey(key)) {
			return null;
		}
		Object o = map.get(key);
		if (o == null) {
			return null;
		} else {
			return o.toString();
		}
	}

	/**
	 * Map内からvalueをBooleanをして取得する
	 */
	public static Boolean getEntryToBoolean(Map<String, Object> map, String key) {
		if (map == null || key == null || !map.containsKey(key)) {
			return null;
		}
		Object o = map.get(key);
		if (o == null) {
			return null;
		} else {
			// Boolean.valueOf gives true only for the text true in any letter case; 1, yes or any
			// other text gives false, not null.
			return Boolean.valueOf(o.toString());
		}
	}

	/**
	 * Map内からvalueをIntegerをして取得する
	 */
	public static Integer getEntryToInteger(Map<String, Object> map, String key) {
		if (map == null || key == null || !map.containsKey(key)) {
			return null;
		}
		Object o = map.get(key);
		if (o == null) {
			return null;
		} else {
			return XmlRpcUtil.string2integer(o.toString());
		}
	}

	/**
	 * Map内からvalueをList<Integer>をして取得する
	 */
	public static List<Integer> getEntryToIntegerList(Map<String, Object> map, String key) {
		List<Integer> valueList = new ArrayList<Integer>();
		if (map.containsKey(key)) {
			Object obj = map.get(key);
			// hasValue skips a null or empty-string entry, which leaves the list empty; an array
			// is parsed element by element and unparsable items are dropped.
			if (hasValue(obj)) {
				Integer[] array;
				if (obj instanceof Object[]) {
					array = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
				} else {
					array = new Integer[]{XmlRpcUtil.string2integer(obj.toString())};
				}
				Collections.addAll(valueList, array);
			}
		}
		return valueList;
	}

	/**
	 * 値が設定されているか判定する
	 * 値がnullの場合はfalseを返す
	 * 値が空文字の場合もfalseを返す
	 */
	public static boolean hasValue(Object o) {
		return o != null && StringUtils.isNotEmpty(o.toString());
	}

	/**
	 * Object[] を String[] に変換する
	 * String以外の要素は大まかにStringに変換される
	 */
	public static String[] objectArray2stringArray(Object[] obj) {
		// Unlike the integer helpers, this keeps every non-null element, empty strings included.
		List<String> temp = new ArrayList<String>();
		for (Object o : obj) {
			if (o != null) {
				temp.add(o.toString());
			}
		}
		return temp.toArray(new String[temp.size()]);
	}

	/**
	 * String を Integer に変換する
	 * 変換できない場合はnullを返却する
	 */
	public static Integer string2integer(String s) {
		Integer i;
		if (s == null || s.length() == 0) {
			i = null;
		} else {
			try {
				// No trimming is done, so surrounding spaces or a value beyond the int range such
				// as 3000000000 make valueOf throw, and the result is null.
				i = Integer.valueOf(s);
			} catch (NumberFormatException e) {
				i = null;
			}
		}

		return i;
	}

	public static String getText(String key, Object... args) {
		TextProvider text = getTextProvider();
		// The varargs are passed on as a list to the TextProvider's list-argument getText.
		return text.getText(key, Arrays.asList(args));
	}

	public static TextProvider getTextProvider() {
		return TextProviderUtil.getTextProvider();
	}

	/**
	 * 8桁の文字列「yyyyMMdd」をシステム上のカスタム項目日付表現フォーマット「yyyy/MM/dd」に変換する。
	 *
	 * @param s 8桁の文字列「yyyyMMdd」
	 * @return 「yyyy/MM/dd」形式の日付フォーマット
	 */
	public static String toSystemCustomFieldDateFormat(String s) {
		if (StringUtils.isEmpty(s)) {
			return s;
		}
		// Each run of eight consecutive digits gets slashes after its fourth and sixth digit; text
		// without such a run is returned unchanged, so no date check happens here.
		return s.replaceAll("(\\d{4})(\\d{2})(\\d{2})", "$1/$2/$3");
	}

	/**
	 * システム上のカスタム項目の日付表現フォーマット「yyyy/MM/dd」を8桁の文字列「yyyyMMdd」に変換する。
	 *
	 * @param systemFormatDate 「yyyy/MM/dd」形式の日付フォーマット
	 * @return 8桁の文字列「yyyyMMdd」. 変換に失敗した場合はnullを返す.
	 */
	public static String toApiCustomFieldDateFormat(String systemFormatDate) {
		if (StringUtils.isEmpty(systemFormatDate)) {
			return systemFormatDate;
		}
		try {
			// SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
			// instead of raising ParseException, and text after a parsable date is ignored.
			Date date = new SimpleDateFormat("yyyy/MM/dd").parse(systemFormatDate);
			return new SimpleDateFormat("yyyyMMdd").format(date);	// 8桁の文字列「yyyyMMdd」
		} catch (ParseException e) {
			return null;
		}
	}

}
