/*
 * Provides a view's component lookups by passing each query to the injected ComponentService,
 * which must be set through its setter before any getter runs.
 */
package jp.co.cyrera.backlog.webwork.component;

import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class ComponentAction extends BaseAction {
	private static final long serialVersionUID = 5055243126453030888L;

	private ComponentService componentService;

	public void setComponentService(ComponentService componentService) {
		this.componentService = componentService;
	}

	/**
	 * A null project id returns an immutable empty list without calling the service, so views
	 * still get a list to iterate when no project is chosen.
	 */
	public List<Component> getComponents(Integer projectId) {
		if (projectId == null) {
			return Collections.emptyList();
		}

		return componentService.getComponents(projectId);
	}

	public Component getComponent(Integer componentId) {
		return componentService.getComponent(componentId);
	}

	public int getIssueCount(Integer componentId) {
		return componentService.getIssueCount(componentId);
	}

}
