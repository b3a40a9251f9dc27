/*
 * Exposes workflow status data to the view layer by delegating each getter to one of two injected
 * services. It keeps no state beyond those service references, which must be set before any getter
 * is called.
 */
package jp.co.cyrera.backlog.webwork.status;

import java.util.Arrays;
import java.util.List;

import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.WorkFlowService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.trickle.resource.Step;

public class StatusAction extends BaseAction {
  private static final long serialVersionUID = 596981001095117140L;

  private StatusService     statusService;
  private WorkFlowService   workFlowService;

  public void setStatusService(StatusService statusService) {
    this.statusService = statusService;
  }

  public void setWorkFlowService(WorkFlowService workFlowService) {
    this.workFlowService = workFlowService;
  }

  public List<Status> getAllStatuses() {
    return statusService.getStatuses();
  }

  public List<Status> getAvailableStatuses(Integer workId) {
    return workFlowService.getAvailableStatuses(workId);
  }

  public String getStatusLabel(Integer statusId) {
    return workFlowService.getStatusLabel(statusId);
  }

  /**
   * The service's array is wrapped as a fixed-size list backed by that array, so adding or
   * removing elements throws.
   */
  public List<Step> getHistory(Integer workItemId) {
    return Arrays.asList(workFlowService.getHistory(workItemId));
  }
}
