/*
 * Declares Subversion reads keyed by project id: the entries at a path, the latest num revisions,
 * and one revision by number.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.dto.subversion.LatestRevisionDto;
import jp.co.cyrera.backlog.dto.subversion.RepositoryEntry;
import jp.co.cyrera.backlog.dto.subversion.Revision;

public interface SubversionRpcService {

	public List<RepositoryEntry> getEnties(Integer projectId, String path);

	public List<LatestRevisionDto> getLatestRevisions(Integer projectId, int num);

	public Revision getRevision(Integer projectId, long revisionNumber);
}
