/*
 * Builds the activity for users added to a project using the JsonBuilder helpers rather than
 * hand-formatted strings. Each project user becomes an object holding the user id, the name and
 * account data from the inherited createCyreraAccountJson. The array sits under users next to a
 * comment. The project id comes from the first entry only.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import java.util.List;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.ProjectUser;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

public class ProjectUserAddedActivityConverter extends AbstractProjectUserActivityConverter {

    private static final long serialVersionUID = 7802007264486458221L;

    private final String comment;

    public ProjectUserAddedActivityConverter(List<ProjectUser> resource, String comment, CyreraAccountService cyreraAccountService) {
        super(resource, cyreraAccountService);
        this.comment = comment;
    }

    @Override
    ActivityType getType() {
        return ActivityType.PROJECT_USER_ADDED;
    }

    @Override
    Integer getProjectId() {
        // List.get(0) throws IndexOutOfBoundsException on an empty list, so at least one user is
        // required.
        return getResouce().get(0).getProjectId();
    }

    @Override
    String createContentJson() {
        JsonArray<Object> userArray = JsonBuilder.array();
        for (ProjectUser projectUser : getResouce()) {
            userArray.add(JsonBuilder.json(
                    JsonBuilder.property("id", projectUser.getUserId()),
                    JsonBuilder.property("name", projectUser.getUser().getName()),
                    JsonBuilder.property("cyreraAccount", createCyreraAccountJson(projectUser.getUser()))
            ));
        }

        Json json = JsonBuilder.json(
                JsonBuilder.property("users", userArray),
                JsonBuilder.property("comment", comment == null ? "" : comment)
        );

        return json.build();
    }
}
