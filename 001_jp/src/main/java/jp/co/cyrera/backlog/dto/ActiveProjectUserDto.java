/*
 * A User with one extra flag that marks whether that user is a project leader.
 */
package jp.co.cyrera.backlog.dto;

import jp.co.cyrera.backlog.entity.User;

public class ActiveProjectUserDto extends User {

  private static final long serialVersionUID = -5510646660515867106L;

  private boolean           projectLeader;

  public boolean isProjectLeader() {
    return projectLeader;
  }

  public void setProjectLeader(boolean projectLeader) {
    this.projectLeader = projectLeader;
  }

}
