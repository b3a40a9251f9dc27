/*
 * Maps a space to the places where its resources live: local directories by space id for the
 * search index, icons, header images and pull request attachments; S3 key strings by space hash; a
 * temp directory by hash; and the WebDAV, Git and Git RPC endpoints of a Space. shutdown is the
 * one member that is not a lookup.
 */
package jp.co.cyrera.backlog.service;

import java.io.File;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.git.GitHost;
import jp.co.cyrera.backlog.service.webdav.WebdavHost;

import backlog.git.rpc.GitRPC;
import backlog.git.rpc.GitStreamRPC;

public interface SpaceResourceLocatorService {

	public File getIndexDirectory(Integer spaceId);

	public File getSpaceIconDirectory(Integer spaceId);

	public String getSpaceIconS3Key(String spaceHash);

	public File getProjectIconDirectory(Integer spaceId);

	public String getProjectIconS3Key(String spaceHash);

	public File getProjectHeaderImageDirectory(Integer spaceId);

	public String getProjectHeaderImageS3Key(String spaceHash);

	public File getUserIconDirectory(Integer spaceId);

	public String getUserIconS3Key(String spaceHash);

	public File getTempDirectory(String spaceHash);

	public File getPullRequestAttachmentDirectory(Integer spaceId, Integer projectId, Integer repositoryId);

	public File getPullRequestAttachmentDirectory(Integer spaceId, Integer projectId);

	public WebdavHost getWebdavHost(Space space);

	public GitHost getGitHost(Space space);

	public GitRPC getGitRPC(Space space);

	public GitStreamRPC getGitStreamRPC(Space space);

	public void shutdown();
}
