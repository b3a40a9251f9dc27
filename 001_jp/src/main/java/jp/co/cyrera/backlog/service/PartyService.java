/*
 * Declares operations on Party entities and their members: listing by space id, creating with
 * initial user ids, updating with or without added user ids, deleting, reordering, and membership
 * queries and edits by party id or user id.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.PartyUser;
import jp.co.cyrera.backlog.entity.ProjectParty;

public interface PartyService {

    public List<Party> getParties(Integer spaceId);

    /**
     * Returns an Integer array, while the other multi-value methods return Lists or Maps.
     */
    public Integer[] getPartyIds(Integer userId);

    public Party getParty(Integer partyId);

    public void createParty(Party party, Integer[] userIds);

    public void updateParty(Party party);

    public void updatePartyWithAdditionalUserIds(Party party, Integer[] additionalUserIds);

    public void deleteParty(Party party);

    public void moveUp(Integer partyId);

    public void moveDown(Integer partyId);

    public List<PartyUser> getUsersByPartyId(Integer partyId);

    public void updateUserParties(Integer[] partyIds, Integer userId);

    public void removeUser(Integer partyId, Integer userId);

    public List<PartyUser> getPartiesByUserId(Integer userId);

    /**
     * Keys are Party objects, so lookups in the returned Map go by Party's equals and hashCode;
     * the values are Integer lists.
     */
    public Map<Party, List<Integer>> getUserIdsBySpaceId(Integer spaceId);

    public Map<Party, List<Integer>> filterByUserIds(Integer spaceId, List<Integer> userIds);

    public List<ProjectParty> findProjectPartyByProjectIds(List<Integer> projectIds);

}
