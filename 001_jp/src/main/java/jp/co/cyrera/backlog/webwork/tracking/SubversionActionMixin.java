/*
 * Stores the list of Subversion settings that changed, as computed by the action's
 * TrackingConverter, in the HTTP session under UPDATED_SUBVERSION_SETTING_TRACKING_NAME. toJson
 * later emits that list as the single Attributes array.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import static java.util.Optional.ofNullable;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.io.Serializable;
import java.util.List;

import jp.co.cyrera.backlog.entity.Subversion;
import jp.co.cyrera.backlog.util.json.TrackingConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;

public interface SubversionActionMixin extends TrackingConstants {

  default void storeUpdatedSubversionSettingToSession(
      TrackingActionMixin action, Subversion oldSubversion, Subversion newSubversion) {
    TrackingConverter trackingConverter = action.getTrackingConverter();
    UpdatedSubversionSettingTracking updatedSubversionSettingTracking =
        new UpdatedSubversionSettingTracking();
    // Both Subversion objects are wrapped with Optional.ofNullable, so either side may be null,
    // and the converter decides how an absent old or new setting is reported.
    updatedSubversionSettingTracking
        .setAttributes(trackingConverter
            .getUpdatedSubversionSettings(ofNullable(oldSubversion), ofNullable(newSubversion)));

    action.storeValueToSession(
        UPDATED_SUBVERSION_SETTING_TRACKING_NAME, updatedSubversionSettingTracking);
  }

  class UpdatedSubversionSettingTracking extends TrackingModel implements Serializable {

    private static final long serialVersionUID = 523094891050752435L;

    private List<String> attributes;

    public List<String> getAttributes() {
      return attributes;
    }

    public void setAttributes(List<String> attributes) {
      this.attributes = attributes;
    }

    @Override
    public Json toJson() {
      // A null list from the setter renders as an empty array through toJsonArray.
      return json(
          property("Attributes", toJsonArray(getAttributes()))
      );
    }
  }
}
