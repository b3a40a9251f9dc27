/*
 * Serves user data to views and loads user icons. The lookup methods delegate to UserService or
 * the project service, scoped to the current space where the signature names no space. Icon
 * loading fills in the hooks of AbstractLoadImageAction. The icon id request parameter names the
 * image, access is checked with canReadUser on that id, and files come from the space's user icon
 * directory or its S3 key.
 */
package jp.co.cyrera.backlog.webwork.user;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.AbstractLoadImageAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class UserAction extends AbstractLoadImageAction {
    private static final long serialVersionUID = -838110823547095559L;

    private static final String NULL_USER_ICON_PATH = "/images/null-20.gif";
    private static final String UNREADABLE_USER_ICON_PATH = "/images/no_user_32.png";

    private UserService userService;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public List<User> getSpaceUsers(Integer spaceId) {
        return userService.getAvailableUsers(spaceId);
    }

    /**
     * Returns a JSON array with id, name, icon, mail and keyword for each available user of the
     * space, in the order the service returns them.
     */
    public String getSpaceUsersJson(Integer spaceId) {
        List<User> users = getSpaceUsers(spaceId);
        List<JsonBuilder> json = new ArrayList<JsonBuilder>(users.size());

        for (User user : users) {
            JsonBuilder userJson = userToJson(user);
            json.add(userJson);
        }

        return array(json).build();
    }

    private JsonBuilder userToJson(User user) {
        return json(
                property("id", user.getId()),
                property("name", user.getName()),
                property("icon", user.getIcon()),
                property("mail", user.getMailAddress()),
                property("keyword", user.getKeyword())
        );
    }

    public List<ProjectUserDto> getProjectUsers(Integer projectId) {
        return projectService.findProjectUser(projectId);
    }

    public User getUser(Integer userId) {
        return userService.getUser(userId);
    }

    /**
     * Looks up by string user id within the current space, whereas getUser(Integer) takes an
     * Integer and no space.
     */
    public final User getUser(String userId) {
        return userService.getUser(getCurrentSpace(), userId);
    }

    /**
     * Returns null when userId is null or the user does not belong to the project, so this
     * overload only yields project members.
     */
    public final User getUser(Integer projectId, Integer userId) {
        if (userId == null || !projectService.belongToProject(projectId, userId)) {
            return null;
        }
        return userService.getUser(userId);
    }

    public List<User> getUsersByPartyId(Integer partyId) {
        return userService.getUsersByPartyId(getCurrentSpaceId(), partyId);
    }

    public int getUserCount() {
        return userService.getUserCount(getCurrentSpaceId());
    }

    private Integer iconId = null;

    public Integer getIconId() {
        return iconId;
    }

    @RequestParam
    public void setIconId(Integer iconId) {
        this.iconId = iconId;
    }

    /**
     * The icon id is used as the image name, so it must be set before an image is loaded.
     */
    @Override
    protected String getImageName() {
        return getIconId().toString();
    }

    @Override
    protected String getNullImagePath() {
        return NULL_USER_ICON_PATH;
    }

    @Override
    protected String getUnreadableImagePath() {
        return UNREADABLE_USER_ICON_PATH;
    }

    /**
     * The image name is the icon id as text and is checked as a user id; a non-numeric name is
     * refused instead of throwing.
     */
    @Override
    protected boolean canLoadImage(User loginUser, String imageName) {
        try {
            return authorizationService.canReadUser(loginUser, Integer.parseInt(imageName));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected boolean shouldShowDefault() {
        return false;
    }

    @Override
    protected long getMaxAge() {
        return DEFAULT_MAX_AGE;
    }

    @Override
    protected void prepare() {
    }

    /**
     * Icons are read from the current space's user icon directory, or from the S3 key below for
     * the space hash.
     */
    @Override
    protected File getImageDirectory() {
        return spaceResourceLocatorService.getUserIconDirectory(getCurrentSpaceId());
    }

    @Override
    protected String getS3DirectoryKey(String spaceHash) {
        return spaceResourceLocatorService.getUserIconS3Key(spaceHash);
    }
}
