/*
 * Decides whether the project menu is shown: a null project hides it, otherwise the login user's
 * permission to create components in that project decides.
 */
package jp.co.cyrera.backlog.webwork.helper;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class ProjectMenuHelper extends BaseAction {

	private static final long	serialVersionUID	= -7521881204572371080L;

	public final boolean enableProjectMenu(final Project project) throws Exception {
		if (null == project) {
			return false;
		}
		return authorizationService.canCreateComponent(getLoginUser(), project.getId());
	}

}
