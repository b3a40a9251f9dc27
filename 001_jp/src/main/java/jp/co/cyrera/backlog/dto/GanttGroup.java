/*
 * Groups the Gantt chart rows shown under one name, with an optional target entity and the
 * milestones shown with them. sortByParentChild reorders the rows so that each parent is followed
 * by its children, depth first. For this it builds a map from parent ID to children and a set of
 * the IDs of rows whose child count is above zero. A row goes at top level when it has no parent
 * or its parent is not in that set. All other rows are added only under their parent.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.entity.Entity;
import jp.co.cyrera.backlog.entity.Version;

public class GanttGroup implements Serializable {

    private static final long serialVersionUID = -3236423555979646606L;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String    name;
    /**
     * Starts as an empty list, so addItem works without a setter call. setGanttItems replaces the
     * list object itself.
     */
    private List<GanttItem> ganttItems = new ArrayList<GanttItem>();
    private Entity target;


    public List<GanttItem> getGanttItems() {
        return ganttItems;
    }

    public void setGanttItems(List<GanttItem> ganttItems) {
        this.ganttItems = ganttItems;
    }

    public void addItem(GanttItem ganttItem) {
        this.ganttItems.add(ganttItem);
    }

    /**
     * @return target
     */
    public Entity getTarget() {
        return target;
    }

    /**
     * @param target セットする target
     */
    public void setTarget(Entity target) {
        this.target = target;
    }

    /** 纏めて表示するマイルストーン郡 */
    private List<Version> milestones = new ArrayList<Version>();
    /**
     * @return milestones
     */
    public List<Version> getMilestones() {
        return milestones;
    }

    /**
     * @param milestones セットする milestones
     */
    public void setMilestones(List<Version> milestones) {
        this.milestones = milestones;
    }

    /**
     * 親子関係でソートする。
     *
     */
    public void sortByParentChild() {
        // Example: A (id 1, one child), B (parent 1), C (parent 9, not a row with children) gives
        // A, B, C. B is placed only by A's recursion, and C stays at top level because 9 is not in
        // the set. The set depends on getChildIssueCount, so the counts must be filled in before
        // this call.
        ArrayList<GanttItem> result = new ArrayList<GanttItem>();
        Map<Integer, List<GanttItem>> groupByParent = groupByParentIssueId();
        Set<Integer> parentIssueSet = containsParentIssueIdSet();
        for (GanttItem item : ganttItems) {
            // A row with children whose own parent is in the set is skipped here. Its parent's
            // recursion adds it along with its subtree.
            if (item.getChildIssueCount() > 0) {
                if (item.getParentIssueId() == null
                        || !parentIssueSet.contains(item.getParentIssueId()))
                    addWithChildren(result, item, groupByParent);
            } else {
                if (item.getParentIssueId() == null)
                    result.add(item);
                else if (!parentIssueSet.contains(item.getParentIssueId()))
                    result.add(item);
            }
        }
        // The list field is swapped for a new list. A list obtained earlier from getGanttItems
        // keeps the old order.
        ganttItems = result;
    }

    private void addWithChildren(List<GanttItem> result, GanttItem item,
            Map<Integer, List<GanttItem>> groupByParent) {
        // Adds the item, then each child in turn in its list order, each child followed by its own
        // subtree, giving a pre-order walk.
        result.add(item);
        List<GanttItem> children = groupByParent.get(item.getId());
        if (children != null) {
            for (GanttItem child : children) {
                addWithChildren(result, child, groupByParent);
            }
        }
    }

    /**
     * 親チケットIDごとにチケットをグルーピングして返す。
     * @return 親チケットIDごとにチケットリストをグルーピングしたMapデータ
     */
    public Map<Integer, List<GanttItem>> groupByParentIssueId() {
        // Rows with no parent ID are left out. Each child list keeps the order of ganttItems.
        HashMap<Integer, List<GanttItem>> result = new HashMap<Integer, List<GanttItem>>();
        for (GanttItem item : ganttItems) {
            Integer parentIssueId = item.getParentIssueId();
            if (parentIssueId != null) {
                List<GanttItem> childGroup = result.get(parentIssueId);
                if (childGroup == null) {
                    childGroup = new ArrayList<GanttItem>();
                    result.put(parentIssueId, childGroup);
                }
                childGroup.add(item);
            }
        }

        return result;
    }

    /**
     * 子チケットを持っている親チケットのIDのSetを返す。
     *
     * @return 子チケットを持っている親チケットのIDのSet
     */
    private Set<Integer> containsParentIssueIdSet() {
        // Membership comes from the stored child counts, not from whether child rows are actually
        // in this group.
        HashSet<Integer> set = new HashSet<Integer>();
        for (GanttItem item : ganttItems) {
            if (item.getChildIssueCount() > 0) {
                set.add(item.getId());
            }
        }

        return set;
    }
}
