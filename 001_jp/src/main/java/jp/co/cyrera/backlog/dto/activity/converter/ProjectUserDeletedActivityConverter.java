/*
 * Builds the activity for users removed from a project. Each user becomes an object with id, name
 * and account data from the inherited createCyreraAccountJson, gathered under users through
 * JsonBuilder. Unlike the added variant, there is no comment member. The project id is read from
 * the first list entry only.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import java.util.List;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.ProjectUser;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

public class ProjectUserDeletedActivityConverter extends AbstractProjectUserActivityConverter {

    private static final long serialVersionUID = 5019149707765184358L;

    public ProjectUserDeletedActivityConverter(List<ProjectUser> resource, CyreraAccountService cyreraAccountService) {
        super(resource, cyreraAccountService);
    }

    @Override
    ActivityType getType() {
        return ActivityType.PROJECT_USER_DELETED;
    }

    @Override
    Integer getProjectId() {
        // get(0) throws IndexOutOfBoundsException on an empty list, so at least one user must be
        // passed.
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
                JsonBuilder.property("users", userArray)
        );

        return json.build();
    }
}
