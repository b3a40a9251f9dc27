/*
 * Maintains membership rows between parties and users in party_user. Besides entity insert, update
 * and delete, it finds rows by party, by user, by both, or by a FindPartyUserCondition. It also
 * counts users that match the same condition, and it deletes rows by user or by party and user.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.FindPartyUserCondition;
import jp.co.cyrera.backlog.entity.PartyUser;

public interface PartyUserDao {
	static final Class<?> BEAN = PartyUser.class;

	static final String find_ARGS = "partyId,userId";
	/**
	 * find returns a list even though it filters on both keys, so an empty list means the user has
	 * no row for that party.
	 */
	static final String find_SQL = "SELECT * FROM party_user WHERE party_id=/*partyId*/1 AND user_id=/*userId*/1";
	static final String findByPartyId_ARGS = "party_id";
	static final String findByUserId_ARGS = "user_id";
	static final String findByCondition_ARGS = "condition";
	/**
	 * Binds the same condition object as findByCondition, so the count covers the same filter as
	 * that listing.
	 */
	static final String countUsersByCondition_ARGS = "condition";
	static final String deleteByUserId_ARGS = "userId";
	/**
	 * Removes the user from every party at once, while deleteByPartyIdAndUserId below removes only
	 * one membership.
	 */
	static final String deleteByUserId_SQL = "delete from party_user where user_id=/*userId*/1";
	static final String deleteByPartyIdAndUserId_ARGS = "partyId,userId";
	static final String deleteByPartyIdAndUserId_SQL = "DELETE FROM party_user WHERE party_id=/*partyId*/1 AND user_id=/*userId*/1";

	void insert(PartyUser partyUser);

	void delete(PartyUser partyUser);

	void update(PartyUser partyUser);

	List<PartyUser> find(Integer partyId, Integer userId);

	// {{{ party_id
	List<PartyUser> findByPartyId(Integer partyId);
	// }}}

	// {{{ user_id
	List<PartyUser> findByUserId(Integer userId);
	// }}}

	// {{{ condition
	List<PartyUser> findByCondition(final FindPartyUserCondition condition);
	// }}}

	// {{{ condition(count)
	int countUsersByCondition(final FindPartyUserCondition condition);
	// }}}

	void deleteByUserId(final Integer userId);

	void deleteByPartyIdAndUserId(final Integer partyId, final Integer userId);
}
