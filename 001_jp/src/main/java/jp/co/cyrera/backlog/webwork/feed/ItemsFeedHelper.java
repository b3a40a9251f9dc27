/*
 * Builds one plain-text RSS entry for a shared-file change set: the first file supplies the date
 * and the author, and the description lists the names of up to three files.
 */
package jp.co.cyrera.backlog.webwork.feed;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;

import java.util.List;

import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.service.file.SharedFileChangeSet;
import jp.co.cyrera.backlog.util.ConvertUtil;
import jp.co.cyrera.backlog.util.XmlUtil;

/**
 * Holds no state, so the feed action creates a new instance for each change set.
 */
class ItemsFeedHelper {

	public SyndEntry createEntryForSharedFile(SharedFileChangeSet fileChangeSet,
			String entryTitle, String entryLink) {
		SyndEntry entry = new SyndEntryImpl();
		SyndContent description = new SyndContentImpl();
		List<SharedFile> files = fileChangeSet.getFiles();
		// The change set must hold at least one file, or get(0) throws.
		SharedFile file0 = files.get(0);

		entry.setTitle(entryTitle);

		entry.setLink(entryLink);
		entry.setPublishedDate(file0.getUpdated());

		// The updating user is preferred, and the creating user is the fallback.
		entry.setAuthor(XmlUtil.escapeIllegalCharacter(file0.getUpdatedUser() != null ? file0
				.getUpdatedUser().getName() : file0.getCreatedUser().getName()));

		// Description lists the names of the first few files, comma separated
		description.setType("text/plain");
		final String delimiter = ",";
		final String omission = " ... ";
		final int filesPerPage = 3;
		StringBuilder descStr = new StringBuilder();
		SharedFile e;
		// With a count of 5, names 0 to 2 each get a comma, because i < 4, and the omission
		// follows: "a,b,c, ... ". With a count of 2 the result is "a,b".
		for (int i = 0; (i < filesPerPage) && (i <= fileChangeSet.getCount() - 1); i++) {
			e = files.get(i);
			descStr.append(e.getName());
			if (i < fileChangeSet.getCount() - 1) {
				descStr.append(delimiter);
			}
		}
		if (fileChangeSet.getCount() > filesPerPage) {
			descStr.append(omission);
		}
		// The text is cut to 300 before it is escaped.
		descStr = new StringBuilder(ConvertUtil.chopByLength(descStr.toString(), 300));
		description.setValue(XmlUtil.escapeIllegalCharacter(descStr.toString()));
		entry.setDescription(description);
		return entry;
	}
}
