/*
 * A ConfigurationSource that ignores every path. The Option getters return empty, and the getters
 * given a default return that default. The string, int, boolean, double and long getters without a
 * default return "", 0, false, 0.0 and 0. Configuration objects built on it see only defaults
 * unless their own overrides read values elsewhere, as the sibling classes do through Backlog env
 * properties.
 */
package jp.co.cyrera.backlog.core.conf;

import backlog.domain.model.config.ConfigurationSource;

import scala.Option;
import scala.collection.Seq;

/**
 * ConfigurationSourceの簡易的な実装クラスです。
 *
 */
public class ConfigurationSourceImpl implements ConfigurationSource {

    /**
     * Empty for every path, so a caller that checks for a missing value always takes its fallback
     * branch.
     */
    @Override
    public Option<String> getOptString(String path) {
        return Option.empty();
    }

    @Override
    public Option<Object> getOptInt(String path) {
        return Option.empty();
    }

    @Override
    public Option<Object> getOptBoolean(String path) {
        return Option.empty();
    }

    @Override
    public Option<Object> getOptDouble(String path) {
        return Option.empty();
    }

    @Override
    public Option<Object> getOptLong(String path) {
        return Option.empty();
    }

    @Override
    public Option<Seq<Object>> getOptIntSeq(String path) {
        return Option.empty();
    }

    /**
     * The path is never consulted: getString("any.key", "x") returns "x".
     */
    @Override
    public String getString(String path, String defaultValue) {
        return defaultValue;
    }

    @Override
    public int getInt(String path, int defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean getBoolean(String path, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public double getDouble(String path, double defaultValue) {
        return defaultValue;
    }

    @Override
    public long getLong(String path, long defaultValue) {
        return defaultValue;
    }

    @Override
    public Seq<Object> getIntSeq(String path, Seq<Object> defaultValue) {
        return defaultValue;
    }

    /**
     * With no default given, the empty string comes back, and a caller cannot tell it from a
     * configured empty value.
     */
    @Override
    public String getString(String path) {
        return "";
    }

    @Override
    public int getInt(String path) {
        return 0;
    }

    @Override
    public boolean getBoolean(String path) {
        return false;
    }

    @Override
    public double getDouble(String path) {
        return 0;
    }

    @Override
    public long getLong(String path) {
        return 0;
    }

    @Override
    public Seq<Object> getIntSeq(String path) {
        return null;
    }
}
