/*
 * Returns per-status counts as StatusCountDto rows for one project, optionally narrowed to a fixed
 * version. Each ARGS constant names the bind parameters in signature order, using column-style
 * names.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.StatusCountDto;

public abstract interface StatusCountDtoDao
{
	public static final Class<?> BEAN = StatusCountDto.class;

	public static final String findByProjectId_ARGS = "project_id";
	public static final String findByProjectIdFixedVersionId_ARGS = "project_id,version_id";

	public abstract List<StatusCountDto> findByProjectId(Integer projectId);

	public abstract List<StatusCountDto> findByProjectIdFixedVersionId(Integer projectId, Integer versionId);
}
