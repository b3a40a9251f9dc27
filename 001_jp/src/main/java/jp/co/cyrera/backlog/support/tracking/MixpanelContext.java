/*
 * Builds Mixpanel tracking identifiers from the cluster named by the "cluster" environment
 * property. getDistinctId joins that cluster name with the space and user IDs. getEnvironment and
 * getCluster resolve the cluster and throw when the property matches no Cluster.
 */
package jp.co.cyrera.backlog.support.tracking;

import java.util.Optional;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.util.EntityUtil;

public class MixpanelContext {

    final static String DISTINCT_ID_FORMAT = "%s-%d-%d";

    /**
     * Mixpanel計測用のdistinct_idを取得します.
     * distinct_idは、環境（＝クラスタリング名）、スペースID、ユーザーIDをつなげたものです。
     */
    public final static Optional<String> getDistinctId(Space space, User user) {
        if (EntityUtil.validIdentity(space) && EntityUtil.validIdentity(user)) {
            // For example, cluster tokyo-1 with space 12 and user 345 gives "tokyo-1-12-345".
            String distinctId = String.format(DISTINCT_ID_FORMAT, getEnvironment(), space.getId(), user.getId());
            return Optional.ofNullable(distinctId);
        }
        return Optional.empty();
    }

    /**
     * Mixpanel計測のためのenvironmentを取得します.
     * environmentは、クラスタリング名のみです。
     */
    public static String getEnvironment() {
        return getCluster().getName();
    }

    static Cluster getCluster() {
        String clusterName = Backlog.getEnvProperty("cluster");
        Optional<Cluster> cluster = Cluster.get(clusterName);
        // An unset or unknown property value fails here with IllegalStateException rather than
        // giving an empty environment, so getDistinctId also throws once both entities pass the
        // identity check.
        return cluster.orElseThrow(() -> new IllegalStateException(String.format("%s is not valid cluster name. check env.properties.", clusterName)));
    }
}
