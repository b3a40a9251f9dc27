/*
 * Turns a Subversion revision into an SVN_COMMITTED activity. Its content JSON holds the revision
 * number and the escaped commit message. The project id comes from the Project passed in, not from
 * the revision.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.dto.subversion.Revision;
import jp.co.cyrera.backlog.entity.Project;

public class SvnCommittedActivityConverter extends AbstractActivityConverter<Revision> {

	private static final long serialVersionUID = -2922701243747915142L;

	private static final String FORMAT_JSON_CONTENT = "\"rev\": %d, \"comment\": \"%s\"";

	private final Project project;

	public SvnCommittedActivityConverter(Revision revision, Project project) {
		super(revision);
		this.project = project;
	}

	@Override
	final Integer getProjectId() {
		return project.getId();
	}

	@Override
	String createContentJson() {
		return "{" + createSvnContentJson() + "}";
	}

	protected String createSvnContentJson() {
		Revision revision = getResouce();
		// createContentJson wraps this fragment in braces. The method is protected, so a subclass
		// can reuse the bare fragment.
		return String.format(FORMAT_JSON_CONTENT, revision.getNumber(), escape(revision.getMessage()));
	}

	@Override
	ActivityType getType() {
		return ActivityType.SVN_COMMITTED;
	}
}
