/*
 * Contract for a single alias rule: match tests a path, and toRealUrl rewrites it.
 */
package jp.co.cyrera.backlog.service.alias;

public interface AliasUrlConverter {
  // マッチするとtrueを返す
  boolean match(String aliasUrl);

  String toRealUrl(String aliasUrl);
}
