/*
 * Serves the group (party) administration screens. execute and displayAddInput guard the entry
 * pages, listUserAsync answers an Ajax call with JSON for the members matching a condition, and
 * displayUpdateInput and delete load a group by the id posted in the request. Each action first
 * asks authorizationService for permission. A refusal gives "error.notfound", or an Ajax not-found
 * response with NONE, so a denied request looks the same as a missing one. The party field is
 * bound from the request, but only its id is read, and it is then replaced by the stored entity
 * for the view.
 */
package jp.co.cyrera.backlog.webwork.party;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.util.List;

import jp.co.cyrera.backlog.dto.FindPartyUserCondition;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.PartyUser;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.PartyService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;

public class EditParty extends BaseAction {

	private static final long serialVersionUID = -2732790992397800911L;

	private PartyService partyService;
    public void setPartyService(PartyService partyService) {
        this.partyService = partyService;
    }

    private UserService userService;
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    private Party party;
    public Party getParty() {
        return party;
    }
    
    @RequestParam
    public void setParty(Party party) {
        this.party = party;
    }

    /**
     * It starts as an empty array, so getDest returns a non-null array until setDest is called.
     */
    private Integer[] dest = new Integer[0];
    private FindPartyUserCondition q;

    public Integer[] getDest() {
        return dest;
    }

    @RequestParam
    public void setDest(Integer[] dest) {
        this.dest = dest;
    }

    @RequestParam
    public void setQ(FindPartyUserCondition q) {
        this.q = q;
    }

    /**
     * It is created on first use from the locale current at that moment, then reused for every
     * user row rendered by this action instance.
     */
    private DateFormatUtil dateFormat = null;
    private DateFormatUtil getDateFormat() {
        if (dateFormat == null) {
            LocaleContext locale = LocaleUtil.getCurrentLocaleContext();
            dateFormat = new DateFormatUtil(new DateTool(), locale);
        }
        return dateFormat;
    }

    public FindPartyUserCondition getQ() {
        return q;
    }

    @Override
    public String execute() throws Exception {
        // The group list page is gated by the user-creation permission, not by a group-specific
        // check. A refusal is logged with the space and user ids.
        if (!authorizationService.canCreateUser(getLoginUser())) {
            log.info("権限のないユーザがグループの一覧にアクセスしました [spaceId=" + getCurrentSpaceId() + ","
                    + " user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }
        clearCurrentProject();
        return SUCCESS;
    }

    public String listUserAsync() throws Exception {
        // Only an administrator of the current space may list members. Any refusal answers with an
        // Ajax not-found response and NONE, so no view is rendered.
        if (!authorizationService.isAdmin(getLoginUser(), getCurrentSpace())) {
            AjaxHelper.responseNotFound();
            return NONE;
        }
        Integer currentSpaceId = getCurrentSpaceId();
        if (currentSpaceId == null) {
            AjaxHelper.responseNotFound();
            return NONE;
        }
        // Working on a clone leaves the request-bound condition untouched. Overwriting the space
        // id with the session's value means a space id sent by the client is never used for the
        // query.
        FindPartyUserCondition copy = q.clone();
        copy.setSpaceId(currentSpaceId);
        // Permission is checked against the party id carried in the condition, after the admin
        // check has passed.
        if (!authorizationService.canEditParty(getLoginUser(), copy.getPartyId())) {
            AjaxHelper.responseNotFound();
            return NONE;
        }
        // The count and the user list come from two separate service calls on the same condition.
        // The response is shaped as {"count": n, "data": [...]}.
        int count = userService.countPartyUsersByCondition(copy);
        List<PartyUser> partyUsers = userService.getPartyUsersByCondition(copy);
        Json json = json(property("count", count), property("data", getUsersJson(partyUsers)));
        AjaxHelper.responseJson(json);
        return NONE;
    }

    /**
     * Users keep the service's order, and an empty list gives an empty JSON array.
     */
    private JsonArray getUsersJson(List<PartyUser> partyUsers) {
        JsonArray userArray = array();
        for (PartyUser partyUser : partyUsers) {
            userArray.add(userToJson(partyUser));
        }
        return userArray;
    }

    /**
     * Builds one JSON object per member. An empty lang or timezone is shown as "-". lastLogin uses
     * the "format.datetime.2" message pattern, created is given in ISO 8601, and "localized" holds
     * created and updated in the "format.date.1" pattern.
     */
    private JsonBuilder userToJson(PartyUser partyUser) {
        User user = partyUser.getUser();
        DateFormatUtil dateFormat = getDateFormat();
        return json(
                property("id", user.getId()),
                property("userId", user.getUserId()),
                property("name", user.getName()),
                property("lang", StringUtils.isEmpty(user.getLang()) ? "-" : user.getLangLabel()),
                property("timezone", StringUtils.isEmpty(user.getTimezone()) ? "-" : user.getTimezone()),
                property("lastLogin", dateFormat.format(getText("format.datetime.2"), user.getLastLoginTime())),
                property("created", dateFormat.toIso8601Format(user.getCreated(), true)),
                property("updatedUserId", user.getUpdatedUserId()),
                property("icon", user.getIcon()),
                property("mail", user.getMailAddress()),
                property("localized", json(
                        property("created", dateFormat.format(getText("format.date.1"), user.getCreated())),
                        property("updated", dateFormat.format(getText("format.date.1"), user.getUpdated())))));
    }

    public String displayAddInput() throws Exception {
        if (!authorizationService.canCreateParty(getLoginUser())) {
            log.info("権限のないユーザがグループを追加しようとしました [user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }
        clearCurrentProject();
        return SUCCESS;
    }

    public String displayUpdateInput() throws Exception {
        // Only the id of the request-bound party is read. The rest is replaced below by the stored
        // entity once permission is confirmed.
        Integer partyId = party.getId();
        if (!authorizationService.canEditParty(getLoginUser(), partyId)) {
            log.info("権限のないユーザがグループの編集画面にアクセスしました [party.id=" + partyId + ", user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }
        // Reassigning the field gives the view the stored group rather than the posted values. A
        // missing group gives not-found.
        party = partyService.getParty(partyId);
        if (party == null) {
            return "error.notfound";
        }
        return SUCCESS;
    }

    public String delete() throws Exception {
        Integer partyId = party.getId();
        if (!authorizationService.canEditParty(getLoginUser(), partyId)) {
            log.info("権限のないユーザがグループを削除しようとしました [party.id=" + partyId + ", user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }
        // This local variable shadows the field. The field is set only after the delete succeeds,
        // so the view gets the deleted group's stored data.
        Party party = partyService.getParty(partyId);
        if (party == null) {
            return "error.notfound";
        }
        partyService.deleteParty(party);
        this.party = party;
        clearCurrentProject();
        return SUCCESS;
    }

}
