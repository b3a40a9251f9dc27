package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.Component;

public interface ComponentDao {

  public static final Class<?> BEAN = Component.class;

  void insert(Component component);

  void delete(Component component);

  void update(Component component);

  static final String getComponent_ARGS = "id";

  static final String getComponent_QUERY = "component.ID = /*id*/1";

  public Component getComponent(Integer id);

  /**
   * get component list.
   *
   * @param projectId
   *     project id
   * @return component list
   */
  static final String getComponentByProjectId_ARGS = "projectId";

  /**
   * DISPLAY_ORDER sets the order and component.ID breaks ties, so components that share a display
   * order keep the same sequence between calls.
   */
  static final String getComponentByProjectId_QUERY =
      "PROJECT_ID=/*projectId*/0 ORDER BY component.DISPLAY_ORDER,component.ID";

  List<Component> getComponentByProjectId(Integer projectId);

  /**
   * get component list.
   *
   * @param projectIds
   *     project id
   * @return component list
   */
  static final String getComponentsByProjectIds_ARGS = "projectIds";

  /**
   * The whole projectIds list is bound into the single IN clause.
   */
  static final String getComponentsByProjectIds_QUERY = "PROJECT_ID IN /*projectIds*/(1)";

  List<Component> getComponentsByProjectIds(List<Integer> projectIds);

  static final String findByConditionOrderByName_QUERY =
      "component.ID IN /*componentIdList*/(1, 2) ORDER BY component.Name,component.ID";

  List<Component> findByConditionOrderByName(Integer[] componentIdList);
}
