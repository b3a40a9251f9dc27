/*
 * Asks the user to choose MySQL or PostgreSQL and records the choice as "MySQL" or "PostgreSQL"
 * under the database key. The context is then passed to setting on the strategy that
 * DataBaseStrategyFactory creates for that name.
 */
package jp.co.cyrera.peapatch.job.database;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;

public class SelectDataBaseJob extends AbstractCommonJob {

  private  String failure;

  public SelectDataBaseJob(String success, String failure) {
    super(success);
    this.failure = failure;
  }

  @Override
  public String execute(IInput input, IDisplay display, PeapatchContext context) {
    display.print(I18NUtils.i18n("select_your_database"));
    display.print("( m<MySQL> / p<PostgreSQL> ) ");
    final String answer = input.read("");

    // A null read returns failure with no message. An unrecognised answer prints a retry prompt
    // first. Answers match case-insensitively, so "M" selects MySQL.
    if (null == answer) {
      return failure;
    } else if (answer.equalsIgnoreCase("p")) {
      context.put("database", "PostgreSQL");
    } else if (answer.equalsIgnoreCase("m")) {
      context.put("database", "MySQL");
    } else {
      display.print("\n<!> " + I18NUtils.i18n("select_your_database_again"));
      return failure;
    }
    display.print(I18NUtils.i18n("selected_database", context.get("database")));
    DataBaseStrategyFactory.create((String) context.get("database")).setting(context);
    return success;
  }
}
