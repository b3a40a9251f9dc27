/*
 * Holds the names under which tracking values are kept in the HTTP session, which
 * storeValueToRedis also appends to the session id to form Redis keys, plus a shared empty
 * tracking model. The mixins that extend this interface pass these names to the session helpers,
 * so each name identifies one kind of tracking value.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import java.io.Serializable;

import jp.co.cyrera.backlog.util.json.builder.Json;

public interface TrackingConstants {

  String SEARCH_TYPE_ALL = "All";
  String SEARCH_TYPE_ANY = "Any";
  String SEARCH_TYPE_NOT_SET = "Not Set";
  String TRIAL_LICENCE_TYPE_ID_NAME = "TrialLicenceTypeId";
  String PREVIOUS_PLAN_ID_NAME = "PlanChangePreviousPlanId";
  String NEW_PLAN_ID_NAME = "PlanChangeNewPlanId";
  String LOGGED_IN_TRACKING_NAME = "LoggedInTracking";
  String ADDED_USER_TRACKING_NAME = "AddedUserTracking";
  String ADDED_MULTIPLE_USER_TRACKING_NAME = "AddedMultipleUserTracking";
  String CREATED_PROJECT_TRACKING_NAME = "CreatedProjectTracking";
  String ADDED_ISSUE_TRACKING_NAME = "AddedIssueTracking";
  String UPDATED_ISSUE_TRACKING_NAME = "UpdatedIssueTracking";
  String ADDED_COMMENT_TRACKING_NAME = "AddedCommentTracking";
  String ADDED_WIKI_TRACKING_NAME = "AddedWikiTracking";
  String UPDATED_WIKI_TRACKING_NAME = "UpdatedWikiTracking";
  String FOUND_ISSUE_TRACKING_NAME = "FoundIssueTracking";
  String VIEWED_GANTT_TRACKING_NAME = "ViewedGanttTracking";
  String UPDATED_SPACE_TRACKING_NAME = "UpdatedSpaceTracking";
  String UPDATED_USER_TRACKING_NAME = "UpdatedUserTracking";
  String UPDATED_USER_MAIL_TRACKING_NAME = "UpdatedUserMailTracking";
  String ADDED_PULL_REQUEST_TRACKING_NAME = "AddedPullRequestTracking";
  String ENABLED_GIT_TRACKING_NAME = "EnabledGitTracking";
  String ADDED_GIT_REPOSITORY_TRACKING_NAME = "AddedGitRepositoryTracking";
  String UPDATED_SUBVERSION_SETTING_TRACKING_NAME = "UpdatedSubversionSettingTracking";

  /**
   * A single shared instance whose toJson returns a new empty Json on each call, so it yields an
   * empty JSON object wherever a TrackingModel is needed.
   */
  EmptyTracking EMPTY_TRACKING = new EmptyTracking();

  class EmptyTracking extends TrackingModel implements Serializable {

    private static final long serialVersionUID = 6252336790293295060L;

    @Override
    public Json toJson() {
      return new Json();
    }
  }
}
