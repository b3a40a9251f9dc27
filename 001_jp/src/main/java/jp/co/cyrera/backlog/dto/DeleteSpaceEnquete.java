/*
 * Holds the answers to the questionnaire on deleting a space as thirteen SpaceField entries. Each
 * entry has a key built from FIELD_KEY_PREFIX and an English label. Setters swap whole entries,
 * and list hands them out in a fixed order.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import jp.co.cyrera.backlog.entity.SpaceField;

public class DeleteSpaceEnquete implements Serializable {

  private static final long serialVersionUID = 2482612821581086112L;

  /**
   * Prepended to every question name to form its key; the key for q1 is "deleteSpace.2.q1".
   */
  public static final String FIELD_KEY_PREFIX = "deleteSpace.2.";

  /**
   * Each field starts with its prefixed key and label. The 2xx questions fall into three groups by
   * their second digit (21x, 22x and 23x), and the labels state what each asks.
   */
  private SpaceField         q1               = new SpaceField(FIELD_KEY_PREFIX + "q1", "Reason for cancellation");
  private SpaceField         q211             = new SpaceField(FIELD_KEY_PREFIX + "q211", "Service you are switching to");
  private SpaceField         q212             = new SpaceField(FIELD_KEY_PREFIX + "q212", "Reason for the switch");
  private SpaceField         q213             = new SpaceField(FIELD_KEY_PREFIX + "q213", "Essential functions");
  private SpaceField         q214             = new SpaceField(FIELD_KEY_PREFIX + "q214", "Other reasons");
  private SpaceField         q221             = new SpaceField(FIELD_KEY_PREFIX + "q221", "Reason for not using Backlog regularly");
  private SpaceField         q222             = new SpaceField(FIELD_KEY_PREFIX + "q222",
                                                  "Other reason for not using Backlog regularly");
  private SpaceField         q231             = new SpaceField(FIELD_KEY_PREFIX + "q231", "Reason for deleting this Space");
  private SpaceField         q232             = new SpaceField(FIELD_KEY_PREFIX + "q232", "Other reasons for deleting this Space");
  private SpaceField         q233             = new SpaceField(FIELD_KEY_PREFIX + "q233", "Using Backlog in the future");
  private SpaceField         q234             = new SpaceField(FIELD_KEY_PREFIX + "q234", "Reason for using Backlog");
  private SpaceField         q235             = new SpaceField(FIELD_KEY_PREFIX + "q235", "Reason for not using Backlog");
  private SpaceField         q3               = new SpaceField(FIELD_KEY_PREFIX + "q3", "Feedback about Backlog");

  public SpaceField getQ1() {
    return q1;
  }

  /**
   * The setters replace the whole SpaceField, key and label included, and list returns whatever
   * entry is current.
   */
  public void setQ1(SpaceField q1) {
    this.q1 = q1;
  }

  public SpaceField getQ211() {
    return q211;
  }

  public void setQ211(SpaceField q211) {
    this.q211 = q211;
  }

  public SpaceField getQ212() {
    return q212;
  }

  public void setQ212(SpaceField q212) {
    this.q212 = q212;
  }

  public SpaceField getQ213() {
    return q213;
  }

  public void setQ213(SpaceField q213) {
    this.q213 = q213;
  }

  public SpaceField getQ214() {
    return q214;
  }

  public void setQ214(SpaceField q214) {
    this.q214 = q214;
  }

  public SpaceField getQ221() {
    return q221;
  }

  public void setQ221(SpaceField q221) {
    this.q221 = q221;
  }

  public SpaceField getQ222() {
    return q222;
  }

  public void setQ222(SpaceField q222) {
    this.q222 = q222;
  }

  public SpaceField getQ231() {
    return q231;
  }

  public void setQ231(SpaceField q231) {
    this.q231 = q231;
  }

  public SpaceField getQ232() {
    return q232;
  }

  public void setQ232(SpaceField q232) {
    this.q232 = q232;
  }

  public SpaceField getQ233() {
    return q233;
  }

  public void setQ233(SpaceField q233) {
    this.q233 = q233;
  }

  public SpaceField getQ234() {
    return q234;
  }

  public void setQ234(SpaceField q234) {
    this.q234 = q234;
  }

  public SpaceField getQ235() {
    return q235;
  }

  public void setQ235(SpaceField q235) {
    this.q235 = q235;
  }

  public SpaceField getQ3() {
    return q3;
  }

  public void setQ3(SpaceField q3) {
    this.q3 = q3;
  }

  /**
   * Builds a new list on each call from the current fields, in declaration order from q1 to q3.
   * The list is fixed-size, so add or remove throws UnsupportedOperationException. Set writes only
   * into the list's backing array, not into these fields.
   */
  public List<SpaceField> list() {
    return Arrays.asList(q1, q211, q212, q213, q214, q221, q222, q231, q232, q233, q234, q235, q3);
  }

}
