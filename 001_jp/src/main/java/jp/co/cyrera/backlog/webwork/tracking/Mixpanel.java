/*
 * Serves the JSON that client-side tracking needs. init returns the distinct id, user profile and
 * space super properties; the other actions return values that other actions parked in the
 * session. getActivatedLicence and getPlanAfterChange combine current space statistics with
 * licence ids stored by LicenceActionMixin. getTracking maps a request's trackingType to a session
 * key and returns the stored model's JSON. Session values are fetched through
 * getAndRemoveFromSession. Every action writes its response directly through AjaxHelper and
 * returns "none".
 */
package jp.co.cyrera.backlog.webwork.tracking;

import com.google.common.collect.ImmutableMap;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.tracking.SpaceStats;
import jp.co.cyrera.backlog.service.tracking.TrackingService;
import jp.co.cyrera.backlog.support.tracking.MixpanelContext;
import jp.co.cyrera.backlog.util.json.TrackingConverter;
import jp.co.cyrera.backlog.util.json.TrackingLabelProvider;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.CookieHelper;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

/**
 * Mixpanelのユーザープロファイルとスペースプロファイルより双方にセットされる値を生成するクラス
 * またアクションで一時的にセット／削除される値を取得する
 */
public class Mixpanel extends BaseAction implements TrackingConstants {

    /**
     * Injected through the setter. init calls it only when the user owns the space, while both
     * licence actions always call it.
     */
    private TrackingService trackingService;

    public void setTrackingService(TrackingService trackingService) {
        this.trackingService = trackingService;
    }

    /** トラッキングの種類 */
    private String trackingType;

    public String getTrackingType() {
        return trackingType;
    }

    /**
     * Bound from the request parameter. getTracking looks it up in TRACKING_TYPE_ATTRIBUTE_MAP,
     * and an unknown or absent value leads to a Not Found response.
     */
    @RequestParam
    public void setTrackingType(String trackingType) {
        this.trackingType = trackingType;
    }

    // e.g. トラッキングの名前 -> セッション変数名
    public static final Map<String, String> TRACKING_TYPE_ATTRIBUTE_MAP = ImmutableMap.<String, String>builder()
            .put("addedUser", "AddedUserTracking")
            .put("addedMultipleUser", "AddedMultipleUserTracking")
            .put("createdProject", "CreatedProjectTracking")
            .put("addedIssue", "AddedIssueTracking")
            .put("updatedIssue", "UpdatedIssueTracking")
            .put("addedComment", "AddedCommentTracking")
            .put("addedWiki", "AddedWikiTracking")
            .put("updatedWiki", "UpdatedWikiTracking")
            .put("foundIssue", "FoundIssueTracking")
            .put("viewedGantt", "ViewedGanttTracking")
            .put("updatedSpace", "UpdatedSpaceTracking")
            .put("updatedUser", "UpdatedUserTracking")
            .put("updatedUserMail", "UpdatedUserMailTracking")
            .put("enabledGit", "EnabledGitTracking")
            .put("addedGitRepository", "AddedGitRepositoryTracking")
            .put("addedPullRequest", "AddedPullRequestTracking")
            .put("updatedSubversionSetting", "UpdatedSubversionSettingTracking")
            .put("loggedIn", "LoggedInTracking")
            .build();

    /** distinctId、ユーザープロファイル、スペースのスーパープロパティをJSONで返す。 */
    public final String init() throws Exception {

        Space space = getCurrentSpace();
        User user = getLoginUser();
        // Fails fast with a RuntimeException when getDistinctId yields an empty Optional, which
        // its message ties to a missing space or user.
        String distinctId = MixpanelContext.getDistinctId(space, user)
                .orElseThrow(() -> new RuntimeException("space and user should not be null in calling /mixpanel/init"));

        HttpServletRequest request = ServletActionContext.getRequest();
        List<String> loginSpaceKeys = CookieHelper.getLoginSpacesCookie(request);

        // Statistics are loaded only when the logged-in user is the space owner. For anyone else,
        // null is passed on to convertUserProfile.
        SpaceStats spaceStats = space.getOwnerId().equals(user.getId()) ?
                trackingService.getSpaceStats(space.getId()) :
                null;

        TrackingConverter trackingConverter = getTrackingConverter();

        Json json = JsonBuilder.json(
                JsonBuilder.property("distinctId", distinctId),
                JsonBuilder.property("userProfile",
                        trackingConverter.convertUserProfile(space, user, spaceStats)),
                JsonBuilder.property("spaceSuperProperties",
                        trackingConverter.convertSpaceSuperProperties(space, loginSpaceKeys, isNewUI()))
        );
        AjaxHelper.responseJson(json);

        return "none";
    }

    /**
     * Reports the space statistics plus the licence now in force. The activated plan and payment
     * labels are always added; the trial plan label is added only if
     * storeTrialLicenceTypeIdToSession left an id under TrialLicenceTypeId.
     */
    public final String getActivatedLicence() throws Exception {
        Space space = getCurrentSpace();
        Licence licence = space.getLicence();
        Integer spaceId = space.getId();

        SpaceStats spaceStats = trackingService.getSpaceStats(spaceId);

        Optional<Integer> trialLicenceTypeId =
                getAndRemoveFromSession("TrialLicenceTypeId");

        TrackingConverter trackingConverter = getTrackingConverter();

        Json json = trackingConverter.convertSpaceStats(spaceStats);
        json.add(JsonBuilder.property("Activated Plan Type",
                TrackingLabelProvider.getLicenceTypeLabel(licence.getLicenceTypeId())));
        json.add(JsonBuilder.property("Payment Method",
                TrackingLabelProvider.getPaymentLabel(licence.getPayment())));
        // With no trial id in the session, the JSON has no Trial Plan Type key.
        trialLicenceTypeId.ifPresent(i -> json.add(JsonBuilder.property("Trial Plan Type",
                TrackingLabelProvider.getLicenceTypeLabel(i))));
        AjaxHelper.responseJson(json);
        return "none";
    }

    /**
     * Same shape as getActivatedLicence, but the plan labels come from the previous and new ids
     * that storeCurrentLicenceTypeIdToSession stored. Each id is added only if present,
     * independently of the other, while Payment Method always comes from the current licence.
     */
    public final String getPlanAfterChange() throws Exception {
        Space space = getCurrentSpace();
        Licence licence = space.getLicence();
        Integer spaceId = space.getId();

        SpaceStats spaceStats = trackingService.getSpaceStats(spaceId);

        Optional<Integer> previousPlanTypeId =
                getAndRemoveFromSession("PlanChangePreviousPlanId");

        Optional<Integer> newPlanTypeId =
                getAndRemoveFromSession("PlanChangeNewPlanId");

        TrackingConverter trackingConverter = getTrackingConverter();

        Json json = trackingConverter.convertSpaceStats(spaceStats);
        json.add(JsonBuilder.property("Payment Method", TrackingLabelProvider.getPaymentLabel(licence.getPayment())));
        // New Plan Type is added before Previous Plan Type, and either may be missing.
        newPlanTypeId.ifPresent(newPlan -> json.add(JsonBuilder.property("New Plan Type",
                TrackingLabelProvider.getLicenceTypeLabel(newPlan))));
        previousPlanTypeId.ifPresent(previousPlan -> json.add(JsonBuilder.property("Previous Plan Type",
                TrackingLabelProvider.getLicenceTypeLabel(previousPlan))));
        AjaxHelper.responseJson(json);

        return "none";
    }

    /**
     * 各トラッキングタイプに対応する Mixpanel で設定するプロパティ値をJSONで返す。
     * 未知のトラッキングタイプの場合は Not Found、
     * セッションに値が存在しない場合は No Content を返す。
     *
     * @return "none"
     */
    public final String getTracking() throws Exception {

        // The map value is the session key; for example, trackingType foundIssue resolves to
        // FoundIssueTracking, the key storeFoundIssueToSession writes.
        String key = TRACKING_TYPE_ATTRIBUTE_MAP.get(trackingType);
        if (key == null) {
            return responseNotFound();
        }

        // Whatever is stored under the key has to be a TrackingModel, since toJson is called on
        // it. When nothing is stored, the Optional is empty and the request gets No Content.
        Optional<? extends TrackingModel> tracking = getAndRemoveFromSession(key);
        // map and orElseGet take functions that cannot throw checked exceptions, which is why the
        // static wrappers below turn IOException into UncheckedIOException.
        return tracking
                .map(t -> responseJson(t.toJson()))
                .orElseGet(Mixpanel::responseNoContent);
    }

    /**
     * jsonを返す処理の IOException を UncheckedIOException に包んでラムダ内から呼べるようにする
     */
    static String responseJson(Json json) {
        try {
            AjaxHelper.responseJson(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return "none";
    }

    /**
     * Wraps the Not Found response the same way responseJson does, so it can be called inside
     * lambdas or method references.
     */
    static String responseNotFound() {
        try {
            AjaxHelper.responseNotFound();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "none";
    }

    /**
     * Has a Supplier shape, so getTracking can pass it to orElseGet as
     * Mixpanel::responseNoContent.
     */
    static String responseNoContent() {
        try {
            AjaxHelper.responseNoContent();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "none";
    }
}
