/*
 * Declares one query returning a list of VersionCountDto rows for a project id, with the argument
 * bound under the name project_id.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.VersionCountDto;

public interface VersionCountDtoDao {
    public final Class<?> BEAN = VersionCountDto.class;

    public String countStatusByProjectIdOfFixedVersion_ARGS = "project_id";

    public List<VersionCountDto> countStatusByProjectIdOfFixedVersion(
            Integer projectId);
}
