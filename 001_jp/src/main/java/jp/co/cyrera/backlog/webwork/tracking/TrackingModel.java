/*
 * Base for tracking snapshots: subclasses supply toJson, and the helpers turn possibly null lists
 * into JSON arrays, mapping null to an empty array.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

public abstract class TrackingModel {

  public abstract Json toJson();

  protected JsonArray<String> toJsonArray(List<String> list) {
    return list != null
        ? JsonBuilder.array(list)
        : JsonBuilder.array(Collections.emptyList());
  }

  /**
   * Same null handling as toJsonArray, for integer lists.
   */
  protected JsonArray<Integer> toJsonArrayInteger(List<Integer> list) {
    return list != null
        ? JsonBuilder.array(list)
        : JsonBuilder.array(Collections.emptyList());
  }
}
