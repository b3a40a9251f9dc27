/*
 * Star row extended with its Project, which is read through the RELNO/RELKEYS join constants.
 * getAwardUser() returns the inherited award user under another name.
 */
package jp.co.cyrera.backlog.dto;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Star;
import jp.co.cyrera.backlog.entity.User;

/**
 * まだ通知していないスター。スターを付けた人 (presenter)、付けられた人 (award) と
 * プロジェクトを結合して読む。
 */
public class StarNotifyDto extends Star {

    private static final long serialVersionUID = 1L;

    /**
     * The relation number and key pair join this row's PROJECT_ID to the project's ID.
     */
    public static final int project_RELNO = 2;
    public static final String project_RELKEYS = "PROJECT_ID:ID";

    private Project project;

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * @return スターを付けられたユーザー (通知の宛先)
     */
    public User getAwardUser() {
        return getAward();
    }
}
