/*
 * Records parties added to a project. The list is converted by the inherited project-party logic,
 * and this class supplies only the PROJECT_PARTY_ADDED type.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import java.util.List;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.ProjectParty;

public class ProjectPartyAddedActivityConverter extends AbstractProjectPartyActivityConverter {

    private static final long serialVersionUID = -9189098297778401605L;

    public ProjectPartyAddedActivityConverter(List<ProjectParty> resource) {
        super(resource);
    }

    @Override
    ActivityType getType() {
        return ActivityType.PROJECT_PARTY_ADDED;
    }
}
