/*
 * Exposes the groups of the current space to views as a list, a count, a JSON string and single
 * lookups. Each getter queries partyService anew rather than caching. getPartiesJson calls
 * getUsersByPartyId once per group to gather member ids, and the PartyConverter is created lazily
 * and then reused.
 */
package jp.co.cyrera.backlog.webwork.party;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.PartyUser;
import jp.co.cyrera.backlog.service.PartyService;
import jp.co.cyrera.backlog.util.json.PartyConverter;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class PartyAction extends BaseAction {

	private static final long serialVersionUID = -480623780265679201L;

	private PartyService partyService;
    private PartyConverter partyConverter;

    public PartyConverter getPartyConverter() {
        if (partyConverter == null) {
            partyConverter = new PartyConverter();
        }
        return partyConverter;
    }

    public void setPartyService(PartyService partyService) {
        this.partyService = partyService;
    }

    public List<Party> getParties() {
        return partyService.getParties(getCurrentSpaceId());
    }

    /**
     * Fetches the list again instead of reusing getParties. A null or empty result gives 0.
     */
    public int getTotalParties() {
        List<Party> partyList = partyService.getParties(getCurrentSpaceId());
        if (partyList != null && !partyList.isEmpty()) {
            return partyList.size();
        }
        return 0;
    }

    /**
     * Produces a JSON array string with one element per group in service order. Each element is
     * converted together with the ids of that group's members.
     */
    public String getPartiesJson() {
        List<Party> parties = getParties();
        List<JsonBuilder> json = new ArrayList<JsonBuilder>(parties.size());
        for (Party party : parties) {
            List<PartyUser> users = getUsersByPartyId(party.getId());
            List<Integer> userIds = new ArrayList<Integer>(users.size());
            for (PartyUser partyUser : users) {
                userIds.add(partyUser.getUserId());
            }
            json.add(getPartyConverter().convert(party, userIds));
        }
        return array(json).build();
    }

    /**
     * Returns null both when the group does not exist and when it belongs to a different space
     * than the current one, so callers cannot reach another space's group by id.
     */
    public Party getParty(Integer partyId) {
        Party party = partyService.getParty(partyId);
        if (party != null && !getCurrentSpaceId().equals(party.getSpaceId())) {
            party = null;
        }
        return party;
    }

    public List<PartyUser> getUsersByPartyId(Integer partyId) {
        return partyService.getUsersByPartyId(partyId);
    }
}
