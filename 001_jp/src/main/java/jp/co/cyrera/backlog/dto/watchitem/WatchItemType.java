/*
 * Enumerates watch item kinds by numeric id, each converting an entity into the matching
 * WatchItem. Only ISSUE converts; ERROR_ERROR always throws UnsupportedOperationException.
 */
package jp.co.cyrera.backlog.dto.watchitem;

import jp.co.cyrera.backlog.dto.UserWatchIssueDto;
import jp.co.cyrera.backlog.entity.Entity;

public enum WatchItemType {
	
	ISSUE(1) {
		
		@Override
		public final WatchItem convert(Entity resource) {
			return new WatchIssue(cast(UserWatchIssueDto.class, resource));
		}
		
	},
	ERROR_ERROR(99) {
		@Override
		public final WatchItem convert(Entity resource) {
			throw new UnsupportedOperationException("Not used");
		}
	};
	
	private static <T> T cast(Class<T> clazz, Entity resource) {
		// Requires the exact class, so a subclass of the expected type is rejected too.
		if (resource.getClass() != clazz) {
			throw new UnsupportedOperationException();
		}
		return clazz.cast(resource);
	}
	
	public abstract WatchItem convert(Entity resource);
	
	/**
	 * Returns null for a null or unknown id rather than throwing.
	 */
	public static WatchItemType get(Integer id) {
		if (id == null) {
			return null;
		}
		for (WatchItemType type : WatchItemType.values()) {
			if (id == type.id) {
				return type;
			}
		}
		return null;
	}
	
	private int id;
	
	private WatchItemType(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
}
