/*
 * Reuses the inherited shared-file conversion unchanged for a newly added file; the only thing
 * this class decides is that the activity is reported as FILE_ADDED.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.SharedFile;

public class FileAddedActivityConverter extends AbstractFileActivityConverter {
    private static final long serialVersionUID = 7802007264486458221L;

    public FileAddedActivityConverter(SharedFile resource) {
        super(resource);
    }

    @Override
    ActivityType getType() {
        return ActivityType.FILE_ADDED;
    }

}
