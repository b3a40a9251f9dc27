/*
 * Base for objects rendered as JSON objects: subclasses supply the body without braces and
 * toJSONString wraps it. Helpers escape strings and lists.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.json.JSONString;

public abstract class JSONSupport implements JSONString, Serializable {

	private static final long serialVersionUID = -1114700504696156790L;

	@Override
	public final String toJSONString() {
		return "{" + getJSONBody() + "}";
	}

	protected abstract String getJSONBody();

	/**
	 * エスケープ済みのオブジェクトを返す。
	 * 返す際のオブジェクトはコピーを行って画面側表示用のオブジェクトを返すことも,
	 * 自分のオブジェクトを返すことも出来る。
	 * @return
	 */
	protected JSONSupport escapeThis() {
		return this;
	}

	/**
	 * Returns a new list of escapeThis results, or null for a null list; the unchecked cast
	 * requires each override to return an instance of the element type.
	 */
	protected final static <T extends JSONSupport> List<T> escapeSelf(List<T> list) {
		if (list == null) {
			return null;
		}
		List<T> ret = new ArrayList<T>(list.size());
		for (T support : list) {
			ret.add((T) support.escapeThis());
		}
		return ret;
	}

	/**
	 * Escapes each element into a new list; a null list stays null.
	 */
	protected final static List<String> escape(List<String> list) {
		if (list == null) {
			return null;
		}
		List<String> ret = new ArrayList<String>(list.size());
		for (String str : list) {
			ret.add(escape(str));
		}
		return ret;
	}

	protected final static String escape(String str) {
		return AjaxHelper.escapeJson(str);
	}
}
