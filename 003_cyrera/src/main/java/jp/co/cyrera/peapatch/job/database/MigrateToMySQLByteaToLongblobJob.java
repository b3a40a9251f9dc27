/*
 * Turns binary columns that still hold hex text into real bytes after data has been loaded into
 * MySQL, one table at a time. connect loads the driver from jdbc_jar_path, forces socketTimeout to
 * 0 and appends session options to the URL. perform turns autocommit off and reads each table's
 * ids through one shared Statement. It passes the ids to a batch helper that runs the UNHEX update
 * per id, executing in batches and committing in chunks. Any exception makes perform return false,
 * and chunks committed before the failure stay applied.
 */
package jp.co.cyrera.peapatch.job.database;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.DBUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;

public class MigrateToMySQLByteaToLongblobJob extends AbstractDataBaseJob {

  public MigrateToMySQLByteaToLongblobJob(String success, String alert, String setting) {
    super(success, alert, setting);
  }

  @Override
  protected Connection connect(PeapatchContext context) throws SQLException {
    final Driver driver = DBUtils
      .createDriver(
        getClass().getClassLoader(),
        "file://" + context.get("jdbc_jar_path"),
        (String) context.get("databaseDriverClassName")
      );

    final Properties info = new Properties();
    info.put("user", context.get("databaseUser"));
    info.put("password", context.get("databasePassword"));
    String url = context.get("databaseURL").toString();
    // socketTimeout=0 means no read timeout for MySQL Connector/J. The appended options turn
    // foreign key checks off for the session and let the driver rewrite batches into multi-row
    // statements.
    url = url.replaceAll("(socketTimeout=[0-9]+)", "socketTimeout=0");
    url += "&sessionVariables=FOREIGN_KEY_CHECKS=0&rewriteBatchedStatements=true";
    final Connection connection = driver.connect(url, info);

    return connection;
  }

  @Override
  protected boolean perform(Connection connection, IInput input, IDisplay display, PeapatchContext context) {
    display.print(I18NUtils.i18n("starting_to_database_type_conversion"));
    Statement statement = null;
    try {
      // With autocommit off, commits happen only where the batch helpers call commit.
      connection.setAutoCommit(false);
      statement = connection.createStatement();
      //0x形式からbinaryに変換する必要があるテーブルを順次処理する
      executeLongBatch(connection, longIds(statement, "select id from job_blob_parameter"), "update job_blob_parameter SET data = UNHEX(SUBSTRING(data, 3)), updated = updated where id=?");
      // MySQL SUBSTRING is 1-based, so position 3 drops the first two characters. For example,
      // "0x4142" becomes "4142", and UNHEX turns that into the two bytes 0x41 0x42. The updated
      // column is explicitly assigned its own value, so an ON UPDATE default, if the column has
      // one, does not change it.
      executeBatchPerSize(connection, idsAndSizes(statement, "select id, size from attachment"), "update attachment SET content = UNHEX(SUBSTRING(content, 3)), updated = updated where id=?");
      executeBatchPerSize(connection, idsAndSizes(statement, "select id, size from page_attachment"), "update page_attachment SET content = UNHEX(SUBSTRING(content, 3)), updated = updated where id=?");
      // issue_post_mail_source is read without a size column, so it uses count-only batching. Its
      // created column is self-assigned in the same way.
      executeIntegerBatch(connection, ids(statement, "select id from issue_post_mail_source"), "update issue_post_mail_source SET mail_source = UNHEX(SUBSTRING(mail_source, 3)), created = created where id=?");
      executeBatchPerSize(connection, idsAndSizes(statement, "select id, size from temporary_attachment"), "update temporary_attachment SET content = UNHEX(SUBSTRING(content, 3)), updated = updated where id=?");
      display.print(I18NUtils.i18n("success_database_type_conversion"));
      return true;
    } catch (SQLException e) {
      log(context, Level.WARNING, "failure create table", e);
      log(context, Level.WARNING, "error code -> {0}", e.getErrorCode());
    } catch (Exception e) {
      display.print(I18NUtils.i18n("unable_to_connect_properly_check_database"));
      log(context, Level.WARNING, I18NUtils.i18n("unable_to_create_table"), e);
    } finally {
      DBUtils.close(statement);
    }
    display.print(I18NUtils.i18n("failure_database_type_conversion"));
    return false;
  }

  private List<Integer> ids(Statement statement, String selectSql) throws SQLException {
    // Executing a new query on the shared Statement closes the previous ResultSet. That is why
    // each list is read to the end before the next select runs.
    final ResultSet rs = statement.executeQuery(selectSql);
    List<Integer> ids = new ArrayList<>();
    while (rs.next()) {
      ids.add(rs.getInt(1));
    }
    return ids;
  }

  private List<Long> longIds(Statement statement, String selectSql) throws SQLException {
    final ResultSet rs = statement.executeQuery(selectSql);
    List<Long> longIds = new ArrayList<>();
    while (rs.next()) {
      longIds.add(rs.getLong(1));
    }
    return longIds;
  }

  private List<IdAndSize> idsAndSizes(Statement statement, String selectSql) throws SQLException {
    final ResultSet rs = statement.executeQuery(selectSql);
    List<IdAndSize> idsAndSizes = new ArrayList<>();
    while (rs.next()) {
      // getInt returns 0 for a NULL size, so such a row adds nothing to the running batch size.
      idsAndSizes.add(new IdAndSize(rs.getInt(1), rs.getInt(2)));
    }
    return idsAndSizes;
  }

  private static int BATCH_EXEC_COUNT = 100;
  private static int COMMIT_EXEC_COUNT = 10000;
  /**
   * 10 * 1024 * 1024 = 10,485,760, the summed size column value at which a batch is flushed early.
   */
  private static int BYTE_OF_10M = 10 * 1024 * 1024;

  /**
   * Runs the batch at 100 rows, at the last row, or when adding the next row's size would reach
   * BYTE_OF_10M. It commits after 10,000 rows since the last commit, or on the same last-row and
   * size conditions. Example with 4 MiB rows: after row 1 the next sum is 8 MiB, so nothing runs.
   * After row 2 it would be 12 MiB, so both updates execute and commit together.
   */
  private void executeBatchPerSize(Connection connection, List<IdAndSize> idsAndSizes, String updateSql) throws SQLException {
    if (idsAndSizes.size() == 0) return;
    PreparedStatement preparedStatement = null;
    int loop = 0;
    int batchSize = 0;
    int batchCount = 0;
    int commitCount = 0;
    int recordCount = idsAndSizes.size();
    try {
      preparedStatement = connection.prepareStatement(updateSql);
      for (IdAndSize idAndSize : idsAndSizes) {
        preparedStatement.setInt(1, idAndSize.id);
        preparedStatement.addBatch();
        batchSize += idAndSize.size;
        loop++;
        batchCount++;
        commitCount++;
        boolean isLastRecord = isLastRecord(loop, recordCount);
        // loop already indexes the following element, and the last-record check stops get(loop)
        // from reading past the end.
        int nextBatchSize = batchSize + (isLastRecord ? 0 : idsAndSizes.get(loop).size);
        if (batchCount == BATCH_EXEC_COUNT || isLastRecord || nextBatchSize >= BYTE_OF_10M) {
          preparedStatement.executeBatch();
          batchCount = 0;
          batchSize = 0;
        }
        if (commitCount == COMMIT_EXEC_COUNT || isLastRecord || nextBatchSize >= BYTE_OF_10M) {
          connection.commit();
          commitCount = 0;
        }
      }
    } finally {
      DBUtils.close(preparedStatement);
    }
  }

  private boolean isLastRecord(int count, int recordCount) {
    return count == recordCount;
  }


  /**
   * Example with 250 ids: the batch executes after 100, 200 and 250 ids, and the only commit comes
   * at 250.
   */
  private void executeIntegerBatch(Connection connection, List<Integer> ids, String updateSql) throws SQLException {
    if (ids.size() == 0) return;
    PreparedStatement preparedStatement = null;
    int cnt = 0;
    try {
      preparedStatement = connection.prepareStatement(updateSql);
      for (Integer id : ids) {
        preparedStatement.setInt(1, id);
        preparedStatement.addBatch();
        cnt++;
        if (cnt % BATCH_EXEC_COUNT == 0 || isLastRecord(cnt, ids.size())) {
          preparedStatement.executeBatch();
        }
        if (cnt % COMMIT_EXEC_COUNT == 0 || isLastRecord(cnt, ids.size())) {
          connection.commit();
        }
      }
    } finally {
      DBUtils.close(preparedStatement);
    }
  }

  /**
   * Same counting as executeIntegerBatch, but it binds long ids.
   */
  private void executeLongBatch(Connection connection, List<Long> ids, String updateSql) throws SQLException {
    if (ids.size() == 0) return;
    PreparedStatement preparedStatement = null;
    int cnt = 0;
    try {
      preparedStatement = connection.prepareStatement(updateSql);
      for (Long id : ids) {
        preparedStatement.setLong(1, id);
        preparedStatement.addBatch();
        cnt++;
        if (cnt % BATCH_EXEC_COUNT == 0 || isLastRecord(cnt, ids.size())) {
          preparedStatement.executeBatch();
        }
        if (cnt % COMMIT_EXEC_COUNT == 0 || isLastRecord(cnt, ids.size())) {
          connection.commit();
        }
      }
    } finally {
      DBUtils.close(preparedStatement);
    }
  }

  /**
   * Holds one row read by idsAndSizes. Both fields come from getInt, so they are never null when
   * unboxed.
   */
  private class IdAndSize {
    private Integer id;
    private Integer size;

    private IdAndSize(Integer id, Integer size) {
      this.id = id;
      this.size = size;
    }
  }
}
