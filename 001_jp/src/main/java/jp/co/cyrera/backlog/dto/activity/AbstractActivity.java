/*
 * Wraps one stored project activity and its optional notification record, and renders them as a
 * JSON object string for the activity feed. toJson joins three pieces: the common fields filled
 * into FORMAT_JSON_BASE, an optional "link" object from the subclass's createLinkJson, and the
 * "content" value from the subclass's createContentJson. Subclasses read the stored content
 * through getContentJson or getContentJsonObject. Notification state comes only from whether a
 * notify record was passed in. The creation date is copied at construction and can be replaced
 * afterwards.
 */
package jp.co.cyrera.backlog.dto.activity;

import java.util.Date;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.UserIconUtil;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.tools.generic.DateTool;
import org.json.JSONException;
import org.json.JSONObject;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * 各種プロジェクト活動アクティビティの抽象クラス
 */
public abstract class AbstractActivity implements Activity {

  private static final long serialVersionUID = -6057218252519872195L;

  private static final String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss";

  /**
   * The JSON text of an empty string: two double-quote characters.
   */
  protected static final String EMPTY_JSON = "\"\"";

  /**
   * <ol>
   * <li>id：アクティビティID</li>
   * <li>type：ActivityType名</li>
   * <li>user/id：投稿者のユーザーID</li>
   * <li>user/user_id：投稿者のユーザー識別文字列（英数字）</li>
   * <li>user/name：投稿者のユーザー名</li>
   * <li>user/icon：投稿者のユーザーアイコンのパス</li>
   * <li>project/id：プロジェクトID</li>
   * <li>project/key：プロジェクトキー</li>
   * <li>project/name：プロジェクト名</li>
   * <li>created：作成日時(yyyy-MM-dd'T'HH:mm:ss)</li>
   * <li>notification：通知が設定されているか</li>
   * </ol>
   */
  protected static final String FORMAT_JSON_BASE = "\"id\": %d, \"type\": \"%s\", \"user\": { \"id\": %d, \"user_id\": \"%s\", \"name\": \"%s\", "
                                                   + "\"icon\": \"%s\" }, \"project\": { \"id\": %d, \"key\": \"%s\", \"name\": \"%s\" }, "
                                                   + "\"created\": \"%s\", \"notification\": %b";

  /**
   * <ol>
   * <li>link/url：リンクのURL</li>
   * <li>link/text：リンクのテキスト</li>
   * <li>link/title：リンクのタイトル（ポップアップ表示内容）</li>
   * </ol>
   */
  protected static final String FORMAT_JSON_LINK = "\"url\": \"%s\", \"text\": \"%s\", \"title\": \"%s\"";
  /**
   * A single logger named after the Activity interface, shared by every subclass.
   */
  protected static final Log    LOG              = LogFactory.getLog(Activity.class);

  private final ProjectActivity        projectActivity;
  private final ProjectActivityNotify  projectActivityNotify;

  /**
   * getDatetime formats this copy, not the entity's date, so a value set through setCreated
   * changes the "created" field in the JSON.
   */
  private Date created;

  private DateFormatUtil dateFormatUtil = new DateFormatUtil(new DateTool(), null);

  /**
   * Package-private, so instances come from ActivityType.convert. activity must be non-null
   * because its date is read here; notify may be null, which means no notification.
   */
  AbstractActivity(ProjectActivity activity, ProjectActivityNotify projectActivityNotify) {
    this.projectActivity = activity;
    this.projectActivityNotify = projectActivityNotify;
    created = activity.getCreated();
  }

  /**
   * The enum constant name, for example "ISSUE_CREATED", written into the "type" field.
   */
  public String getType() {
    return projectActivity.getActivityType().name();
  }

  /**
   * 活動詳細リンク情報のJSONを生成する
   * 
   * @return 活動詳細リンク情報のJSON
   */
  abstract String createLinkJson();

  // ---------------------------------------------------------------------------
  // Activityインターフェース実装
  // ---------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public Long getId() {
    return this.projectActivity.getId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toJson() {
    // Only JSONException is caught, so a content parse failure yields the error object, while a
    // null user or project still throws. With a blank link the result looks like {"id": 5, "type":
    // "...", ..., "notification": false, "content": {...}}.
    try {

      String json = createBaseJson();

      // リンクJSON生成
      String jsonLink = createLinkJson();
      // A blank link string leaves out the "link" key entirely rather than emitting an empty
      // object.
      if (StringUtils.isNotBlank(jsonLink)) {
        json += ", \"link\": {" + jsonLink + "}";
      }

      // コンテンツJSON生成
      return "{" + json + ", \"content\": " + createContentJson() + "}";

    } catch (JSONException e) {

      // 例外発生時はエラーを示すJSONを返す
      LOG.error("活動内容JSONの生成に失敗", e);
      // The error object carries only a type, so consumers can recognise a failed entry by its
      // type name.
      return "{\"type\": \"" + ActivityType.ERROR_ERROR.name() + "\"}";

    }
  }

  /**
   * The arguments fill the eleven placeholders in order. Free-text strings are JSON-escaped, while
   * the icon path and datetime are inserted as they are. user and project must be non-null.
   */
  String createBaseJson() {

    User user = this.getUser();
    Project project = this.getProject();

    return String.format(AbstractActivity.FORMAT_JSON_BASE, this.getId(), this.getType(), user.getId(), escape(user.getUserId()), escape(user.getName()),
      UserIconUtil.getBigIconPath(user.getIcon()), project.getId(), escape(project.getKey()), escape(project.getName()), this.getDatetime(),
      isNotification());
  }

  /**
   * 活動内容JSONを生成する
   * 
   * @return 活動内容JSON
   * @throws JSONException JSON変換例外
   */
  abstract String createContentJson() throws JSONException;

  public Project getProject() {
    return projectActivity.getProject();
  }

  public String getContentJson() {
    return projectActivity.getContentJson();
  }

  /**
   * Parsing is retried once after AjaxHelper.escapeControl. A second failure reaches the caller as
   * a JSONException, and through createContentJson it ends in toJson's error object.
   */
  public JSONObject getContentJsonObject() throws JSONException {
    String str = getContentJson();

    try {
      return new JSONObject(str);
    } catch (JSONException e) {
      // 制御文字をエスケープ
      LOG.info("JSON 変換に失敗したので、制御文字をエスケープしてリトライします");
      LOG.info(str);
      String escaped = AjaxHelper.escapeControl(str);
      return new JSONObject(escaped);
    }
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  public User getUser() {
    return projectActivity.getUser();
  }

  /**
   * True exactly when a notify record was given to the constructor.
   */
  @Override
  public boolean isNotification() {
    return projectActivityNotify != null;
  }

  @Override
  public Integer getNotificationReson() {
    if (projectActivityNotify == null) {
      return null;
    } else {
      return projectActivityNotify.getReason();
    }
  }

  /**
   * Uses FORMAT_DATETIME, an ISO-like local date and time without a zone.
   */
  public String getDatetime() {
    return dateFormatUtil.format(AbstractActivity.FORMAT_DATETIME, getCreated());
  }

  protected ProjectActivity getProjectActivity() {
    return projectActivity;
  }

  protected ProjectActivityNotify getProjectActivityNotify() {
    return projectActivityNotify;
  }

  /**
   * Applied to each free-text value before it is placed inside a quoted slot of a format string.
   */
  protected final static String escape(String str) {
    return AjaxHelper.escapeJson(str);
  }

  /**
   * A missing key gives an empty string. quote escapes the value and adds quotes, and the single
   * quote character at each end is then removed, leaving an escaped body ready to place inside a
   * quoted JSON string.
   */
  protected final static String getJsonString(JSONObject json, String key) throws JSONException {
    if (!json.has(key)) {
      return "";
    }
    String str = json.getString(key);
    String quoted = JSONObject.quote(str);
    // For the value a"b, quote returns "a\"b" and the substring is a\"b.
    return quoted.substring(1, quoted.length() - 1);
  }

  /**
   * The container is asked for the context on each call; a null context just leaves space null.
   */
  protected String getProjectIconPath(Project project) {
    BacklogContext backlogContext = (BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class);
    Space space = null;

    if (backlogContext != null) {
      space = backlogContext.getSpace();
    }

    // Order of preference: the project's own icon, then the space image action if the space has an
    // image, then the fixed default icon.
    if (project != null && StringUtils.isNotEmpty(project.getIcon())) {
      return project.getIcon();
    } else if (space != null && space.isImg()) {
      return "SpaceImage.action";
    } else {
      return "images/_newUI/icon/project_icons/01.png";
    }
  }
}
