/*
 * Records a summary of a newly added pull request in the HTTP session under
 * ADDED_PULL_REQUEST_TRACKING_NAME. storeAddedPullRequestToSession reduces the pull request, its
 * attachments and the notified users to three flags and a count. It writes them straight into the
 * snapshot's fields and passes the snapshot to the action's storeValueToSession. toJson later
 * labels those values for output.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

import java.io.Serializable;
import java.util.List;

import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.util.json.builder.Json;

public interface PullRequestActionMixin extends TrackingConstants {

  default void storeAddedPullRequestToSession(
      TrackingActionMixin action, PullRequest pr, List<PullRequestAttachment> attachments,
      List<Integer> notifiedUserIds) {
    AddedPullRequestTracking addedPullRequestTracking = new AddedPullRequestTracking();
    // Only presence is kept: a non-null assigner id or issue id sets the flag, and the ids
    // themselves are discarded.
    addedPullRequestTracking.hasAssignee = (pr.getAssignerId() != null);
    addedPullRequestTracking.hasRelatedIssue = pr.getIssueId() != null;
    // CollectionUtils.isNotEmpty is false for both a null and an empty list, so notification
    // counts as used only when at least one user id is given.
    addedPullRequestTracking.useNotify = isNotEmpty(notifiedUserIds);
    // attachments must be non-null; an empty list records 0.
    addedPullRequestTracking.numOfAttachments = attachments.size();
    action.storeValueToSession(ADDED_PULL_REQUEST_TRACKING_NAME, addedPullRequestTracking);
  }

  class AddedPullRequestTracking extends TrackingModel implements Serializable {

    private static final long serialVersionUID = 2911569304624781264L;

    private boolean hasAssignee;
    private boolean hasRelatedIssue;
    private boolean useNotify;
    private int numOfAttachments;

    public boolean isHasAssignee() {
      return hasAssignee;
    }

    public void setHasAssignee(boolean hasAssignee) {
      this.hasAssignee = hasAssignee;
    }

    public boolean isHasRelatedIssue() {
      return hasRelatedIssue;
    }

    public void setHasRelatedIssue(boolean hasRelatedIssue) {
      this.hasRelatedIssue = hasRelatedIssue;
    }

    public boolean isUseNotify() {
      return useNotify;
    }

    public void setUseNotify(boolean useNotify) {
      this.useNotify = useNotify;
    }

    public int getNumOfAttachments() {
      return numOfAttachments;
    }

    public void setNumOfAttachments(int numOfAttachments) {
      this.numOfAttachments = numOfAttachments;
    }

    @Override
    public Json toJson() {
      return json(
                property("Has Assignee", isHasAssignee()),
                property("Has Related Issue", isHasRelatedIssue()),
                property("Use Notification", isUseNotify()),
                property("Number of Attachments", getNumOfAttachments())
             );
    }
  }
}
