/*
 * Enumerates the deployment clusters, each paired with the lowercase string used in configuration.
 * get maps such a string back to its constant by exact, case-sensitive match, and returns empty
 * for unknown or null input.
 */
package jp.co.cyrera.backlog.support.tracking;

import java.util.Optional;

public enum Cluster {
    LOCAL("local"),
    DEVELOP("develop"),
    TOKYO1("tokyo-1"),
    TOKYO2("tokyo-2"),
    TOKYO3("tokyo-3"),
    TOKYO4("tokyo-4"),
    NETYEAR("netyear"),
    BACKLOGTOOL("backlogtool"),
    ;
    private String name;

    private Cluster(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static Optional<Cluster> get(String name) {
        for (Cluster cluster : values()) {
            if (cluster.name.equals(name)) {
                return Optional.of(cluster);
            }
        }
        return Optional.empty();
    }
}
