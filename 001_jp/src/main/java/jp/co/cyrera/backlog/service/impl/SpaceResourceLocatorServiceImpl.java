/*
 * Works out where a space's resources live and which servers serve it. Local directories for the
 * index, images, icons, temp files and pull request attachments are joined from configured roots
 * and the space id. Matching storage key strings are built from a space hash under the fixed
 * "image" segment. The WebDAV host, Git host and Git RPC endpoints come from injected settings,
 * and the space argument of those getters is not read. One GitRPCClient is created from
 * gitRpcHost, either when that host is set or lazily on the first RPC request, and it is stopped
 * by shutdown.
 */
package jp.co.cyrera.backlog.service.impl;

import backlog.git.rpc.GitRPC;
import backlog.git.rpc.GitRPCClient;
import backlog.git.rpc.GitStreamRPC;

import java.io.File;

import jp.co.cyrera.backlog.cache.CacheGitManager;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.git.GitHost;
import jp.co.cyrera.backlog.service.git.GitRPCWrapper;
import jp.co.cyrera.backlog.service.webdav.WebdavHost;

public class SpaceResourceLocatorServiceImpl extends BaseService implements SpaceResourceLocatorService {

	/**
	 * Joins both the File paths and the storage key strings, so keys use the separator of the
	 * platform the JVM runs on.
	 */
	private static final char SEP = File.separatorChar;

	/**
	 * Fixed segment placed after the space hash in storage keys, unlike the configurable imageHome
	 * used for local directories.
	 */
	private static final String IMAGE_HOME = "image";

	private String luceneIndexHome;

	private String imageHome;

	private String iconDir;

	private String projectIconDir;

	private String projectHeaderImageDir;

	private String pullRequestAttachmentDir;

	private WebdavHost webdavHost;

	private GitHost gitHost;

	/**
	 * Host and port for the single RPC client. shutdown clears it.
	 */
	private GitHost gitRpcHost;

	/**
	 * One client is shared by every getGitRPC and getGitStreamRPC call.
	 */
	private GitRPCClient gitRpcClient;

	private CacheGitManager cacheGitManager;

	public void setLuceneIndexHome(String luceneIndexHome) {
		this.luceneIndexHome = luceneIndexHome;
	}

	public void setImageHome(String imageHome) {
		this.imageHome = imageHome;
	}

	public void setIconDir(String iconDir) {
		this.iconDir = iconDir;
	}

	public void setProjectIconDir(String projectIconDir) {
		this.projectIconDir = projectIconDir;
	}

	public void setProjectHeaderImageDir(String projectHeaderImageDir) {
		this.projectHeaderImageDir = projectHeaderImageDir;
	}

	public void setPullRequestAttachmentDir(String pullRequestAttachmentDir) {
		this.pullRequestAttachmentDir = pullRequestAttachmentDir;
	}

	public void setWebdavHost(WebdavHost webdavHost) {
		this.webdavHost = webdavHost;
	}

	public void setGitHost(GitHost gitHost) {
		this.gitHost = gitHost;
	}

	/**
	 * Builds the client at once, so the host must be set and non-null here. A later call with
	 * another host keeps the existing client, because setupGitRPCClient returns early when one
	 * exists.
	 */
	public void setGitRpcHost(GitHost gitRpcHost) {
		this.gitRpcHost = gitRpcHost;
		setupGitRPCClient();
	}

	/**
	 * Synchronized so that concurrent lazy callers create at most one client.
	 */
	synchronized void setupGitRPCClient() {
		if (gitRpcClient != null) {
			return;
		}
		gitRpcClient = new GitRPCClient(gitRpcHost.getHost(), gitRpcHost.getPort());
	}

	public void setCacheGitManager(CacheGitManager cacheGitManager) {
		this.cacheGitManager = cacheGitManager;
	}

	/**
	 * With luceneIndexHome "/data/index" and spaceId 42 on a Unix-like system, the result is
	 * "/data/index/42". Nothing is created on disk.
	 */
	@Override
	public File getIndexDirectory(Integer spaceId) {
		assertSpaceId(spaceId);
		StringBuilder sb = new StringBuilder();
		sb.append(luceneIndexHome);
		sb.append(SEP);
		sb.append(spaceId);
		return new File(sb.toString());
	}

	/**
	 * Same root as the project and user icon directories below, which add a subdirectory under it.
	 */
	@Override
	public File getSpaceIconDirectory(Integer spaceId) {
		assertSpaceId(spaceId);
		StringBuilder sb = new StringBuilder();
		sb.append(imageHome);
		sb.append(SEP);
		sb.append(spaceId);
		return new File(sb.toString());
	}

	/**
	 * Space hash "abc" gives "abc/image" with a '/' separator. The project and user variants
	 * append their directory name after it.
	 */
	@Override
	public String getSpaceIconS3Key(String spaceHash) {
		assertSpaceHash(spaceHash);
		StringBuilder sb = new StringBuilder();
		sb.append(spaceHash);
		sb.append(SEP);
		sb.append(IMAGE_HOME);
		return sb.toString();
	}

	@Override
	public File getProjectIconDirectory(Integer spaceId) {
		assertSpaceId(spaceId);
		StringBuilder sb = new StringBuilder();
		sb.append(imageHome);
		sb.append(SEP);
		sb.append(spaceId);
		sb.append(SEP);
		sb.append(projectIconDir);
		return new File(sb.toString());
	}

	@Override
	public String getProjectIconS3Key(String spaceHash) {
		assertSpaceHash(spaceHash);
		StringBuilder sb = new StringBuilder();
		sb.append(spaceHash);
		sb.append(SEP);
		sb.append(IMAGE_HOME);
		sb.append(SEP);
		sb.append(projectIconDir);
		return sb.toString();
	}


	@Override
	public File getProjectHeaderImageDirectory(Integer spaceId) {
		assertSpaceId(spaceId);
		StringBuilder sb = new StringBuilder();
		sb.append(imageHome);
		sb.append(SEP);
		sb.append(spaceId);
		sb.append(SEP);
		sb.append(projectHeaderImageDir);
		return new File(sb.toString());
	}

	@Override
	public String getProjectHeaderImageS3Key(String spaceHash) {
		assertSpaceHash(spaceHash);
		StringBuilder sb = new StringBuilder();
		sb.append(spaceHash);
		sb.append(SEP);
		sb.append(IMAGE_HOME);
		sb.append(SEP);
		sb.append(projectHeaderImageDir);
		return sb.toString();
	}

	@Override
	public File getUserIconDirectory(Integer spaceId) {
		assertSpaceId(spaceId);
		StringBuilder sb = new StringBuilder();
		sb.append(imageHome);
		sb.append(SEP);
		sb.append(spaceId);
		sb.append(SEP);
		sb.append(iconDir);
		return new File(sb.toString());
	}

	@Override
	public String getUserIconS3Key(String spaceHash) {
		assertSpaceHash(spaceHash);
		StringBuilder sb = new StringBuilder();
		sb.append(spaceHash);
		sb.append(SEP);
		sb.append(IMAGE_HOME);
		sb.append(SEP);
		sb.append(iconDir);
		return sb.toString();
	}

	/**
	 * Unlike the other path getters, this one creates the directory and its parents under
	 * java.io.tmpdir when it is not yet a directory.
	 */
	@Override
	public File getTempDirectory(String spaceHash) {
		assertSpaceHash(spaceHash);
		StringBuilder sb = new StringBuilder();
		sb.append(System.getProperty("java.io.tmpdir"));
		sb.append(SEP);
		sb.append(spaceHash);
		File dir = new File(sb.toString());
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Only spaceId is checked. The project and repository ids are appended as given, one level
	 * each under the space.
	 */
	@Override
	public File getPullRequestAttachmentDirectory(Integer spaceId, Integer projectId, Integer repositoryId) {
		assertSpaceId(spaceId);
		StringBuilder sb = new StringBuilder();
		sb.append(pullRequestAttachmentDir);
		sb.append(SEP);
		sb.append(spaceId);
		sb.append(SEP);
		sb.append(projectId);
		sb.append(SEP);
		sb.append(repositoryId);
		return new File(sb.toString());
	}

	/**
	 * Parent of the three-argument directory for the same space and project.
	 */
	@Override
	public File getPullRequestAttachmentDirectory(Integer spaceId, Integer projectId) {
		assertSpaceId(spaceId);
		StringBuilder sb = new StringBuilder();
		sb.append(pullRequestAttachmentDir);
		sb.append(SEP);
		sb.append(spaceId);
		sb.append(SEP);
		sb.append(projectId);
		return new File(sb.toString());
	}

	/**
	 * Every space gets the same configured host.
	 */
	@Override
	public WebdavHost getWebdavHost(Space space) {
		return webdavHost;
	}

	@Override
	public GitHost getGitHost(Space space) {
		return gitHost;
	}

	/**
	 * Each call wraps the shared client's RPC in a new GitRPCWrapper with cacheGitManager.
	 */
	@Override
	public GitRPC getGitRPC(Space space) {
		if (gitRpcClient == null) {
			setupGitRPCClient();
		}
		final GitRPC rpc = gitRpcClient.getRPC();
		return new GitRPCWrapper(rpc, cacheGitManager);
	}

	@Override
	public GitStreamRPC getGitStreamRPC(Space space) {
		if (gitRpcClient == null) {
			setupGitRPCClient();
		}
		// The stream RPC is returned without the cache wrapper.
		return gitRpcClient.getStreamRPC();
	}

	/**
	 * Stops the client only if one was created, then clears the host.
	 */
	@Override
	public void shutdown() {
		if (gitRpcClient != null) {
			gitRpcClient.stop();
		}
		gitRpcHost = null;
	}

	/**
	 * Null checks used by every path and key builder before any string is joined.
	 */
	private final void assertSpaceId(Integer spaceId) {
		if (spaceId == null) throw new IllegalArgumentException("spaceId is null.");
	}

	private final void assertSpaceHash(String spaceHash) {
		if (spaceHash == null) throw new IllegalArgumentException("spaceHash is null.");
	}

}
