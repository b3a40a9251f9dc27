/*
 * Defines five fixed priority levels, ids 1 to 5 with Japanese names, as shared constants, and
 * looks them up by id or by exact name. valueOf indexes priotities by id minus one, so that
 * array's order must match the ids.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.util.TextProviderUtil;

public class Priority implements Serializable {
    private static final long serialVersionUID = 6384278486296122511L;

    public static final Priority PRIORITY_1 = new Priority(1, "最高");
    public static final Priority PRIORITY_2 = new Priority(2, "高");
    public static final Priority PRIORITY_3 = new Priority(3, "中");
    public static final Priority PRIORITY_4 = new Priority(4, "低");
    public static final Priority PRIORITY_5 = new Priority(5, "最低");

    private static final Priority[] priotities = {PRIORITY_1, PRIORITY_2, PRIORITY_3,
            PRIORITY_4, PRIORITY_5};
    /**
     * Holds only the middle three levels, leaving out 1 and 5.
     */
    private static final Priority[] availablePriotities = {PRIORITY_2, PRIORITY_3, PRIORITY_4};

    private final Integer id;
    private final String name;

    private Priority(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Resolves text key lbl.priority.<id> through the default text provider. Returns an empty
     * string when id is null.
     */
    public String getLocalizedLabel() {
        if (getId() == null)
            return "";

        return TextProviderUtil.getTextProvider().getText("lbl.priority." + getId());
    }

    /**
     * For example, valueOf(3) returns PRIORITY_3, while null, 0 or 6 throws
     * IllegalArgumentException.
     */
    public static final Priority valueOf(Integer id) {
        if (id == null || id < 1 || id > priotities.length) {
            throw new IllegalArgumentException("id is invalid [" + id + "]");
        }

        return priotities[id - 1];
    }

    /**
     * Matches the stored Japanese names exactly, with no trimming or case folding. Null, empty or
     * unknown names return null.
     */
    public static final Priority nameOf(String name) {
        if (name == null || name.length() == 0 || "".equals(name))
            return null;

        for (Priority priority : priorities()) {
            if (priority.getName().equals(name))
                return priority;
        }

        return null;
    }

    /**
     * Both lists are unmodifiable views over the static arrays, so add or set calls throw
     * UnsupportedOperationException.
     */
    public static final List<Priority> priorities() {
        return Collections.unmodifiableList(Arrays.asList(priotities));
    }

    public static final List<Priority> availablePriorities() {
        return Collections.unmodifiableList(Arrays.asList(availablePriotities));
    }

}
