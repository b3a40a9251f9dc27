/*
 * Records wiki page creation and update in the session as tracking models, capturing the page's
 * tag names and whether mail notification was requested. The two store methods build their models
 * the same way. They differ only in which subclass they create and in the session key, which
 * equals that subclass's simple name. The shared abstract base holds the fields and the JSON
 * rendering.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import static java.util.stream.Collectors.toList;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.io.Serializable;
import java.util.List;

import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;

public interface WikiActionMixin extends TrackingConstants {

    /**
     * Wikiページを追加してセッションに保存する。
     * @param page
     */
    default void storeAddedWikiToSession(TrackingActionMixin action, Page page, boolean mailNotify) {
        AddedWikiTracking addedWikiTracking = new AddedWikiTracking();
        addedWikiTracking.setTags(page.getPageTags().stream().map(p -> p.getName()).collect(toList()));
        addedWikiTracking.setUseNotify(mailNotify);
        action.storeValueToSession("AddedWikiTracking", addedWikiTracking);
    }

    /**
     * Same steps as storeAddedWikiToSession, but it stores an UpdatedWikiTracking so consumers can
     * tell an edit from a creation.
     */
    default void storeUpdatedWikiToSession(TrackingActionMixin action, Page page, boolean mailNotify) {
        UpdatedWikiTracking updatedWikiTracking = new UpdatedWikiTracking();
        updatedWikiTracking.setTags(page.getPageTags().stream().map(p -> p.getName()).collect(toList()));
        updatedWikiTracking.setUseNotify(mailNotify);
        action.storeValueToSession("UpdatedWikiTracking", updatedWikiTracking);
    }

    /**
     * Both wiki events share these two fields and this JSON shape; the subclasses add nothing but
     * their own type and serialization id.
     */
    static abstract class WikiTrackingModel extends TrackingModel implements Serializable {
        private static final long serialVersionUID = -2677258321227990374L;
        private List<String> tags;
        private boolean useNotify;

        public List<String> getTags() {
            return tags;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }

        public boolean isUseNotify() {
            return useNotify;
        }

        public void setUseNotify(boolean useNotify) {
            this.useNotify = useNotify;
        }

        @Override
        public Json toJson() {
            // The tag list goes through the inherited toJsonArray and is emitted under the
            // singular label "Tag".
            JsonArray<String> tags = toJsonArray(getTags());
            return json(
                    property("Use Notify", isUseNotify()),
                    property("Tag", tags));
        }
    }

    /**
     * An empty subclass whose distinct type gives the creation event its own session key.
     */
    static class AddedWikiTracking extends WikiTrackingModel implements Serializable {
        private static final long serialVersionUID = -2231364378046030454L;
    }

    /**
     * The edit-event counterpart of AddedWikiTracking, likewise with no fields of its own.
     */
    static class UpdatedWikiTracking extends WikiTrackingModel implements Serializable {
        private static final long serialVersionUID = 1373302277551177299L;
    }

}
