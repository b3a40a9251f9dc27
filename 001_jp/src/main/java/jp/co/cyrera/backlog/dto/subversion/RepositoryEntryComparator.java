/*
 * Orders repository entries so directories come before everything else, then by name in String
 * natural order, with a null name sorting before any non-null one.
 */
package jp.co.cyrera.backlog.dto.subversion;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The comparator that compares two {@link RepositoryEntry}s.<br>
 * Directories first, then name order (null names first).
 */
public class RepositoryEntryComparator implements Comparator<RepositoryEntry>, Serializable {
	
	private static final long serialVersionUID = 2789369570047075719L;

	@Override
	public int compare(RepositoryEntry o1, RepositoryEntry o2) {
		RepositoryEntry.Kind kind1 = o1.getKind();
		RepositoryEntry.Kind kind2 = o2.getKind();
		// When kinds differ but neither is dir, this falls through to the name comparison, so two
		// non-directory kinds are mixed by name. Both entries must be non-null.
		if (kind1 != kind2) {
			if (RepositoryEntry.Kind.dir == kind1) return -1;
			else if (RepositoryEntry.Kind.dir == kind2) return 1;
		}
		String entryName1 = o1.getName();
		String entryName2 = o2.getName();
		if ((entryName1 != null) && (entryName2 != null)) {
			return entryName1.compareTo(entryName2);
		}
		else if ((entryName1 == null) && (entryName2 == null)) return 0;
		else return (entryName1 == null) ? -1 : 1;
	}
	
}//class
