/*
 * Read-only action that passes version lookups to VersionService; a null project id gives an empty
 * immutable list instead of a service call.
 */
package jp.co.cyrera.backlog.webwork.version;

import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class VersionAction extends BaseAction {
	private static final long serialVersionUID = 8448856059583932225L;

	private VersionService versionService;

	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}

	public List<Version> getVersions(Integer projectId) {
		if (projectId == null) {
			return Collections.emptyList();
		}
		return versionService.getVersions(projectId);
	}

	/**
	 * Passes the id straight to the service, null included.
	 */
	public Version getVersion(Integer versionId) {
		return versionService.getVersion(versionId);
	}

}
