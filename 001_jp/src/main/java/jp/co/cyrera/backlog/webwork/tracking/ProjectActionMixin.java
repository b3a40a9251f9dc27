/*
 * Turns a freshly created project's settings into a serializable tracking snapshot and puts it in
 * the HTTP session under CREATED_PROJECT_TRACKING_NAME. storeCreatedProjectToSession reads the
 * chart, subtasking, resolved-as-closed and formatting values from the Project, and the tree-view
 * and leader-edit flags from the ProjectSetting. It then hands the snapshot to the action's
 * storeValueToSession, which decides whether it is actually kept. The snapshot's toJson later
 * renders those values under human-readable labels.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.io.Serializable;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectSetting;
import jp.co.cyrera.backlog.util.json.builder.Json;

public interface ProjectActionMixin extends TrackingConstants {

  /**
   * Both createdProject and projectSetting are dereferenced without checks, so each must be
   * non-null. The action passed in supplies all session access, so this default method holds no
   * state of its own.
   */
  default void storeCreatedProjectToSession(
      TrackingActionMixin action, Project createdProject, ProjectSetting projectSetting) {
    CreatedProjectTracking createdProjectTracking = new CreatedProjectTracking();
    createdProjectTracking.setEnableCharts(createdProject.getUseChart());
    createdProjectTracking.setEnableSubtasking(createdProject.getUseParentChildIssue());
    createdProjectTracking.setEnableTreeView(projectSetting.getUseWikiTreeView());
    createdProjectTracking.setConsiderResolvedAsClosed(createdProject.getUseResolvedForChart());
    createdProjectTracking.setFormatingRules(createdProject.getTextFormattingRule());
    createdProjectTracking.setAllowProjectAdministrator(
        projectSetting.getProjectLeaderCanEditProjectLeader());
    // Storing is silent: if tracking is disabled, no session exists or the session was
    // invalidated, the action's storeValueToSession returns without saving anything.
    action.storeValueToSession(CREATED_PROJECT_TRACKING_NAME, createdProjectTracking);
  }

  class CreatedProjectTracking extends TrackingModel implements Serializable {

    /**
     * Instances sit in the HTTP session, so changing this value makes snapshots serialized earlier
     * fail to deserialize.
     */
    private static final long serialVersionUID = 251238159277906946L;

    /** enable charts */
    private boolean enableCharts;

    /** enable parent-child issue */
    private boolean enableSubtasking;

    /** enable wiki tree view */
    private boolean enableTreeView;

    /** consider a resolved as a closed in charts */
    private boolean considerResolvedAsClosed;

    /** text formatting rules */
    private String formatingRules;

    /** project administrator can edit project administrator */
    private boolean allowProjectAdministrator;

    public boolean isEnableCharts() {
      return enableCharts;
    }

    public void setEnableCharts(boolean enableCharts) {
      this.enableCharts = enableCharts;
    }

    public boolean isEnableSubtasking() {
      return enableSubtasking;
    }

    public void setEnableSubtasking(boolean enableSubtasking) {
      this.enableSubtasking = enableSubtasking;
    }

    public boolean isEnableTreeView() {
      return enableTreeView;
    }

    public void setEnableTreeView(boolean enableTreeView) {
      this.enableTreeView = enableTreeView;
    }

    public boolean isConsiderResolvedAsClosed() {
      return considerResolvedAsClosed;
    }

    public void setConsiderResolvedAsClosed(boolean considerResolvedAsClosed) {
      this.considerResolvedAsClosed = considerResolvedAsClosed;
    }

    public String getFormatingRules() {
      return formatingRules;
    }

    public void setFormatingRules(String formatingRules) {
      this.formatingRules = formatingRules;
    }

    public boolean isAllowProjectAdministrator() {
      return allowProjectAdministrator;
    }

    public void setAllowProjectAdministrator(boolean allowProjectAdministrator) {
      this.allowProjectAdministrator = allowProjectAdministrator;
    }

    @Override
    public Json toJson() {
      // These labels are what consumers of the JSON see. Formatting Rules is the only string value
      // and the rest are booleans. They are emitted in this order rather than in field order, so
      // Enable Tree View comes after Formatting Rules.
      return json(
                property("Enable Charts", isEnableCharts()),
                property("Enable Subtasking", isEnableSubtasking()),
                property("Consider Resolved As Closed", isConsiderResolvedAsClosed()),
                property("Formatting Rules", getFormatingRules()),
                property("Enable Tree View", isEnableTreeView()),
                property("Allow Project Administrator", isAllowProjectAdministrator())
             );
    }
  }
}
