/*
 * Treats an update to a shared file as a file activity, keeping the parent's content and project
 * handling and returning FILE_UPDATED as its type.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.SharedFile;

public class FileUpdatedActivityConverter extends AbstractFileActivityConverter {
    private static final long serialVersionUID = 7802007264486458221L;

    public FileUpdatedActivityConverter(SharedFile resource) {
        super(resource);
    }

    @Override
    ActivityType getType() {
        return ActivityType.FILE_UPDATED;
    }

}
