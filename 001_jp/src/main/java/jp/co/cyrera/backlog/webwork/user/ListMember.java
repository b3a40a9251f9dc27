/*
 * Lists the login user, followed by their related users, for display. It also gives the view a
 * helper that rewrites icon paths into an icons/32/<colour>/ variant.
 */
package jp.co.cyrera.backlog.webwork.user;

import java.io.Serializable;
import java.util.List;

import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class ListMember extends BaseAction implements Serializable {

    private static final long serialVersionUID = -1423094526692779543L;

    private UserService userService;

    private List<User> users;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public List<User> getUsers() {
        return users;
    }

    public String execute() throws Exception {
        this.users = userService.getRelatedUsers(getLoginUser(), 0);
        // 最初に自分を先頭に追加する
        this.users.add(0, getLoginUser());
        clearCurrentProject();
        return SUCCESS;
    }

    /**
     * Example: path "icons/a.png" with bgcolor "#FF00AA" gives "icons/32/ff00aa/a.png". A null
     * path, or one not starting with "icons/", comes back unchanged. bgcolor must be non-null
     * whenever the path matches.
     */
    public String get32IconPath(String path, String bgcolor) {
        if (path != null && path.startsWith("icons/")) {
            if (bgcolor.startsWith("#")) {
                bgcolor = bgcolor.substring(1);
            }
            return path.replaceFirst("icons/", "icons/32/" + bgcolor.toLowerCase() + "/");
        } else {
            return path;
        }
    }
}
