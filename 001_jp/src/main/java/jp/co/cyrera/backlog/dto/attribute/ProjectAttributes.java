/*
 * Wraps one Project and collects its AttributeDef entries in the order they are added.
 * getJSONBody() fills JSON_FORMAT with the project ID, the escaped key and name, and a JSONArray
 * of the attributes. compareTo orders by display order, with missing orders last, then by project
 * ID.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.entity.Project;

import org.json.JSONArray;

/**
 * プロジェクトとそのカスタム属性 (別のプロジェクトから属性をコピーするときの選択肢)。
 * JSON は projectId, projectKey, projectName, attributes。
 * プロジェクト一覧と同じく表示順、次に ID の順に並ぶ。
 */
public class ProjectAttributes extends JSONSupport implements Comparable<ProjectAttributes> {

  private static final long serialVersionUID = 1L;

  /**
   * Holds only the inner members without braces; the project ID is a bare number and the key and
   * name sit inside quotes.
   */
  private static final String JSON_FORMAT = "\"projectId\": %d, \"projectKey\": \"%s\", \"projectName\": \"%s\", \"attributes\": %s";

  private final Project project;

  /**
   * The list is returned as the same object, so entries added through getAttributes() also appear
   * in the JSON.
   */
  private final List<AttributeDef> attributes = new ArrayList<AttributeDef>();

  public ProjectAttributes(Project project) {
    this.project = project;
  }

  public void addAttribute(AttributeDef attribute) {
    attributes.add(attribute);
  }

  public Integer getProjectId() {
    return project.getId();
  }

  public String getProjectKey() {
    return project.getKey();
  }

  public String getProjectName() {
    return project.getName();
  }

  public List<AttributeDef> getAttributes() {
    return attributes;
  }

  @Override
  protected String getJSONBody() {
    // Key and name go through escape() because they are placed between literal quotes. The ID is
    // formatted with %d, and the attributes become a JSONArray.
    return String.format(JSON_FORMAT, getProjectId(), escape(getProjectKey()), escape(getProjectName()), new JSONArray(attributes));
  }

  @Override
  public int compareTo(ProjectAttributes o) {
    int order = Integer.compare(displayOrder(this), displayOrder(o));
    return order != 0 ? order : getProjectId().compareTo(o.getProjectId());
  }

  private static int displayOrder(ProjectAttributes p) {
    Integer order = p.project.getDisplayOrder();
    // A missing display order counts as Integer.MAX_VALUE. Orders 2, null and 1 therefore sort as
    // 1, 2, then null, and equal orders fall back to the project ID.
    return order == null ? Integer.MAX_VALUE : order.intValue();
  }
}
