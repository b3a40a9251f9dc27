/*
 * Helpers that index or collect entities by their Identity id; a null list is treated as empty.
 */
package jp.co.cyrera.backlog.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Identity;

/**
 * エンティティのユーティリティ
 */
public class EntityUtil {

	/**
	 * id をキーにした Map（リストの順）
	 */
	public static <T extends Identity> Map<Integer, T> toIdMap(List<T> entities) {
		Map<Integer, T> map = new LinkedHashMap<Integer, T>();
		if (entities != null) {
			for (T entity : entities) {
				// A later entity with the same id replaces the earlier value but keeps the earlier
				// entry's position in the map.
				map.put(entity.getId(), entity);
			}
		}
		return map;
	}

	public static <T extends Identity> List<Integer> toIdList(List<T> entities) {
		List<Integer> ids = new ArrayList<Integer>();
		if (entities != null) {
			for (T entity : entities) {
				// Ids are copied in list order, including duplicates and null ids.
				ids.add(entity.getId());
			}
		}
		return ids;
	}

	/**
	 * 要素 1 つの変更可能なリスト
	 */
	public static <T> List<T> newList(T entity) {
		List<T> list = new ArrayList<T>();
		list.add(entity);
		return list;
	}

	/**
	 * 保存済み（id を持つ）エンティティか
	 */
	public static boolean validIdentity(Identity entity) {
		return entity != null && entity.getId() != null;
	}
}
