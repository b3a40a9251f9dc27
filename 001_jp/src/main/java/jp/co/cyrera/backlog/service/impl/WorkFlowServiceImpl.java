/*
 * Maps issue statuses onto a workflow engine. Each method creates a WorkFlow from the issue.wf
 * definition through the factory, then queries or drives a work item's current steps. Status ids
 * are step numbers: the step reached by a transition's "success" result is the status it leads to,
 * and the first current activity's step is the current status. Switching matches transitions by
 * id, while getTransitionId matches them by target step.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.service.WorkFlowService;
import jp.co.cyrera.trickle.process.Activity;
import jp.co.cyrera.trickle.process.Result;
import jp.co.cyrera.trickle.process.Transition;
import jp.co.cyrera.trickle.resource.Step;
import jp.co.cyrera.trickle.workflow.WorkFlow;
import jp.co.cyrera.trickle.workflow.WorkflowFactory;

public class WorkFlowServiceImpl extends BaseService implements WorkFlowService {

    /**
     * No WorkFlow is kept in a field; every method creates a new one from this definition name.
     */
    public static final String WORK_FLOW_FILE_NAME = "issue.wf";

    private WorkflowFactory workflowFactory;

    public void setWorkflowFactory(WorkflowFactory workflowFactory) {
        this.workflowFactory = workflowFactory;
    }

    @Override
    public Integer createWorkItem(Integer workItemId) {
        WorkFlow workFlow = workflowFactory.create(WORK_FLOW_FILE_NAME);
        workFlow.createWorkItem(workItemId);

        Activity[] activities = workFlow.getAvailableCurrentActivities(workItemId);
        // The first current activity's step becomes the new item's initial status id; element 0 is
        // read without a length check.
        return new Integer(activities[0].getStep());
    }

    @Override
    public List<Status> getAvailableStatuses(Integer workItemId) {
        List<Status> availableStatuses = new ArrayList<Status>();
        WorkFlow workFlow = workflowFactory.create(WORK_FLOW_FILE_NAME);
        Transition[] transitions = workFlow.getAvailableCurrentTransitions(workItemId);
        for (int i = 0; i < transitions.length; i++) {
            Status status = new Status();
            // The status id is the step reached by the "success" result, and the label is the
            // transition's name.
            status.setId(new Integer(transitions[i].getResult("success").getStep()));
            status.setLabel(transitions[i].getName());
            availableStatuses.add(status);
        }
        return availableStatuses;
    }

    @Override
    public Integer switchStatus(Integer workItemId, Integer actionId) {
        WorkFlow workFlow = workflowFactory.create(WORK_FLOW_FILE_NAME);
        boolean canSwitch = false;
        Transition[] transitions = workFlow.getAvailableCurrentTransitions(workItemId);
        for (Transition transition : transitions) {
            // Only transitions available from the current step are accepted. Unboxing a null
            // actionId throws a NullPointerException.
            if (transition.getId() == actionId.intValue()) {
                canSwitch = true;
                break;
            }
        }
        if (!canSwitch) {
            throw new BacklogRuntimeException("err.cannotSwitchStatus");
        }
        // After the action runs, the first current activity's step is returned as the new status
        // id.
        workFlow.doAction(workItemId, actionId, null);
        Activity[] activities = workFlow.getAvailableCurrentActivities(workItemId);
        return new Integer(activities[0].getStep());
    }

    @Override
    public void changeOwner(Integer workItemId, Integer userId) {
        WorkFlow workFlow = workflowFactory.create(WORK_FLOW_FILE_NAME);
        // Only the first current step is reassigned. It is removed, then re-added with its own
        // step id in both step positions and the user id as a string.
        Step currentStep = workFlow.getCurrentSteps(workItemId)[0];
        workFlow.removeCurrentStep(workItemId, currentStep.getStepId());
        workFlow.addCurrentStep(workItemId, currentStep.getStepId(), currentStep.getStepId(), userId.toString());
    }

    @Override
    public Step[] getHistory(Integer workItemId) {
        WorkFlow workFlow = workflowFactory.create(WORK_FLOW_FILE_NAME);
        return workFlow.getHistory(workItemId);
    }

    @Override
    public String getStatusLabel(Integer statusId) {
        WorkFlow workFlow = workflowFactory.create(WORK_FLOW_FILE_NAME);
        // statusId is used as the activity id, and that activity's status text is returned as the
        // label.
        return workFlow.getActivity(statusId).getStatus();
    }

    @Override
    public Integer getTransitionId(Integer workItemId, Integer statusId) {
        // Null inputs return null before any workflow is created.
        if (workItemId == null || statusId == null) {
            return null;
        }
        WorkFlow workFlow = workflowFactory.create(WORK_FLOW_FILE_NAME);
        Transition[] transitions = workFlow.getAvailableCurrentTransitions(workItemId);
        Transition matchedTransition = null;
        for (Transition transition : transitions) {
            Result result = transition.getResult("success");
            // Example: if the current step offers transitions whose success steps are 2 and 3, a
            // statusId of 3 returns the second transition's id; if nothing matches, null is
            // returned.
            if (result.getStep() == statusId.intValue()) {
                matchedTransition = transition;
                break;
            }
        }
        return matchedTransition != null ? Integer.valueOf(matchedTransition.getId()) : null;
    }

}
