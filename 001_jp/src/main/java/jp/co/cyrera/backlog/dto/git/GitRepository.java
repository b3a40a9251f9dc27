/*
 * Serializable bean that carries one repository and its URLs to views. Every value is set from
 * outside, including updated and pushed. This class does not derive updated from settingUpdated or
 * pushed from anything.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

/**
 * 画面・テンプレートに渡す Git リポジトリ。repository テーブルの行に、クローン用 URL と
 * 最終プッシュの情報を加えたもの。
 */
public class GitRepository implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String description;
    private String hookUrl;
    private String httpUrl;
    private String sshUrl;
    /** リポジトリ設定の更新日時 */
    private Timestamp settingUpdated;
    /** 最終プッシュ日時 (プッシュがなければ設定の更新日時) */
    private Date updated;
    /** 一度でもプッシュされたか */
    private boolean pushed;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHookUrl() {
        return hookUrl;
    }

    public void setHookUrl(String hookUrl) {
        this.hookUrl = hookUrl;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public String getSshUrl() {
        return sshUrl;
    }

    public void setSshUrl(String sshUrl) {
        this.sshUrl = sshUrl;
    }

    public Timestamp getSettingUpdated() {
        return settingUpdated;
    }

    public void setSettingUpdated(Timestamp settingUpdated) {
        this.settingUpdated = settingUpdated;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public boolean isPushed() {
        return pushed;
    }

    public void setPushed(boolean pushed) {
        this.pushed = pushed;
    }
}
