/*
 * Static helpers that filter or read String and Integer arrays; a null array passes through as
 * null.
 */
package jp.co.cyrera.backlog.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 配列のユーティリティ
 */
public class ArrayUtil {

	/**
	 * null の要素を除いた配列（null は null のまま）
	 */
	public static Integer[] removeNull(Integer[] array) {
		if (array == null) {
			return null;
		}
		List<Integer> list = new ArrayList<Integer>(array.length);
		for (Integer value : array) {
			if (value != null) {
				list.add(value);
			}
		}
		// Always returns a new array, even when nothing was removed. An array holding only nulls
		// gives an empty array.
		return list.toArray(new Integer[list.size()]);
	}

	/**
	 * null と空文字の要素を除いた配列（null は null のまま）
	 */
	public static String[] removeNullOrEmpty(String[] array) {
		if (array == null) {
			return null;
		}
		List<String> list = new ArrayList<String>(array.length);
		for (String value : array) {
			// Only null and zero-length strings are dropped; whitespace such as " " is kept.
			if (value != null && value.length() > 0) {
				list.add(value);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 先頭の要素。空または null なら null
	 */
	public static String getFirstString(String[] array) {
		if (array == null || array.length == 0) {
			return null;
		}
		return array[0];
	}
}
