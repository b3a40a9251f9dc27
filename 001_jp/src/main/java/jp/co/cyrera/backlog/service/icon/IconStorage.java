/*
 * Abstracts where icon images are kept, for users, projects and spaces. For a user icon, a caller
 * stores an uploaded DTO and gets back a UserIcon record. That same record is later used to build
 * the icon's URL in small or large size, or to delete the stored files within its space.
 */
package jp.co.cyrera.backlog.service.icon;

import java.io.File;
import java.util.Collection;
import java.util.List;

import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.entity.Icon;
import jp.co.cyrera.backlog.entity.UserIcon;

public interface IconStorage {

    public Collection<Icon> getUserIcon(int spaceId, int userId);

    public Collection<Icon> getProjectIcon(int spaceId, int projectId);

    public Collection<Icon> getSpaceIcon(int spaceId);

    public UserIcon storeUserIcon(UploadIconDto iconDto, int spaceId, int userId) throws Exception;

    public void deleteUserIcon(UserIcon userIcon, int spaceId);

    public String getUserIconURL(UserIcon userIcon, boolean large);

    public Collection<Icon> storeProjectIcon(int spaceId, int projectId, List<File> iconFile);

    public Collection<Icon> storeSpaceIcon(int spaceId, List<File> iconFile);
}
