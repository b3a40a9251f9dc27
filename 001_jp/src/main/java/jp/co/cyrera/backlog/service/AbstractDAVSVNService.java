/*
 * Resolves the current request's space from the inherited context into its WebDAV host or the host
 * name of its URL. It also logs a failure and rethrows it as a WebdavBacklogRuntimeException. Both
 * lookups dereference the setter-injected services, so the setters must run first.
 */
package jp.co.cyrera.backlog.service;

import java.net.URI;
import java.net.URISyntaxException;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.impl.BaseService;
import jp.co.cyrera.backlog.service.webdav.WebdavBacklogRuntimeException;
import jp.co.cyrera.backlog.service.webdav.WebdavHost;

public abstract class AbstractDAVSVNService extends BaseService {

	protected SpaceService          spaceService;
	protected SpaceResourceLocatorService spaceResourceLocatorService;

	public void setSpaceService(SpaceService service) {
		this.spaceService = service;
	}
	
	public void setSpaceResourceLocatorService(SpaceResourceLocatorService spaceResourceLocatorService) {
		this.spaceResourceLocatorService = spaceResourceLocatorService;
	}

	protected final WebdavHost getSpaceWebdavHost() {
		Space space = getBacklogContext().getSpace();
		return spaceResourceLocatorService.getWebdavHost(space);
	}

	protected String getSpaceHostName() throws URISyntaxException {
		Space space = getBacklogContext().getSpace();
		// new URI throws URISyntaxException when the stored space URL cannot be parsed. getHost
		// returns null when the URI has no host part, such as a relative path.
		final URI spaceUrl = new URI(spaceService.getSpaceUrl(space));
		return spaceUrl.getHost();
	}

	/**
	 * Never returns normally: it always ends by throwing with key. A null message counts as empty,
	 * so it is still logged; only messages containing the connection-reset text skip the error
	 * log.
	 */
	protected final void loggingThrowBacklogRuntimeException(Exception e, String key) {
		final String msg = e.getMessage() == null ? "" : e.getMessage();
		if (!msg.contains("ClientAbortException:  java.net.SocketException: Connection reset")) {
			log.error(e, e);
		}
		throw new WebdavBacklogRuntimeException(key);
	}
}
