/*
 * Builds a UserIcon entry from the inherited directory and file-name helpers without writing or
 * deleting any stored data. It also records every URL that the inherited URL logic produces in a
 * list, which callers can read back later.
 */
package jp.co.cyrera.backlog.service.icon.mock;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.entity.UserIcon;
import jp.co.cyrera.backlog.service.icon.impl.IconS3Storage;

public class MockIconS3Storage extends IconS3Storage {

	List<String> urls = new ArrayList<String>();

	@Override
	public UserIcon storeUserIcon(UploadIconDto iconDto, int spaceId, int userId) throws Exception {
		UserIcon userIcon = new UserIcon();
		userIcon.setDirectory(createUserIconStoredDirPath(spaceId));
		userIcon.setFileName(createStoredName(iconDto.getOriginalFileName()));
		userIcon.setUserId(userId);
		return userIcon;
	}

	@Override
	public void deleteUserIcon(UserIcon useIcon, int spaceId) {
	}

	@Override
	public String getUserIconURL(UserIcon useIcon, boolean large) {
		String url = super.getUserIconURL(useIcon, large);
		// Each call appends and the list is never cleared, so repeated lookups of the same icon
		// add duplicates.
		urls.add(url);
		return url;
	}

	public List<String> getUserIconURLs() {
		return urls;
	}
}
