/*
 * HashMap with a chainable push; for example, Maps.map("a", 1).push("b", 2) builds a two-entry map
 * in one expression.
 */
package jp.co.cyrera.backlog.util;

import java.util.HashMap;

public class Maps<K, V> extends HashMap<K, V> {

	public Maps<K, V> push(K key, V value) {
		this.put(key, value);
		return this;
	}

	public static <KEY, VALUE> Maps<KEY, VALUE> map(KEY key, VALUE value) {
		Maps<KEY, VALUE> map = new Maps<KEY, VALUE>();
		map.put(key, value);
		return map;
	}
}
