package jp.co.cyrera.backlog.service.icon;

import java.io.File;
import java.util.List;

import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.entity.Icon;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserIcon;

public interface IconService {

    public List<Icon> findByPattern(String pattern);

    public boolean exists(String name);

    public Icon getDefault();

    /**
     * Chooses the source by the icon value's prefix: "icons/" for a bundled icon, "UserIcon" for
     * an uploaded original, and anything else for the Cyrera account icon.
     */
    public String getRealPath(String userIcon, boolean large, int spaceId, int userId, String basePath);

    public String getBacklogIconPath(String userIcon, boolean large);

    public String getUserIconUrl(User user, boolean large);

    public UploadIconDto updateLocalUserIcon(File iconFile, String iconFileName, int spaceId, int userId) throws Exception;

    public UserIcon updateStorageUserIcon(UploadIconDto iconDto, int spaceId, int userId) throws Exception;

}
