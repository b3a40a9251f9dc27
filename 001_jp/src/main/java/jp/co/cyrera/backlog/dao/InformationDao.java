/*
 * Declares writes for Information rows and two reads keyed by info key and language, both taking
 * the current time from the caller as a java.sql.Timestamp.
 */
package jp.co.cyrera.backlog.dao;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Information;

public interface InformationDao {

  static final Class<?> BEAN = Information.class;

  void insert(Information information);

  void delete(Information information);

  void update(Information information);

  static final String getInformationByInfoKeyAndLang_ARGS = "infoKey, lang, now";

  public List<Information> getInformationByInfoKeyAndLang(String infoKey, String lang,
                                                          java.sql.Timestamp now);

  /**
   * Adds updatedAfter to the arguments of the list read, and returns a single Information rather
   * than a list.
   */
  static final String getLatestInformation_ARGS = "infoKey, lang, now, updatedAfter";

  public Information getLatestInformation(String infoKey, String lang, java.sql.Timestamp now,
                                          java.util.Date updatedAfter);

}
