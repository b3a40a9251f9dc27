/*
 * Builds the role choices for forms as a map from role group id to an Option that pairs the id
 * with a localized label from the action's message resources. A LinkedHashMap keeps insertion
 * order, so callers see admin, developer, normal user, viewer, guest reporter and then guest
 * viewer.
 */
package jp.co.cyrera.backlog.webwork.user;

import com.opensymphony.xwork.ActionSupport;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.entity.Role;

public final class RoleSupport {

    public static Map<Integer, Option> getRoleTypes(ActionSupport action) {
        // A capacity of 9 is enough for the six entries without a resize at the default load
        // factor.
        Map<Integer, Option> roleTypes = new LinkedHashMap<>(9);
        roleTypes.put(new Integer(Role.GROUP_ADMIN),
                new Option(new Integer(Role.GROUP_ADMIN), action.getText("lbl.admin.user")));
        roleTypes.put(new Integer(Role.GROUP_DEVELOPER),
                new Option(new Integer(Role.GROUP_DEVELOPER), action.getText("lbl.developer.user")));
        roleTypes.put(new Integer(Role.GROUP_USER),
                new Option(new Integer(Role.GROUP_USER), action.getText("lbl.normal.user")));
        roleTypes.put(new Integer(Role.GROUP_VIEWER),
                new Option(new Integer(Role.GROUP_VIEWER), action.getText("lbl.viewer.user")));
        roleTypes.put(new Integer(Role.GROUP_GUEST_REPORTER),
                new Option(new Integer(Role.GROUP_GUEST_REPORTER), action.getText("lbl.guestReporter.user")));
        roleTypes.put(new Integer(Role.GROUP_GUEST_VIEWER),
                new Option(new Integer(Role.GROUP_GUEST_VIEWER), action.getText("lbl.guestViewer.user")));
        return roleTypes;
    }

}
