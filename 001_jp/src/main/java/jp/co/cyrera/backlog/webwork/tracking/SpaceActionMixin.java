/*
 * Records which attributes of the space changed, and whether a logo was uploaded, in the HTTP
 * session under UPDATED_SPACE_TRACKING_NAME. storeUpdatedSpaceToSession asks the action for a
 * TrackingConverter and lets it compare the old and new Space. It then stores the resulting
 * attribute list in the snapshot.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.io.Serializable;
import java.util.List;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.util.json.TrackingConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;

public interface SpaceActionMixin extends TrackingConstants {

  default void storeUpdatedSpaceToSession(
      TrackingActionMixin action, Space oldSpace, Space newSpace, boolean logoUploaded) {
    TrackingConverter trackingConverter = action.getTrackingConverter();
    // The converter is built on each call from the current space and login user's locale context,
    // so the returned attribute strings depend on that context.
    List<String> attributes = trackingConverter.getSpaceUpdatedAttributes(oldSpace, newSpace);
    UpdatedSpaceTracking updatedSpaceTracking = new UpdatedSpaceTracking();
    updatedSpaceTracking.setLogoUploaded(logoUploaded);
    updatedSpaceTracking.setAttributes(attributes);
    action.storeValueToSession(UPDATED_SPACE_TRACKING_NAME, updatedSpaceTracking);
  }

  class UpdatedSpaceTracking extends TrackingModel implements Serializable {

    private static final long serialVersionUID = 725391853676750496L;

    private boolean logoUploaded;
    private List<String> attributes;

    public boolean isLogoUploaded() {
      return logoUploaded;
    }

    public void setLogoUploaded(boolean logoUploaded) {
      this.logoUploaded = logoUploaded;
    }

    public void setAttributes(List<String> attributes) {
      this.attributes = attributes;
    }

    public List<String> getAttributes() {
      return attributes;
    }

    @Override
    public Json toJson() {
      // toJsonArray turns a null attribute list into an empty JSON array, so an unset list
      // serializes as [].
      return json(
          property("Logo Uploaded", isLogoUploaded()),
          property("Attributes", toJsonArray(getAttributes()))
      );
    }
  }
}
