/*
 * Serves mail-post logs: lookups of logs and mail sources go straight to the two DAOs, while
 * outputMailSource streams the stored raw mail through plain JDBC using the inner
 * MailSourceSession. That session keeps its connection, statement and result set open until the
 * copy finishes. getErrorLog turns the JSON error list stored on a log into message text through
 * the caller's TextProvider, pushing named arguments onto the current ActionContext's OGNL value
 * stack when needed. The DAOs, the data source and the log retention day count are supplied
 * through setters.
 */
package jp.co.cyrera.backlog.service.issuepostmail.impl;

import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.TextProvider;
import com.opensymphony.xwork.util.OgnlValueStack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.IssuePostMailLogDao;
import jp.co.cyrera.backlog.dao.IssuePostMailSourceDao;
import jp.co.cyrera.backlog.dto.FindIssuePostMailLogCondition;
import jp.co.cyrera.backlog.dto.issuepostmail.IssuePostMailLogError;
import jp.co.cyrera.backlog.entity.IssuePostMailLog;
import jp.co.cyrera.backlog.entity.IssuePostMailSource;
import jp.co.cyrera.backlog.service.impl.BaseService;
import jp.co.cyrera.backlog.service.issuepostmail.IssuePostMailLogService;
import jp.co.cyrera.backlog.util.json.IssuePostMailLogConverter;

import org.json.JSONException;
import org.seasar.framework.util.ConnectionUtil;
import org.seasar.framework.util.ResultSetUtil;

/**
 * 課題投稿メールログ用のサービス
 */
public class IssuePostMailLogServiceImpl extends BaseService implements IssuePostMailLogService {
  private IssuePostMailLogDao issuePostMailLogDao;

  private IssuePostMailSourceDao issuePostMailSourceDao;

  private DataSource dataSource;

  /**
   * Only stored here and handed back by getLogLimitDays, and nothing else in this class reads it.
   */
  private Integer logLimitDays;

  public void setIssuePostMailLogDao(IssuePostMailLogDao issuePostMailLogDao) {
    this.issuePostMailLogDao = issuePostMailLogDao;
  }

  public void setIssuePostMailSourceDao(IssuePostMailSourceDao issuePostMailSourceDao) {
    this.issuePostMailSourceDao = issuePostMailSourceDao;
  }

  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public void setLogLimitDays(Integer logLimitDays) {
    this.logLimitDays = logLimitDays;
  }

  @Override
  public Integer getLogLimitDays() {
    return this.logLimitDays;
  }

  @Override
  public List<IssuePostMailLog> findByCondition(FindIssuePostMailLogCondition condition) {
    return issuePostMailLogDao.findByCondition(condition);
  }

  @Override
  public IssuePostMailLog getLogById(Integer id) {
    return issuePostMailLogDao.getById(id);
  }

  @Override
  public IssuePostMailSource getMailSourceByIssuePostMailLogId(Integer id)
  {
    // The returned entity's id is the key that outputMailSource later passes to MailSourceSession
    // to read the mail body.
    return issuePostMailSourceDao
        .getByIssuePostMailLogIdWithoutMailSource(id);
  }

  @Override
  public void outputMailSource(OutputStream out, IssuePostMailSource mailSource) {

    // Copies in 1024-byte chunks so that the whole mail never has to be held in memory at once.
    final int buffSize = 1024;
    MailSourceSession session = new MailSourceSession(dataSource);
    InputStream stream = null;
    try {
      stream = session.getMailSource(mailSource.getId());
      byte[] buff = new byte[buffSize];
      int size = 0;
      while (-1 != (size = stream.read(buff))) {
        out.write(buff, 0, size);
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      // IO and SQL failures are both logged and rethrown as the same unchecked
      // BacklogRuntimeException carrying one message key, so callers see a single kind of error.
      throw new BacklogRuntimeException("err.issuepostmail.output.mailsource");
    } catch (SQLException e) {
      log.error(e.getMessage(), e);
      throw new BacklogRuntimeException("err.issuepostmail.output.mailsource");
    } finally {
      // The stream is closed first and the session last, keeping to the rule on
      // MailSourceSession.close that the stream must be fully read before the session is closed.
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          log.error(e.getMessage(), e);
        }
      }
      session.close();
    }
  }

  @Override
  public List<String> getErrorLog(String errorJson, TextProvider textProvider)
      throws JSONException, ParseException {
    List<String> errorLogs = new ArrayList<String>();
    List<IssuePostMailLogError> errors = IssuePostMailLogConverter.createErrors(errorJson);
    for (IssuePostMailLogError error : errors) {

      String key = error.getKey();
      List<Object> args = error.getArgs();
      Map<String, String> varArgs = error.getVarArgs();
      // Picks one of three forms: no arguments, positional args, or named varArgs. When both args
      // and varArgs are present, args are used and varArgs are ignored.
      if (args == null && varArgs == null) {
        // 引数のないエラーは、そのままテキストを取得する
        String errorLog = textProvider.getText(key);
        errorLogs.add(errorLog);
      } else {
        // 引数がある場合は、引数ありのテキストとして取得する

        if (args != null) {
          // 通常の引数の場合は、直接引数ありのテキストとして取得する
          String errorLog = textProvider.getText(key, args);
          errorLogs.add(errorLog);
        } else if (varArgs != null) {
          /*
           * 名前付きの引数を使用する場合は、Mapの引数をOGNLの値スタックにプッシュする
           * プッシュすることで、ロケールメッセージ内の引数として利用可能になる
           */
          OgnlValueStack stack = ActionContext.getContext().getValueStack();
          // The map sits on top of the value stack only for this one getText call, so that message
          // placeholders can resolve its keys. Popping it right afterwards keeps it out of later
          // lookups.
          stack.push(varArgs);
          String errorLog = textProvider.getText(key);
          stack.pop();
          errorLogs.add(errorLog);
        }

      }
    }

    // An empty error list gives an empty result. Otherwise there is one string for each parsed
    // error, in the same order.
    return errorLogs;
  }

  /**
   * メールソースのセッション
   */
  class MailSourceSession {

    private static final String SELECT_SQL =
        "SELECT ID, MAIL_SOURCE AS SOURCE FROM issue_post_mail_source WHERE ID = ?";

    /** データソース */
    private final DataSource dataSource;

    /** コネクション */
    private Connection connection;

    /** ステートメント */
    private PreparedStatement statement;

    /** リザルトセット */
    private ResultSet resultSet;

    /**
     * コンストラクタ
     * 
     * @param dataSource データソース
     */
    MailSourceSession(DataSource dataSource) {
      this.dataSource = dataSource;
    }

    /**
     * 指定したIDに紐づくメールソースを取得する
     * 
     * @param id メールソースID
     * @return メールソースに対するInputStream
     * @throws SQLException
     */
    public InputStream getMailSource(Integer id) throws SQLException {
      InputStream inputStream = null;

      // Connection, statement and result set are kept in fields rather than closed here, because
      // the returned stream depends on them. close() releases them.
      connection = dataSource.getConnection();
      statement = connection.prepareStatement(SELECT_SQL);
      statement.setInt(1, id);

      resultSet = statement.executeQuery();
      // Returns null when no row matches. If several rows matched, the blob of the last row would
      // be the one returned.
      while (resultSet.next()) {
        Blob blob = resultSet.getBlob("SOURCE");
        inputStream = blob.getBinaryStream();
      }

      return inputStream;
    }

    /**
     * Closes the result set and statement before the connection. Call only after the stream has
     * been fully read.
     */
    public void close() {
      // The nested finally blocks make sure that a failure while closing the result set or the
      // statement still lets the connection be closed.
      try {
        ResultSetUtil.close(resultSet);
      } finally {
        try {
          if (statement != null) {
            statement.close();
          }
        } catch (SQLException e) {
          // Errors from closing the statement are only logged, so close() never throws
          // SQLException into outputMailSource's finally block.
          log.error(e.getMessage(), e);
        } finally {
          ConnectionUtil.close(connection);
        }
      }
    }
  }

}
