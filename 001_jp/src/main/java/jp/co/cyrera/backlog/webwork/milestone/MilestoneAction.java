/*
 * Returns the milestone versions of a project through the injected MilestoneService; a null
 * project id gets an empty list without calling the service.
 */
package jp.co.cyrera.backlog.webwork.milestone;

import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class MilestoneAction extends BaseAction {

  private static final long serialVersionUID = -1264013983754590898L;

  private MilestoneService milestoneService;

  public void setMilestoneService(MilestoneService milestoneService) {
    this.milestoneService = milestoneService;
  }

  public List<Version> getMilestones(Integer projectId) {
    if (projectId == null) {
      return Collections.emptyList();
    }
    return milestoneService.getMilestones(projectId);
  }
}
