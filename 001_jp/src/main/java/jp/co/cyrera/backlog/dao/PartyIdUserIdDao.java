/*
 * Maps a list of party ids to party-id and user-id pairs in PartyIdUserIdDto, with a single query
 * over the whole list.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.PartyIdUserIdDto;

public interface PartyIdUserIdDao {

	static final Class<?> BEAN = PartyIdUserIdDto.class;
	static final String findByPartyIds_ARGS = "partyIds";

	List<PartyIdUserIdDto> findByPartyIds(List<Integer> partyIds);

}
