/*
 * Tries the registered converters in the order they were added and returns the first non-null real
 * URL, or null when none produces one.
 */
package jp.co.cyrera.backlog.service.alias.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.service.alias.AliasUrlConvertService;
import jp.co.cyrera.backlog.service.alias.AliasUrlConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AliasUrlConvertServiceImpl implements AliasUrlConvertService {
  private static final Log log = LogFactory.getLog(AliasUrlConvertServiceImpl.class);

  /**
   * The order of addConverter calls is the order tried, so when two patterns match the same path,
   * the earlier converter wins.
   */
  private List<AliasUrlConverter> converters = new ArrayList<AliasUrlConverter>();

  public void addConverter(AliasUrlConverter converter) {
    converters.add(converter);
  }

  @Override
  public String convert(String aliasUrl) {
    for (AliasUrlConverter converter : converters) {
      String realUrl = process(converter, aliasUrl);
      if (realUrl != null) {
        return realUrl;
      }
    }
    return null;
  }

  private String process(AliasUrlConverter converter, String aliasUrl) {
    try {
      if (!converter.match(aliasUrl)) {
        return null;
      }
      return converter.toRealUrl(aliasUrl);
    } catch (Exception e) {
      log.warn("Alias Url Convert Error", e);
      return null;
    }
  }
}
