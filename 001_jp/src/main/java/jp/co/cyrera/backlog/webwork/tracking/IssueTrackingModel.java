/*
 * Holds the fields shared by the issue add and update snapshots: the converter-supplied attribute
 * names, whether notification was used, and the attachment count. It turns them into three JSON
 * properties. Subclasses extend toJson by calling super and adding to the returned Json.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import java.io.Serializable;
import java.util.List;

import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

public abstract class IssueTrackingModel extends TrackingModel implements Serializable {

    private static final long serialVersionUID = -4436671547123508849L;

    private List<String> attributes;
    private boolean useNotify;
    private int numOfAttachments;

    public List<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<String> attributes) {
        this.attributes = attributes;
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

    /**
     * Property order is Attributes, Use Notification, Number of Attachments; AddedIssueTracking
     * appends its flags after these.
     */
    @Override
    public Json toJson() {
        return JsonBuilder.json(
                JsonBuilder.property("Attributes", toJsonArray(getAttributes())),
                JsonBuilder.property("Use Notification", isUseNotify()),
                JsonBuilder.property("Number of Attachments", getNumOfAttachments())
        );
    }
}
