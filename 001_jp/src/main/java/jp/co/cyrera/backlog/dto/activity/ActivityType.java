/*
 * Maps the numeric activity type codes 1 to 26 and 99 to named constants, and each constant builds
 * the matching Activity subclass through convert. get turns a stored code back into a constant,
 * and convert then wraps a ProjectActivity and an optional notify record. The static group methods
 * return the codes of related constants, grouped by feature, for use as filters. Localized label
 * and message keys are built from the numeric code, not from the constant name.
 */
package jp.co.cyrera.backlog.dto.activity;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.util.TextProviderUtil;

/**
 * ActivityTypeのenum
 */
public enum ActivityType {
  /**
   * 課題の追加
   */
  ISSUE_CREATED(1) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      // Codes 1 to 4 and 17 all build IssueActivity, so those records differ only in the type name
      // the activity reports.
      return new IssueActivity(activity, notify);
    }
  },
  /**
   * 課題の更新
   */
  ISSUE_UPDATED(2) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new IssueActivity(activity, notify);
    }
  },
  /**
   * 課題へのコメント追加
   */
  ISSUE_COMMENTED(3) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new IssueActivity(activity, notify);
    }
  },
  /**
   * 課題の削除
   */
  ISSUE_DELETED(4) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new IssueActivity(activity, notify);
    }
  },
  /**
   * Wikiの追加
   */
  WIKI_CREATED(5) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      // Codes 5 to 7 share WikiActivity.
      return new WikiActivity(activity, notify);
    }
  },
  /**
   * Wikiの更新
   */
  WIKI_UPDATED(6) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new WikiActivity(activity, notify);
    }
  },
  /**
   * Wikiの削除
   */
  WIKI_DELETED(7) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new WikiActivity(activity, notify);
    }
  },
  /**
   * ファイルの追加
   */
  FILE_ADDED(8) {
    @Override
    public Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      // Codes 8 to 10 share FileActivity.
      return new FileActivity(activity, notify);
    }
  },
  /**
   * ファイルの更新
   */
  FILE_UPDATED(9) {
    @Override
    public Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new FileActivity(activity, notify);
    }
  },
  /**
   * ファイルの削除
   */
  FILE_DELETED(10) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new FileActivity(activity, notify);
    }
  },
  /**
   * Subversionコミット
   */
  SVN_COMMITTED(11) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      // The only Subversion type, and the only code in getSvnActivityTypes.
      return new SvnActivity(activity, notify);
    }
  },
  /**
   * Gitコミット
   */
  GIT_PUSHED(12) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      // GitActivity attaches a commit link to each revision instead of a top-level link.
      return new GitActivity(activity, notify);
    }
  },
  /**
   * Gitリポジトリの作成
   */
  GIT_REPOSITORY_CREATED(13) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      // GitRepositoryActivity passes the stored content through unchanged and builds its link from
      // the repository name.
      return new GitRepositoryActivity(activity, notify);
    }
  },
  /**
   * 一括更新
   */
  ISSUE_MULTI_UPDATED(14) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      // Bulk updates use their own class rather than IssueActivity, although code 14 is grouped
      // with the issue codes.
      return new IssueMultiUpdateActivity(activity, notify);
    }
  },
  /**
   * プロジェクトユーザー追加
   */
  PROJECT_USER_ADDED(15) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      // Codes 15 and 16 share ProjectUserActivity.
      return new ProjectUserActivity(activity, notify);
    }
  },
  /**
   * プロジェクトユーザー削除
   */
  PROJECT_USER_DELETED(16) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new ProjectUserActivity(activity, notify);
    }
  },
  /**
   * 通知課題
   */
  ISSUE_NOTIFY_ADD(17) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      // Issue notification entries are rendered the same way as other issue activities.
      return new IssueActivity(activity, notify);
    }
  },
  /**
   * Pull Requestの追加
   */
  PULL_REQUEST_CREATED(18) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      // Codes 18 to 21 share PullRequestActivity. getGitActivityTypes groups these codes with the
      // Git codes.
      return new PullRequestActivity(activity, notify);
    }
  },
  /**
   * Pull Requestの更新
   */
  PULL_REQUEST_UPDATED(19) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new PullRequestActivity(activity, notify);
    }
  },
  /**
   * Pull Requestへのコメント追加
   */
  PULL_REQUEST_COMMENTED(20) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new PullRequestActivity(activity, notify);
    }
  },
  /**
   * Pull Requestの削除
   */
  PULL_REQUEST_DELETED(21) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new PullRequestActivity(activity, notify);
    }
  },
  /**
   * マイルストーンの追加
   */
  VERSION_CREATED(22) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      // Codes 22 to 24 share VersionActivity and make up the milestone group.
      return new VersionActivity(activity, notify);
    }
  },
  /**
   * マイルストーンの更新
   */
  VERSION_UPDATED(23) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new VersionActivity(activity, notify);
    }
  },
  /**
   * マイルストーンの削除
   */
  VERSION_DELETED(24) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new VersionActivity(activity, notify);
    }
  },
  /**
   * プロジェクト拠点の追加
   */
  PROJECT_PARTY_ADDED(25) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      // Codes 25 and 26 share ProjectPartyActivity.
      return new ProjectPartyActivity(activity, notify);
    }
  },
  /**
   * プロジェクト拠点の削除
   */
  PROJECT_PARTY_DELETED(26) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      return new ProjectPartyActivity(activity, notify);
    }
  },
  /**
   * 処理エラー
   */
  ERROR_ERROR(99) {
    @Override
    public final Activity convert(ProjectActivity activity, ProjectActivityNotify notify) {
      // ERROR_ERROR has no Activity form. Its name is only written as the type of the fallback
      // JSON in AbstractActivity.toJson, and it belongs to no group.
      throw new UnsupportedOperationException("Not used");
    }
  };

  /**
   * EnumからActivityインスタンスを生成
   * 
   * @param activity ProjectActivityインスタンス
   * @param notify 通知対象アクティビティに関するデータ
   * 
   * @return Activityインスタンス
   */
  public abstract Activity convert(ProjectActivity activity, ProjectActivityNotify notify);

  /**
   * idからActivityTypeを取得する
   * 
   * @return ActivityType
   */
  public static ActivityType get(Integer id) {
    // A null or unknown code gives null, so callers must check the result before calling convert.
    // The Integer is unboxed, so the comparison is by value: get(12) returns GIT_PUSHED and
    // get(27) returns null.
    if (id == null) {
      return null;
    } else {
      for (ActivityType activityType : values()) {
        // A linear scan over all constants, so the first constant with a matching code wins.
        if (id == activityType.id) {
          return activityType;
        }
      }
    }
    return null;
  }

  /**
   * コンストラクタ
   * 
   * @param id ID
   */
  private ActivityType(int id) {
    // Each constant passes its fixed code, which get and the group arrays depend on.
    this.id = id;
  }

  /**
   * IDを取得する
   * 
   * @return ID
   */
  public int getId() {
    return id;
  }

  /**
   * ログイン言語に変換したActivityTypeラベルを取得する
   * 
   * @return ログイン言語の[ActivityTypeラベル]
   */
  public String getLocalizedLabel() {
    // The text key is built from the code, for example "lbl.activityType.3" for ISSUE_COMMENTED.
    return TextProviderUtil.getTextProvider().getText("lbl.activityType." + getId());
  }

  /**
   * ログイン言語に変換したActivityTypeメッセージを取得する
   * 
   * @return ログイン言語の[ActivityTypeメッセージ]
   */
  public String getLocalizedMessage() {
    // For example "msg.activityType.3" for ISSUE_COMMENTED.
    return TextProviderUtil.getTextProvider().getText("msg.activityType." + getId());
  }

  /**
   * Gitに関する活動アクティビティのID
   */
  public static Integer[] getGitActivityTypes() {
    // Each call builds a new array, so a caller may change it. The codes are 12, 13 and 18 to 21.
    return new Integer[] {
      GIT_PUSHED.getId(),
      GIT_REPOSITORY_CREATED.getId(),
      PULL_REQUEST_CREATED.getId(),
      PULL_REQUEST_UPDATED.getId(),
      PULL_REQUEST_COMMENTED.getId(),
      PULL_REQUEST_DELETED.getId()
    };
  }

  /**
   * 課題に関する活動アクティビティのID
   */
  public static Integer[] getIssueActivityTypes() {
    // Codes 1 to 4, 14 and 17.
    return new Integer[] {
      ISSUE_CREATED.getId(),
      ISSUE_UPDATED.getId(),
      ISSUE_COMMENTED.getId(),
      ISSUE_DELETED.getId(),
      ISSUE_MULTI_UPDATED.getId(),
      ISSUE_NOTIFY_ADD.getId()
    };
  }

  /**
   * Wikiに関する活動アクティビティのID
   */
  public static Integer[] getWikiActivityTypes() {
    // Codes 5, 6 and 7.
    return new Integer[] {
      WIKI_CREATED.getId(),
      WIKI_UPDATED.getId(),
      WIKI_DELETED.getId()
    };
  }

  /**
   * 共有ファイルに関する活動アクティビティのID
   */
  public static Integer[] getFileActivityTypes() {
    // Codes 8, 9 and 10.
    return new Integer[] {
      FILE_ADDED.getId(),
      FILE_UPDATED.getId(),
      FILE_DELETED.getId()
    };
  }

  /**
   * Subversionに関する活動アクティビティのID
   */
  public static Integer[] getSvnActivityTypes() {
    // Code 11 only.
    return new Integer[] { SVN_COMMITTED.getId() };
  }

  /**
   * 参加者に関する活動アクティビティのID
   */
  public static Integer[] getProjectUserTypes() {
    // Codes 15 and 16.
    return new Integer[] {
      PROJECT_USER_ADDED.getId(),
      PROJECT_USER_DELETED.getId()
    };
  }

  /**
   * マイルストーンに関する活動アクティビティのID
   */
  public static Integer[] getMilestoneTypes() {
    // Codes 22, 23 and 24, taken from the VERSION constants.
    return new Integer[] {
      VERSION_CREATED.getId(),
      VERSION_UPDATED.getId(),
      VERSION_DELETED.getId()
    };
  }

  /**
   * プロジェクト拠点に関する活動アクティビティのID
   */
  public static Integer[] getProjectPartyTypes() {
    // Codes 25 and 26.
    return new Integer[] {
      PROJECT_PARTY_ADDED.getId(),
      PROJECT_PARTY_DELETED.getId()
    };
  }

  // 変数 ======================================================================

  /** ID */
  private int id;
}
