/*
 * Lets an action record in its session data about a comment just added to an issue. The record
 * holds the attributes changed between the old and new issue, the attachment count, and the ids of
 * the users who were notified. The stored AddedCommentTracking adds the notify ids to the JSON its
 * parent class produces.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.util.json.TrackingConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

public interface CommentActionMixin extends TrackingConstants{
	public default void storeAddedCommentToSession(TrackingActionMixin action, Issue oldIssue, Issue issue, Integer[] notifyUserIds) {
		TrackingConverter trackingConverter = action.getTrackingConverter();

		// Null and an empty array are handled alike: useNotify is false and the stored list is
		// empty, never null.
		boolean useNotify = notifyUserIds != null && notifyUserIds.length > 0;
		List<Attachment> attachments = issue.getAttachments();

		AddedCommentTracking addedCommentTracking = new AddedCommentTracking();
		addedCommentTracking.setAttributes(trackingConverter.getUpdatedAttributes(oldIssue, issue));
		addedCommentTracking.setUseNotify(useNotify);
		// A null attachment list counts as zero attachments.
		addedCommentTracking.setNumOfAttachments( attachments == null ? 0 : attachments.size());
		addedCommentTracking.setNotifyUserIds(Arrays.asList(notifyUserIds != null ? notifyUserIds : new Integer[0]));
		action.storeValueToSession("AddedCommentTracking", addedCommentTracking);
	}

	public class AddedCommentTracking extends IssueTrackingModel implements Serializable {
		private static final long serialVersionUID = -7638770122990860597L;

		private List<Integer> notifyUserIds;

		public List<Integer> getNotifyUserIds() {
			return notifyUserIds;
		}

		public void setNotifyUserIds(List<Integer> notifyUserIds) {
			this.notifyUserIds = notifyUserIds;
		}

		@Override
		public Json toJson() {
			Json json = super.toJson();
			// Appends the notify ids as an integer array to the parent's JSON, so the inherited
			// properties come first.
			json.add(JsonBuilder.property("Notify User Ids", toJsonArrayInteger(getNotifyUserIds())));
			return json;
		}
	};
}
