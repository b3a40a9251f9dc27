/*
 * Stores parties and reads them either by id or as the ordered list that belongs to one space.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.Party;

public interface PartyDao {
	static final Class<?> BEAN = Party.class;

	static final String getParty_ARGS = "id";
	static final String getParty_QUERY = "party.id = /*id*/1";
	static final String getPartyBySpaceId_ARGS = "space_id";
	/**
	 * Sorting on DISPLAY_ORDER and then ID keeps the order fixed even when two parties share a
	 * display order.
	 */
	static final String getPartyBySpaceId_QUERY = "party.space_id = /*space_id*/1 ORDER BY party.DISPLAY_ORDER, party.ID";

	void insert(Party party);

	void delete(Party party);

	void update(Party party);

	// {{{ id
	Party getParty(Integer id);
	// }}}

	// {{{ space_id
	List<Party> getPartyBySpaceId(Integer spaceId);
	// }}}
}
