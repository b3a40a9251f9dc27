/*
 * Handles a shared-file deletion with the inherited conversion as it stands, and only changes the
 * reported activity type to FILE_DELETED for the same file resource.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.SharedFile;

public class FileDeletedActivityConverter extends AbstractFileActivityConverter {

	private static final long serialVersionUID = 7802007264486458221L;

	public FileDeletedActivityConverter(SharedFile resource) {
		super(resource);
	}

	@Override
	ActivityType getType() {
		return ActivityType.FILE_DELETED;
	}

}
