/*
 * Checks whether the target database already holds data by counting the rows in the space table.
 * perform returns false only after it finds a nonzero count and prints the not-empty message. An
 * empty table, a missing result row, or any exception (logged at WARNING) all return true.
 */
package jp.co.cyrera.peapatch.job.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.DBUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;

public class MigrateToMySQLCheckEmpty extends AbstractDataBaseJob {

  public MigrateToMySQLCheckEmpty(String success, String alert, String setting) {
    super(success, alert, setting);
  }

  @Override
  protected boolean perform(Connection connection, IInput input, IDisplay display, PeapatchContext context) {
    Statement statement = null;
    try {
      statement = connection.createStatement();
      final ResultSet resultSet = statement.executeQuery("select count(*) from space");
      // count(*) normally yields one row, so this is a guard. A missing row is treated like an
      // empty table.
      if (!resultSet.next()) {
        return true;
      }
      final int count = resultSet.getInt(1);
      if (count == 0) {
        return true;
      }
      display.print(I18NUtils.i18n("database_was_not_empty"));

    } catch (SQLException e) {
      log(context, Level.WARNING, "failure execute select space", e);
      log(context, Level.WARNING, "error code -> {0}", e.getErrorCode());
      // A failed query is logged but still returns true, the same as an empty database.
      return true;
    } catch (Exception e) {
      log(context, Level.WARNING, "it couldn't connect to the database.", e);
      return true;
    } finally {
      DBUtils.close(statement);
    }
    return false;
  }

}
