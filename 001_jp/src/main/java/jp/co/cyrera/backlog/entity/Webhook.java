/*
 * Holds one webhook setting for a project: its target URL, name, description, display order and
 * which activity types it fires on. The activity types are kept in two linked forms: a
 * comma-separated string of type ids in events, and a cached list of ActivityType.
 * setActivityTypes writes both forms. getActivityTypes rebuilds the list from events on first use
 * when only the string was set. hasActivityType answers true for every type when allEvent is TRUE
 * and otherwise checks the list, while equality and hash code depend on id alone.
 */
package jp.co.cyrera.backlog.entity;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.activity.ActivityType;

import org.apache.commons.lang3.StringUtils;

public class Webhook extends Entity implements Identity {
    private static final long serialVersionUID = -6870081693914291008L;

    public static final String TABLE = "webhook";

    public static Integer DEFAULT_DISPLAY_ORDER = Integer.MAX_VALUE;

    private Integer id;

    private Integer projectId;

    private String name;

    private String description;

    private String hookUrl;

    private Boolean allEvent;

    /**
     * Comma-separated ActivityType ids, e.g. "1,3,14"; setActivityTypes keeps it in step with
     * activityTypes.
     */
    private String events;

    private Integer displayOrder;

    /**
     * Cached list; stays null until setActivityTypes stores one or getActivityTypes parses events.
     */
    private List<ActivityType> activityTypes;

    public Webhook() {}

    public Webhook(Integer projectId, String name, String description, String hookUrl, Boolean allEvent,
            List<ActivityType> activityTypes, Integer displayOrder) {
        this.projectId = projectId;
        this.name = name;
        this.description = description;
        this.hookUrl = hookUrl;
        this.allEvent = allEvent;
        this.displayOrder = displayOrder;
        // Goes through the setter so that events is also derived from the list; a null list throws
        // NullPointerException in that loop.
        setActivityTypes(activityTypes);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHookUrl() {
        return hookUrl;
    }

    public void setHookUrl(String hookUrl) {
        this.hookUrl = hookUrl;
    }

    public Boolean getAllEvent() {
        return allEvent;
    }

    public void setAllEvent(Boolean allEvent) {
        this.allEvent = allEvent;
    }

    public String getEvents() {
        return events;
    }

    public void setEvents(String events) {
        this.events = events;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    /**
     * Builds events from the ids in list order, e.g. types with ids 1 and 3 give "1,3", and an
     * empty list gives an empty string. The list itself is stored as passed in.
     */
    public void setActivityTypes(List<ActivityType> activityTypes) {
        ArrayList<String> eventIds = new ArrayList<String>();
        for (ActivityType activityType : activityTypes) {
            eventIds.add(Integer.toString(activityType.getId()));
        }
        this.events = StringUtils.join(eventIds, ",");
        this.activityTypes = activityTypes;
    }

    /**
     * Parses events only while the cached list is null, so events must be non-null by then. Empty
     * pieces are skipped, so "" gives [] and "1,,3" gives [1,3]; a non-numeric piece throws
     * NumberFormatException.
     */
    public List<ActivityType> getActivityTypes() {
        if (activityTypes == null) {
            String[] split = events.split(",");
            activityTypes = new ArrayList<ActivityType>();
            for (String eventId : split) {
                if (!eventId.isEmpty()) {
                    activityTypes.add(ActivityType.get(Integer.valueOf(eventId)));
                }
            }
        }
        return activityTypes;
    }

    public List<Integer> getActivityTypeIds() {
        List<ActivityType> src = getActivityTypes();
        ArrayList<Integer> ids = new ArrayList<Integer>(src.size());
        for (ActivityType activityType : src) {
            ids.add(activityType.getId());
        }
        return ids;
    }

    public boolean hasActivityType(ActivityType activityType) {
        // Boolean.TRUE.equals treats a null allEvent as false, and only then is the list
        // consulted.
        return Boolean.TRUE.equals(allEvent) || getActivityTypes().contains(activityType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Webhook webhook = (Webhook) o;

        // Only id is compared: webhooks with equal ids match whatever their other fields, and two
        // with null ids match each other.
        if (id != null ? !id.equals(webhook.id) : webhook.id != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mirrors equals by hashing id alone, 0 when it is null.
        return id != null ? id.hashCode() : 0;
    }
}
