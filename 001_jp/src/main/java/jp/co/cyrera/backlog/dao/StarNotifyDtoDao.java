/*
 * Maps one parameterless notification query onto StarNotifyDto rows.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.StarNotifyDto;

public abstract interface StarNotifyDtoDao
{
	public static final Class<?> BEAN = StarNotifyDto.class;

	public abstract List<StarNotifyDto> findNotifyStars();
}
