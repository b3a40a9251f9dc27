/*
 * Sends administrative HTTP requests for spaces, projects and Git repositories to the
 * WebDAV/Subversion host and the Git host that the locator service assigns to each space. Each
 * public operation loads the space and builds a new HttpClient that sends the acting user's
 * credentials preemptively. It then posts to a path built from enum action names and keys, and
 * expects 201 for create or 200 for delete and move. Any wrong status or exception goes through
 * loggingThrowBacklogRuntimeException, which logs it and throws a BacklogRuntimeException carrying
 * a message key. Both services must be injected through their setters before any call.
 */
package jp.co.cyrera.backlog.service.internal.impl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.ApiHost;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.service.git.GitHost;
import jp.co.cyrera.backlog.service.internal.BackendApiService;
import jp.co.cyrera.backlog.service.internal.PackageConstants;
import jp.co.cyrera.backlog.service.webdav.WebdavHost;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BackendApiServiceImpl implements BackendApiService, PackageConstants {

	/**
	 * Constant names go straight into request paths through their toString(), so renaming a
	 * constant changes the URL sent to the backend.
	 */
	protected enum SPACE_ACTION {
		delete
	}

	protected enum PROJECT_ACTION {
		create, delete, move
	};

	/**
	 * Used as the first path segment after /api/, so it picks which backend handler runs; dav and
	 * svn requests go to the WebDAV host, git requests to the Git host.
	 */
	protected enum PROJECT_ACTION_TYPE {
		dav, svn, git
	};

	/**
	 * Used only by getGitApiPath for per-repository requests, as opposed to the project-level git
	 * actions in PROJECT_ACTION.
	 */
	protected enum GIT_ACTION {
		create, delete, move
	};

	private static final Log LOG = LogFactory.getLog(BackendApiServiceImpl.class);

	/**
	 * Supplies the space record, its URL for the virtual host name, and the reload of a space
	 * whose owner is missing.
	 */
	private SpaceService spaceService;

	/**
	 * Resolves which WebDAV and Git backend host and port serve a given space.
	 */
	private SpaceResourceLocatorService spaceResourceLocatorService;

	public void setSpaceService(SpaceService spaceService) {
		this.spaceService = spaceService;
	}

	public void setSpaceResourceLocatorService(
			SpaceResourceLocatorService spaceResourceLocatorService) {
		this.spaceResourceLocatorService = spaceResourceLocatorService;
	}

	/**
	 * Read only when the space has a package licence; then it becomes the first path segment, e.g.
	 * "backlog" gives "/backlog/api/...". An empty value adds nothing, so the path starts at
	 * "/api/".
	 */
	private String backlogContextPath = "";
	public void setBacklogContextPath(String contextPath){
		backlogContextPath = contextPath;
	}

	@Override
	public void deleteSpaceStore(Space space) {
		if (space == null) {
			throw new IllegalArgumentException("space is null");
		}

		// A Space passed in without its owner is reloaded by id, because the owner's user id is
		// needed for the credentials on both backend clients.
		if (space.getOwner() == null) {
			space = spaceService.getSpace(space.getId());
		}

		try {
			// WebDAV is deleted before Git, and an exception from the WebDAV step skips the Git
			// step entirely.
			User owner = space.getOwner();
			// ======== WebDAV ===========
			doDeleteSpaceStore(createWebdavApiClient(space,owner), space);

			// ======== Git ===========
			doDeleteSpaceStore(createGitApiClient(space,owner), space);

		} catch (Exception e) {
			// Every failure here, including a non-200 status raised inside doDeleteSpaceStore,
			// ends up reported under the single key err.backend.connect.
			loggingThrowBacklogRuntimeException(e, "err.backend.connect");
		}
	}

	@Override
	public void createDAV(Project project, User user) {
		// Project-level requests resolve the space from the project's space id; that id decides
		// the backend host, licence-dependent prefix and virtual host name.
		Space space = spaceService.getSpace(project.getSpaceId());

		try {
			HttpClient client = createWebdavApiClient(space,user);

			// Example: a non-package space with project key "PRJ" posts to "/api/dav/create/PRJ";
			// the request has no body, so the action and key in the path carry all the
			// information.
			PostMethod method = new PostMethod(getProjectApiPath(space,
					project.getKey(), PROJECT_ACTION_TYPE.dav,
					PROJECT_ACTION.create));
			try {
				int statusCode = client.executeMethod(method);
				// Create calls accept only 201 Created; any other code is wrapped as an Exception
				// whose message is the numeric status, so the log shows the code.
				if (statusCode != HttpStatus.SC_CREATED) {
					loggingThrowBacklogRuntimeException(new Exception(statusCode
							+ ""), "err.file.webdavserver");
				}
			} finally {
				// Runs whether the request succeeded, returned a bad status or threw, so the
				// connection is released in every case.
				releaseApiConnection(client, method);
			}

		} catch (Exception e) {
			loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
		}
	}

	@Override
	public void deleteDAV(Project project,User user) {
		Space space = spaceService.getSpace(project.getSpaceId());

		try {
			HttpClient client = createWebdavApiClient(space,user);

			PostMethod method = new PostMethod(getProjectApiPath(space,
					project.getKey(), PROJECT_ACTION_TYPE.dav,
					PROJECT_ACTION.delete));
			try {
				int statusCode = client.executeMethod(method);
				if (statusCode != HttpStatus.SC_OK) {
					loggingThrowBacklogRuntimeException(new Exception(statusCode + ""), "err.file.webdavserver");
				}
			} finally {
				releaseApiConnection(client, method);
			}

		} catch (Exception e) {
			loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
		}
	}

	@Override
	public void moveDAV(Project project, User user,String oldKey, String newKey) {
		Space space = spaceService.getSpace(project.getSpaceId());
		try {
			HttpClient client = createWebdavApiClient(space,user);

			PostMethod method = new PostMethod(getProjectApiPath(space,
					project.getKey(), PROJECT_ACTION_TYPE.dav,
					PROJECT_ACTION.move));
			// The Destination header carries the new key, while the project key in the path
			// identifies the resource being moved.
			method.addRequestHeader("Destination", newKey);
			try {
				int statusCode = client.executeMethod(method);
				if (statusCode != HttpStatus.SC_OK) {
					loggingThrowBacklogRuntimeException(new Exception(statusCode + ""), "err.file.webdavserver");
				}
			} finally {
				releaseApiConnection(client, method);
			}

		} catch (Exception e) {
			loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
		}
	}

	@Override
	public void createSVN(Project project, User user) {
		Space space = spaceService.getSpace(project.getSpaceId());

		try {
			HttpClient client = createWebdavApiClient(space,user);

			PostMethod method = new PostMethod(getProjectApiPath(space,
					project.getKey(), PROJECT_ACTION_TYPE.svn,
					PROJECT_ACTION.create));
			try {
				int statusCode = client.executeMethod(method);
				if (statusCode != HttpStatus.SC_CREATED) {
					loggingThrowBacklogRuntimeException(new Exception(statusCode + ""), "err.svn.createRepository");
				}
			} finally {
				releaseApiConnection(client, method);
			}
		} catch (Exception e) {
			loggingThrowBacklogRuntimeException(e, "err.svn.createRepository");
		}
	}

	@Override
	public void moveSVN(Project project, User user,String oldKey, String newKey) {
		Space space = spaceService.getSpace(project.getSpaceId());

		try {
			HttpClient client = createWebdavApiClient(space,user);

			// Here the path carries oldKey so the backend finds the existing repository under its
			// current name; the Destination header on the next line gives newKey as its new name.
			PostMethod method = new PostMethod(getProjectApiPath(space,
					oldKey, PROJECT_ACTION_TYPE.svn, PROJECT_ACTION.move));
			method.addRequestHeader("Destination", newKey);
			try {
				int statusCode = client.executeMethod(method);
				if (statusCode != HttpStatus.SC_OK) {
					loggingThrowBacklogRuntimeException(new Exception(statusCode + ""), "err.svn.createRepository");
				}
			} finally {
				releaseApiConnection(client, method);
			}

		} catch (Exception e) {
			loggingThrowBacklogRuntimeException(e, "err.svn.createRepository");
		}
	}

	@Override
	public void deleteSVN(Project project,User user) {
		Space space = spaceService.getSpace(project.getSpaceId());

		try {
			HttpClient client = createWebdavApiClient(space,user);

			PostMethod method = new PostMethod(getProjectApiPath(space,
					project.getKey(), PROJECT_ACTION_TYPE.svn,
					PROJECT_ACTION.delete));
			try {
				int statusCode = client.executeMethod(method);
				if (statusCode != HttpStatus.SC_OK) {
					loggingThrowBacklogRuntimeException(new Exception(statusCode + ""), "err.svn.deleteRepository");
				}
			} finally {
				releaseApiConnection(client, method);
			}

		} catch (Exception e) {
			loggingThrowBacklogRuntimeException(e, "err.svn.deleteRepository");
		}
	}

	@Override
	public void createGit(Project project, User user) {
		Space space = spaceService.getSpace(project.getSpaceId());

		try {
			HttpClient client = createGitApiClient(space,user);

			PostMethod method = new PostMethod(getProjectApiPath(space,
					project.getKey(), PROJECT_ACTION_TYPE.git,
					PROJECT_ACTION.create));
			try {
				int statusCode = client.executeMethod(method);
				if (statusCode != HttpStatus.SC_CREATED) {
					loggingThrowBacklogRuntimeException(new Exception(statusCode + ""), "err.git.createRepository");
				}
			} finally {
				releaseApiConnection(client, method);
			}
		} catch (Exception e) {
			loggingThrowBacklogRuntimeException(e, "err.git.createRepository");
		}
	}

	@Override
	public void deleteGit(Project project, User user) {
		Space space = spaceService.getSpace(project.getSpaceId());

		try {
			HttpClient client = createGitApiClient(space,user);

			PostMethod method = new PostMethod(getProjectApiPath(space,
					project.getKey(), PROJECT_ACTION_TYPE.git,
					PROJECT_ACTION.delete));
			try {
				int statusCode = client.executeMethod(method);
				if (statusCode != HttpStatus.SC_OK) {
					loggingThrowBacklogRuntimeException(new Exception(statusCode
							+ ""), "err.git.deleteRepository");
				}
			} finally {
				releaseApiConnection(client, method);
			}
		} catch (Exception e) {
			loggingThrowBacklogRuntimeException(e, "err.git.deleteRepository");
		}
	}

	@Override
	public void moveGit(Project project, User user, String oldKey, String newKey) {
		Space space = spaceService.getSpace(project.getSpaceId());

		try {
			HttpClient client = createGitApiClient(space,user);

			PostMethod method = new PostMethod(getProjectApiPath(space,
					oldKey, PROJECT_ACTION_TYPE.git, PROJECT_ACTION.move));
			method.addRequestHeader("Destination", newKey);
			try {
				int statusCode = client.executeMethod(method);
				if (statusCode != HttpStatus.SC_OK) {
					loggingThrowBacklogRuntimeException(new Exception(statusCode + ""), "err.git.moveRepository");
				}
			} finally {
				releaseApiConnection(client, method);
			}
		} catch (Exception e) {
			loggingThrowBacklogRuntimeException(e, "err.git.moveRepository");
		}
	}

	@Override
	public void createGitRepository(Project project, User user, String repoName) {
		Space space = spaceService.getSpace(project.getSpaceId());

		try {
			HttpClient client = createGitApiClient(space,user);
			// Example: project "PRJ", repoName "app", non-package space gives
			// "/api/git/create/PRJ/app.git".
			PostMethod method = new PostMethod(getGitApiPath(space,
					project.getKey(), repoName, GIT_ACTION.create));
			try {
				int statusCode = client.executeMethod(method);
				if (statusCode != HttpStatus.SC_CREATED) {
					loggingThrowBacklogRuntimeException(new Exception(statusCode + ""), "err.git.createGitRepository");
				}
			} finally {
				releaseApiConnection(client, method);
			}
		} catch (Exception e) {
			loggingThrowBacklogRuntimeException(e, "err.git.createGitRepository");
		}
	}

	@Override
	public long deleteGitRepository(Project project, User user, String repoName) {
		Space space = spaceService.getSpace(project.getSpaceId());

		try {
			HttpClient client = createGitApiClient(space,user);
			PostMethod method = new PostMethod(getGitApiPath(space,
					project.getKey(), repoName, GIT_ACTION.delete));
			try {
				int statusCode = client.executeMethod(method);
				if (statusCode != HttpStatus.SC_OK) {
					loggingThrowBacklogRuntimeException(new Exception(statusCode + ""), "err.git.deleteGitRepository");
				}

				// On a 200 response the body must be plain decimal text; a non-numeric body makes
				// Long.valueOf throw NumberFormatException. The outer catch turns that into
				// err.git.deleteGitRepository.
				String response = method.getResponseBodyAsString();
				return Long.valueOf(response);
			} finally {
				releaseApiConnection(client, method);
			}
		} catch (Exception e) {
			loggingThrowBacklogRuntimeException(e, "err.git.deleteGitRepository");
			// Not reached at run time, because the call above always throws; the statement is
			// there only so the method compiles with a return value.
			return 0L;
		}
	}

	@Override
	public void moveGitRepository(Project project, User user,
			String oldKey, String newKey) {
		Space space = spaceService.getSpace(project.getSpaceId());

		try {
			HttpClient client = createGitApiClient(space,user);
			// The repository is addressed by oldKey inside the project's path; the Destination
			// header gives the new repository name.
			PostMethod method = new PostMethod(getGitApiPath(space,
					project.getKey(), oldKey, GIT_ACTION.move));
			method.addRequestHeader("Destination", newKey);
			try {
				int statusCode = client.executeMethod(method);
				if (statusCode != HttpStatus.SC_OK) {
					loggingThrowBacklogRuntimeException(new Exception(statusCode + ""), "err.git.moveGitRepository");
				}
			} finally {
				releaseApiConnection(client, method);
			}
		} catch (Exception e) {
			loggingThrowBacklogRuntimeException(e, "err.git.moveGitRepository");
		}
	}

	/**
	 * Builds "[/context]/api/{type}/{action}/{projectKey}". Example: package licence, context
	 * "backlog", svn, delete, key "PRJ" gives "/backlog/api/svn/delete/PRJ".
	 */
	protected final String getProjectApiPath(Space space, String projectKey,
			PROJECT_ACTION_TYPE type, PROJECT_ACTION action) {
		// equivalent to a String.format
		StringBuilder apiPath = new StringBuilder();
		if (space.getLicence().isPackageLicence()) {
			// The slash is added only for a non-empty context, so an empty context with a package
			// licence yields "/api/..." rather than "//api/...".
			if(!"".equalsIgnoreCase(backlogContextPath)){
				apiPath.append("/");
			}
			apiPath.append(backlogContextPath);
		}
		apiPath.append("/api/");
		apiPath.append(type);
		apiPath.append("/");
		apiPath.append(action);
		apiPath.append("/");
		apiPath.append(projectKey);
		return apiPath.toString();
	}

	/**
	 * Space-level paths have no key segment: a non-package space gives just "/api/delete".
	 */
	protected final String getSpaceApiPath(Space space, SPACE_ACTION action) {
		// equivalent to a String.format
		StringBuilder apiPath = new StringBuilder();
		if (space.getLicence().isPackageLicence()) {
			if(!"".equalsIgnoreCase(backlogContextPath)){
				apiPath.append("/");
			}
			apiPath.append(backlogContextPath);
		}
		apiPath.append("/api/");
		apiPath.append(action);
		return apiPath.toString();

	}

	/**
	 * Repository paths add the repository name with a ".git" suffix after the project key, so
	 * callers pass the bare name without the suffix.
	 */
	protected final String getGitApiPath(Space space, String projectKey,
			String repoName, GIT_ACTION action) {
		// equivalent to a String.format
		StringBuilder apiPath = new StringBuilder();
		if (space.getLicence().isPackageLicence()) {
			if(!"".equalsIgnoreCase(backlogContextPath)){
				apiPath.append("/");
			}
			apiPath.append(backlogContextPath);
		}
		apiPath.append("/api/git/");
		apiPath.append(action);
		apiPath.append("/");
		apiPath.append(projectKey);
		apiPath.append("/");
		apiPath.append(repoName);
		apiPath.append(".git");
		return apiPath.toString();
	}

	protected final HttpClient createWebdavApiClient(Space space,User user)
			throws URISyntaxException {
		WebdavHost webdavHost = getSpaceWebdavHost(space);
		return createApiClient(space, user, webdavHost);

	}

	protected final HttpClient createGitApiClient(Space space,User user)
			throws URISyntaxException {
		// The Git host comes directly from the locator service, while the WebDAV host goes through
		// the getSpaceWebdavHost helper; both then share createApiClient.
		GitHost gitHost = spaceResourceLocatorService.getGitHost(space);
		return createApiClient(space, user, gitHost);
	}

	/**
	 * Credentials are registered for any realm (null) but only for the API host's name. Preemptive
	 * authentication sends the Basic header on the first request instead of waiting for a 401
	 * challenge.
	 */
	private HttpClient createApiClient(Space space, User user,
			ApiHost apiHost) throws URISyntaxException {
		HttpClient client = new HttpClient();
		// Credentials
		client.getState().setCredentials(
				null,
				apiHost.getHost(),
				new UsernamePasswordCredentials(user.getUserId(), "BACKEND_API_PASSWORD_PLACEHOLDER"));
		// host conf
		HostConfiguration hostConfiguration = new HostConfiguration();
		// The TCP connection goes to the API host and port over plain HTTP. The space's own host
		// name is passed as the virtual host, so it is sent in the Host header and the backend can
		// tell which space is meant.
		hostConfiguration.setHost(apiHost.getHost(),
				getSpaceHostName(space), apiHost.getPort(),
				Protocol.getProtocol("http"));
		client.setHostConfiguration(hostConfiguration);
		HttpState clientState = client.getState();
		// Turned on after the credentials are set. The same HttpState object is modified, so order
		// does not matter between these two steps, but both must happen before executeMethod.
		clientState.setAuthenticationPreemptive(true);
		return client;
	}

	protected final WebdavHost getSpaceWebdavHost(Space space) {
		return spaceResourceLocatorService.getWebdavHost(space);
	}

	/**
	 * Parses the URL returned by spaceService; a malformed URL throws URISyntaxException, which
	 * callers turn into their own error key.
	 */
	protected String getSpaceHostName(Space space) throws URISyntaxException {
		URI spaceUri = new URI(spaceService.getSpaceUrl(space));
		return spaceUri.getHost();

	}

	// ======================################=========================
	// Common error handler
	// ======================################=========================

	protected final void loggingThrowBacklogRuntimeException(Exception e,
			String key) {
		// A null message is treated as empty so the contains check below cannot throw.
		String message = e.getMessage() != null ? e.getMessage() : "";
		// A client dropping the connection produces this exact text and is not logged, to keep it
		// out of the error log. The exception is still thrown below.
		if (!message.contains("ClientAbortException:  java.net.SocketException: Connection reset")) {
			LOG.error(e, e);
		}

		// Always throws, so the method never returns normally. Only the key is passed on: the
		// cause and status code appear only in the log.
		throw new BacklogRuntimeException(key);
	}

	/**
	 * Used once for the WebDAV host and once for the Git host; each call posts to the same space
	 * path with its own client.
	 */
	protected void doDeleteSpaceStore(HttpClient client, Space space)
			throws HttpException, IOException {
		PostMethod method = new PostMethod(getSpaceApiPath(space,
				SPACE_ACTION.delete));
		try {
			int statusCode = client.executeMethod(method);
			if (statusCode != HttpStatus.SC_OK) {
				loggingThrowBacklogRuntimeException(new Exception(statusCode + ""), "err.backend.connect");
			}
		} finally {
			releaseApiConnection(client, method);
		}
	}

	private void releaseApiConnection(HttpClient client, PostMethod method) {
		method.releaseConnection();
		// A timeout of 0 closes every connection now idle, including the one just released.
		// Because each request uses a new HttpClient, this closes its socket right away.
		client.getHttpConnectionManager().closeIdleConnections(0);
	}
}
