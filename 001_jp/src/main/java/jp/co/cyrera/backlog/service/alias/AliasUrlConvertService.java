package jp.co.cyrera.backlog.service.alias;

/**
 * Maps a short alias path to a real application URL.
 */
public interface AliasUrlConvertService {
  /**
   * エイリアスURLを実際のURLに変換する。
   * 
   * @param aliasUrl
   * @return URLに変換できなかった場合nullを返す。
   */
  String convert(String aliasUrl);
}
