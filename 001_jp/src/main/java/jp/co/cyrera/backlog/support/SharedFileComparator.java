/*
 * Orders SharedFile entries by a main key chosen from a string or an enum. When the main keys are
 * equal, it falls back to a fixed chain of tie-break keys for that main key. The direction applies
 * to the combined result, so descending order reverses the tie-breaks as well. Strings that are
 * not recognised keep the defaults, type and asc.
 */
package jp.co.cyrera.backlog.support;

import java.util.Comparator;

import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;

public class SharedFileComparator implements Comparator<SharedFile> {

	public enum Target {
		name,
		size,
		type,
		updated,
		author,
		dir,
		fullpath;
	}

	public enum Order {
		asc,
		desc;
	}

	/**
	 * Defaults are kept when the string constructor receives null or a value it does not
	 * recognise.
	 */
	private Target target = Target.type;

	private Order order = Order.asc;

	public SharedFileComparator(String target) {
		this(target, null);
	}

	/**
	 * Matching ignores case, so NAME and Desc are accepted; any other value leaves that field at
	 * its default.
	 */
	public SharedFileComparator(String target, String order) {
		if (target != null) {
			target = target.toLowerCase();
			if ("name".equals(target)) {
				this.target = Target.name;
			} else if ("size".equals(target)) {
				this.target = Target.size;
			} else if ("type".equals(target)) {
				this.target = Target.type;
			} else if ("updated".equals(target)) {
				this.target = Target.updated;
			} else if ("author".equals(target)) {
				this.target = Target.author;
			} else if ("dir".equals(target)) {
				this.target = Target.dir;
			} else if ("fullpath".equals(target)) {
				this.target = Target.fullpath;
			}
		}

		if (order != null) {
			order = order.toLowerCase();
			if ("asc".equals(order)) {
				this.order = Order.asc;
			} else if ("desc".equals(order)) {
				this.order = Order.desc;
			}
		}
	}

	/**
	 * Order stays at its default, asc.
	 */
	public SharedFileComparator(Target target) {
		this.target = target;
	}

	public SharedFileComparator(Target target, Order order) {
		this.target = target;
		this.order = order;
	}

	@Override
	public int compare(SharedFile o1, SharedFile o2) {

		// A null on either side counts as equal to the other argument.
		if (o1 == null || o2 == null) {
			return 0;
		}

		int c = 0;

		// Each main key is followed by tie-breaks. For example, with size, two 100-byte files fall
		// through to type, then name, then updated.
		switch (target) {
		case name:
			c = compareName(o1, o2);
			if (c == 0) {
				c = compareType(o1, o2);
			}
			if (c == 0) {
				c = compareUpdated(o1, o2);
			}
			if (c == 0) {
				c = compareSize(o1, o2);
			}
			break;
		case size:
			c = compareSize(o1, o2);
			if (c == 0) {
				c = compareType(o1, o2);
			}
			if (c == 0) {
				c = compareName(o1, o2);
			}
			if (c == 0) {
				c = compareUpdated(o1, o2);
			}
			break;
		case updated:
			c = compareUpdated(o1, o2);
			if (c == 0) {
				c = compareType(o1, o2);
			}
			if (c == 0) {
				c = compareName(o1, o2);
			}
			if (c == 0) {
				c = compareSize(o1, o2);
			}
			break;
		case author:
			c = compareAuthor(o1, o2);
			if (c == 0) {
				c = compareType(o1, o2);
			}
			if (c == 0) {
				c = compareName(o1, o2);
			}
			if (c == 0) {
				c = compareUpdated(o1, o2);
			}
			if (c == 0) {
				c = compareSize(o1, o2);
			}
			break;
		case dir:
			c = compareDir(o1, o2);
			if (c == 0) {
				c = compareType(o1, o2);
			}
			if (c == 0) {
				c = compareName(o1, o2);
			}
			if (c == 0) {
				c = compareUpdated(o1, o2);
			}
			if (c == 0) {
				c = compareSize(o1, o2);
			}
			if (c == 0) {
				c = compareAuthor(o1, o2);
			}
			break;
		case fullpath:
			c = compareFullpath(o1, o2);
			if (c == 0) {
				c = compareType(o1, o2);
			}
			if (c == 0) {
				c = compareUpdated(o1, o2);
			}
			if (c == 0) {
				c = compareSize(o1, o2);
			}
			if (c == 0) {
				c = compareAuthor(o1, o2);
			}
			break;
		case type:
			c = compareType(o1, o2);
			if (c == 0) {
				c = compareName(o1, o2);
			}
			if (c == 0) {
				c = compareUpdated(o1, o2);
			}
			if (c == 0) {
				c = compareSize(o1, o2);
			}
			break;
		}

		// Negating the combined result reverses every key at once.
		return order == Order.asc ? c : -c;
	}

	private final int compareType(SharedFile o1, SharedFile o2) {
		return o1.getType().compareTo(o2.getType());
	}

	private final int compareName(SharedFile o1, SharedFile o2) {
		return o1.getName().compareTo(o2.getName());
	}

	private final int compareSize(SharedFile o1, SharedFile o2) {
		// A missing size sorts as 0 bytes, so it comes before any positive size in ascending
		// order.
		Long size1 = o1.getSize() != null ? o1.getSize().longValue() : 0L;
		Long size2 = o2.getSize() != null ? o2.getSize().longValue() : 0L;
		return size1.compareTo(size2);
	}

	private final int compareUpdated(SharedFile o1, SharedFile o2) {
		return o1.getUpdated().compareTo(o2.getUpdated());
	}

	private final int compareAuthor(SharedFile o1, SharedFile o2) {
		User author1 = o1.getAuthor();
		User author2 = o2.getAuthor();
		// A file without an author compares as an empty name, which sorts before any non-empty
		// author name.
		String name1 = author1 != null ? author1.getName() : "";
		String name2 = author2 != null ? author2.getName() : "";
		return name1.compareTo(name2);
	}

	private final int compareDir(SharedFile o1, SharedFile o2) {
		return o1.getDir().compareTo(o2.getDir());
	}

	private final int compareFullpath(SharedFile o1, SharedFile o2) {
		return o1.getFullPath().compareTo(o2.getFullPath());
	}
}
