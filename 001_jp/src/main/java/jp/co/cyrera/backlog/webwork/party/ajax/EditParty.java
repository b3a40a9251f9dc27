/*
 * Handles AJAX requests that create a group (party), rename a group and pass it extra member ids,
 * or remove one member, and answers each with that group's JSON. Request values arrive through the
 * annotated setters before add, update or remove runs. Each action checks permission through
 * authorizationService and returns "error.notfound" on denial or a missing partyId. Otherwise it
 * writes the reply itself through AjaxHelper and returns "none". getPartyJson re-reads the group
 * and its members after the change, so the reply shows stored state.
 */
package jp.co.cyrera.backlog.webwork.party.ajax;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.entity.DisplayOrder;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.PartyUser;
import jp.co.cyrera.backlog.service.PartyService;
import jp.co.cyrera.backlog.util.json.PartyConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class EditParty extends BaseAction {
    private static final long serialVersionUID = 1822526514592675716L;

    private PartyService partyService;

    private Integer userId;
    private Integer userIds[];
    private Integer partyId;
    private String name;

    private PartyConverter partyConverter;

    /**
     * Builds the converter on first use and reuses it for later calls on this action.
     */
    public PartyConverter getPartyConverter() {
        if (partyConverter == null) {
            partyConverter = new PartyConverter();
        }
        return partyConverter;
    }

    public void setPartyService(PartyService partyService) {
        this.partyService = partyService;
    }

    @RequestParam
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    @RequestParam
    public void setUserIds(Integer[] userIds) {
        this.userIds = userIds;
    }

    @RequestParam
    public void setPartyId(Integer partyId) {
        this.partyId = partyId;
    }

    @RequestParam
    public void setName(String name) {
        this.name = name;
    }

    public String add() throws Exception {
        // Creating a group is gated on the same permission as creating a user.
        if (!authorizationService.canCreateUser(getLoginUser())) {
            log.info("権限のないユーザがグループを追加しようとしました" + " [spaceId=" + getCurrentSpaceId() + ", user.id="
                    + getLoginUserId() + "]");
            return "error.notfound";
        }

        // Length is counted untrimmed here, so a name of 21 characters gets a 400 "Wrong name"
        // while three spaces pass.
        if (name.length() == 0 || name.length() > 20) {
            AjaxHelper.responseBadRequest("Wrong name");
            return "none";
        }

        Party party = new Party();
        party.setName(name);
        party.setSpaceId(getCurrentSpaceId());
        party.setDisplayOrder(DisplayOrder.DEFAULT_DISPLAY_ORDER);
        // The reply below looks the group up by party.getId(), so that id must be set by this
        // call.
        partyService.createParty(party, userIds);

        AjaxHelper.responseJson(getPartyJson(party.getId()).build());
        return "none";
    }

    public String update() throws Exception {
        if (partyId == null) {
            return "error.notfound";
        }

        if (!authorizationService.canEditParty(getLoginUser(), partyId)) {
            log.info("権限のないユーザがグループを更新しようとしました" + " [party.id=" + partyId + ", user.id=" + getLoginUserId()
                    + "]");
            return "error.notfound";
        }

        // Unlike add, length is measured after trimming: "  ab  " counts as 2 and passes, yet the
        // untrimmed text is stored.
        if (name.trim().length() == 0 || name.trim().length() > 20) {
            AjaxHelper.responseBadRequest("Wrong name");
            return "none";
        }

        Party party = partyService.getParty(partyId);
        party.setName(name);
        partyService.updatePartyWithAdditionalUserIds(party, userIds);
        AjaxHelper.responseJson(getPartyJson(partyId).build());
        return "none";
    }

    public String remove() throws Exception {
        if (partyId == null) {
            return "error.notfound";
        }

        if (!authorizationService.canEditParty(getLoginUser(), partyId)) {
            log.info("権限のないユーザがグループメンバーを削除しようとしました" + " [party.id=" + partyId + ", userId=" + userId
                    + ", user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        // userId comes from the request and is not null-checked here, unlike partyId.
        partyService.removeUser(partyId, userId);
        AjaxHelper.responseJson(getPartyJson(partyId).build());
        return "none";
    }

    /**
     * Collects member user ids in the order the service returns them, sizing the list to the
     * member count, and hands them with the group to the converter.
     */
    private Json getPartyJson(Integer partyId) {
        Party party = partyService.getParty(partyId);
        List<PartyUser> users = partyService.getUsersByPartyId(party.getId());
        List<Integer> userIds = new ArrayList<Integer>(users.size());
        for (PartyUser partyUser : users) {
            userIds.add(partyUser.getUserId());
        }
        return getPartyConverter().convert(party, userIds);
    }
}
