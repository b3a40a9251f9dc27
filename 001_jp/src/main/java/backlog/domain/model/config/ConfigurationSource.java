/*
 * Each value type has three getters. One returns an Option. One takes a default. One takes only
 * the path, and this interface does not say what it does on a missing path.
 */
package backlog.domain.model.config;

import scala.Option;
import scala.collection.Seq;

/**
 * 設定値の読み出し元。getOpt* は値が無ければ空、既定値つきの getter は値が無ければ既定値を返す。
 * 数値・真偽値の Option は Scala の慣習どおり箱入りの値（Object）で持つ。
 */
public interface ConfigurationSource {

	Option<String> getOptString(String path);

	Option<Object> getOptInt(String path);

	Option<Object> getOptBoolean(String path);

	Option<Object> getOptDouble(String path);

	Option<Object> getOptLong(String path);

	/**
	 * The element type is Object, like the numeric Options, so callers unbox each element.
	 */
	Option<Seq<Object>> getOptIntSeq(String path);

	String getString(String path, String defaultValue);

	int getInt(String path, int defaultValue);

	boolean getBoolean(String path, boolean defaultValue);

	double getDouble(String path, double defaultValue);

	long getLong(String path, long defaultValue);

	Seq<Object> getIntSeq(String path, Seq<Object> defaultValue);

	/**
	 * There is no default and no Option here, so missing-path behaviour is up to the
	 * implementation.
	 */
	String getString(String path);

	int getInt(String path);

	boolean getBoolean(String path);

	double getDouble(String path);

	long getLong(String path);

	Seq<Object> getIntSeq(String path);
}
