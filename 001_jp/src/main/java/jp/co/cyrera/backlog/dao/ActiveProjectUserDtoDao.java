/*
 * One finder that returns ActiveProjectUserDto rows for a project. Its _ARGS string names the two
 * parameters, projectId and then count, in signature order.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.ActiveProjectUserDto;

public interface ActiveProjectUserDtoDao {

    final Class<?> BEAN = ActiveProjectUserDto.class;
    final String findByProjectIdOrderByLatestUpdated_ARGS = "projectId, count";

    public List<ActiveProjectUserDto> findByProjectIdOrderByLatestUpdated(Integer projectId, Integer count);
}
