/*
 * Keeps pull request attachments as files on local disk, in a directory looked up per space,
 * project and repository. store writes the content, then records the stored name as the
 * attachment's path through the attachment service, and getContent later reads that path back.
 * delete recomputes the same name instead of reading the path. Whole repositories or projects are
 * removed by deleting their directories, and both collaborators must be set through their setters
 * before any operation runs.
 */
package jp.co.cyrera.backlog.service.attachment.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.service.PullRequestAttachmentService;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.attachment.PullRequestAttachmentStorage;

import org.apache.commons.io.FileUtils;

public class PullRequestAttachmentLocalFileStorage implements PullRequestAttachmentStorage {

	private SpaceResourceLocatorService spaceResourceLocatorService;
	private PullRequestAttachmentService pullRequestAttachmentService;

	public void setSpaceResourceLocatorService(SpaceResourceLocatorService spaceResourceLocatorService) {
		this.spaceResourceLocatorService = spaceResourceLocatorService;
	}

	public void setPullRequestAttachmentService(PullRequestAttachmentService pullRequestAttachmentService) {
		this.pullRequestAttachmentService = pullRequestAttachmentService;
	}

	@Override
	public InputStream getContent(PullRequestAttachment attachment, Integer spaceId, Integer projectId, Integer repositoryId) throws Exception {

		File dir = spaceResourceLocatorService.getPullRequestAttachmentDirectory(spaceId, projectId, repositoryId);

		String path = attachment.getPath();
		// No path means the attachment was never stored here, so callers get null rather than an
		// exception.
		if (path == null) {
			return null;
		}

		// The caller owns the returned stream and must close it.
		return new FileInputStream(Paths.get(dir.getCanonicalPath(), path).toFile());
	}

	@Override
	public void store(PullRequestAttachment attachment, Integer spaceId, Integer projectId, Integer repositoryId) throws Exception {

		File dir = spaceResourceLocatorService.getPullRequestAttachmentDirectory(spaceId, projectId, repositoryId);
		// createDirectories also creates any missing parent directories.
		if(!dir.exists()) {
			Files.createDirectories(dir.toPath());
		}

		String path = createStoredName(attachment);
		Path dest = Paths.get(dir.getCanonicalPath(), path);
		// In-memory bytes take precedence; the temporary file is used only when no bytes are held.
		byte[] content = attachment.getTmpContent();

		if (content != null) {
			try (OutputStream out = Files.newOutputStream(dest)) {
				out.write(content);
			}
		} else {
			File tmpFile = attachment.getTmpFile();
			// Without a copy option, Files.copy throws if the destination already exists.
			Files.copy(tmpFile.toPath(), dest);
		}

		// The path is set and saved only after the content is written, so a failed write leaves
		// the attachment's path unchanged.
		attachment.setPath(path);
		pullRequestAttachmentService.update(attachment);
	}

	@Override
	public void delete(PullRequestAttachment attachment, Integer spaceId, Integer projectId, Integer repositoryId) throws Exception {
		File dir = spaceResourceLocatorService.getPullRequestAttachmentDirectory(spaceId, projectId, repositoryId);
		// A missing file is ignored, so deleting twice does not fail.
		Files.deleteIfExists(Paths.get(dir.getCanonicalPath(), createStoredName(attachment)));
	}

	@Override
	public void deleteByRepository(Integer spaceId, Integer projectId, Integer repositoryId) throws Exception {
		File dir = spaceResourceLocatorService.getPullRequestAttachmentDirectory(spaceId, projectId, repositoryId);
		// Removes the directory and everything under it.
		FileUtils.deleteDirectory(dir);
	}

	@Override
	public void deleteByProjectId(Integer spaceId, Integer projectId) throws Exception {
		// Uses the two-argument directory lookup, which covers the project rather than a single
		// repository.
		File dir = spaceResourceLocatorService.getPullRequestAttachmentDirectory(spaceId, projectId);
		FileUtils.deleteDirectory(dir);
	}

}
