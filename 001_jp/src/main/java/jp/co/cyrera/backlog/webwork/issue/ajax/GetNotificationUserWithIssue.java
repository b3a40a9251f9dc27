/*
 * Answers an AJAX request with the users, groups and issue participants a user can choose as
 * notification targets in a project. execute answers 403 when projectId is missing or when the
 * login user may not create issues there. Otherwise it loads the project's users and looks up
 * parties in the current space from the ids of the users other than the login user. When an
 * issueId is sent, it also collects that issue's participants. The result is one JSON object with
 * "user", "party" and "participant" arrays, and the action returns NONE so no view is rendered.
 */
package jp.co.cyrera.backlog.webwork.issue.ajax;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.IssueParticipantService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.PartyService;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.PartyConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class GetNotificationUserWithIssue extends BaseAction {

    private static final long serialVersionUID = 1L;
    protected IssueService issueService;
    private PartyService partyService;
    private IssueParticipantService issueParticipantService;
    private PartyConverter partyConverter;
    
    private Integer projectId;
    private Integer issueId;
    
    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }
    
    public void setPartyService(PartyService partyService) {
        this.partyService = partyService;
    }
    
    public void setIssueParticipantService(IssueParticipantService issueParticipantService) {
        this.issueParticipantService = issueParticipantService;
    }
    
    /**
     * Creates the converter on the first call and reuses it after that; convertParties builds its
     * JSON directly and does not use it.
     */
    public PartyConverter getPartyConverter() {
        if (partyConverter == null) {
            partyConverter = new PartyConverter();
        }
        return partyConverter;
    }
    
    @RequestParam
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }
    
    @RequestParam
    public void setIssueId(Integer issueId) {
        this.issueId = issueId;
    }
    
    public String execute() throws Exception {

        // A missing project is answered with 403 here, not 400.
        if (projectId == null) {
            log.warn("projectId  が指定されていない");
            AjaxHelper.responseForbidden();
            return NONE;
        }

        User loginUser = getLoginUser();

        // 課題追加権限が無い場合は何もできない
        if (!authorizationService.canCreateIssue(loginUser, projectId)) {
            log.info("権限のないユーザが課題を追加しようとしました [user.id=" + loginUser.getId() + ", project.id=" + projectId + "]");
            AjaxHelper.responseForbidden();
            return NONE;
        }

        // ログインユーザは相手にしない
        List<ProjectUserDto> users = projectService.findProjectUser(projectId);
        // Keeps only the ids of users other than the login user, so the login user never appears
        // in a party's userIds. For example, project users 1, 2 and 3 with login user 2 give [1,
        // 3]. The full list, login user included, still goes out as "user".
        List<Integer> projectUserIdsExceptOwn = users.stream().filter(user -> !user.getId().equals(loginUser.getId())).map(user -> user.getId()).collect(Collectors.toList());

        // グループを取得して返す
        Map<Party, List<Integer>> parties = partyService.filterByUserIds(getCurrentSpaceId(), projectUserIdsExceptOwn);

        // Stays null when no issueId is sent, and the JSON below turns that into an empty array.
        List<User> participants = null;
        // 課題参加者を取得して返す
        if (issueId != null) {
            Issue issue = issueService.getIssueWithoutCommentAndComposite(issueId);
            // Participants are collected from the full project user list, so the login user can
            // appear among them.
            participants = issueParticipantService.collectParticipants(users, issue);
        }
        
        Json json = JsonBuilder.json(
                JsonBuilder.property("user", IssueToJsonConverter2.convertUsers(users)),
                JsonBuilder.property("party", convertParties(parties)),
                JsonBuilder.property("participant", participants == null ? JsonBuilder.array(0) : IssueToJsonConverter2.convertUsers(participants))
        );
        AjaxHelper.responseJson(json);
        return NONE;

    }
    
    /**
     * Maps each party to an object with id, name, userIds and keyword, in the key set's iteration
     * order. A null map gives an empty array, and a party whose id list is null gets an empty
     * userIds array.
     */
    private JsonArray<Json> convertParties(Map<Party, List<Integer>> map) {
        if (map == null) {
            return JsonBuilder.array(new Json[0]);
        }
        List<Json> jsonList = map.keySet().stream()
                .map(
                        party -> JsonBuilder.json(
                                JsonBuilder.property("id", party.getId()),
                                JsonBuilder.property("name", party.getName()),
                                JsonBuilder.property("userIds", map.get(party) == null ? JsonBuilder.array(new Object[0]) : JsonBuilder.array(map.get(party))),
                                JsonBuilder.property("keyword", party.getKeyword())
                        )
                ).collect(Collectors.toList());
        return JsonBuilder.array(jsonList);
    }
}
