/*
 * Static helpers get, conditionally set, expire and delete Redis keys through one shared Jedis
 * pool. Backlog environment properties supply the enable flag, host and port when the class loads.
 * Each helper checks the flag first, then borrows a connection and closes it on exit; when
 * disabled they return null, false or nothing.
 */
package jp.co.cyrera.backlog.util.redis;

import jp.co.cyrera.backlog.Backlog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisClient {

    private static final Log LOG = LogFactory.getLog(RedisClient.class);
    private static boolean enable;
    private static JedisPool pool;

    static {
        try {
            enable = Backlog.getEnvPropertyAsBoolean("redis.enable");
            pool = new JedisPool(new JedisPoolConfig(), Backlog.getEnvProperty("redis.host"),
                    Backlog.getEnvPropertyAsInt("redis.port"));
            LOG.info("RedisClientは有効です。");
        } catch (Exception e) {
            LOG.warn("RedisClientは無効です。", e);
            // Clears the flag even if it was read as true, because the pool or port lookup may be
            // what failed.
            enable = false;
        }
    }

    public static String get(String key) {
        if (enable) {
            try (final Jedis jedis = pool.getResource()) {
                return jedis.get(key);
            }
        }

        return null;
    }

    public static boolean setnx(String key, String value) {
        if (enable) {
            try (final Jedis jedis = pool.getResource()) {
                // SETNX replies 1 only when the key was absent and got written, so true means this
                // call created it.
                return jedis.setnx(key, value) == 1L;
            }
        }

        return false;
    }

    public static void expire(String key, int timeout) {
        if (enable) {
            try (final Jedis jedis = pool.getResource()) {
                jedis.expire(key, timeout);
            }
        }
    }

    public static void del(String key) {
        if (enable) {
            try (final Jedis jedis = pool.getResource()) {
                jedis.del(key);
            }
        }
    }

}
