/*
 * Declares stamp operations: lookup by id or by project, adding a stamp to a project from a file,
 * deletion, and URL resolution.
 */
package jp.co.cyrera.backlog.service;

import java.io.File;
import java.util.List;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Stamp;

public interface StampService {

	public Stamp getStampById(Integer id);

	public List<Stamp> getStampByProjectId(Integer projectId);

	public Stamp addStamp(Project project, File file);

	public void deleteStamp(Stamp stamp);

	public String resolveStampUrl(Stamp stamp);
}
