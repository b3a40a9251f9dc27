/*
 * Records parties removed from a project through the inherited project-party conversion, reporting
 * PROJECT_PARTY_DELETED as its activity type.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import java.util.List;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.ProjectParty;

public class ProjectPartyDeletedActivityConverter extends AbstractProjectPartyActivityConverter {

	private static final long serialVersionUID = 2853801771493323797L;

	public ProjectPartyDeletedActivityConverter(List<ProjectParty> resource) {
		super(resource);
	}

	@Override
	ActivityType getType() {
		return ActivityType.PROJECT_PARTY_DELETED;
	}
}
