// Stand-in for the maker's workflow engine "trickle" (jp.co.cyrera.trickle, served by no registry):
// one workflow definition bound to the step store: work items, their current steps, the
// transitions open to them and their history.
package jp.co.cyrera.trickle.workflow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import jp.co.cyrera.trickle.extension.CallerService;
import jp.co.cyrera.trickle.process.Activity;
import jp.co.cyrera.trickle.process.Transition;
import jp.co.cyrera.trickle.resource.Step;

public class WorkFlow {

	private final WorkflowFactory.Definition def;
	private final DataSource dataSource;
	private final CallerService callerService;

	WorkFlow(WorkflowFactory.Definition def, DataSource dataSource, CallerService callerService) {
		this.def = def;
		this.dataSource = dataSource;
		this.callerService = callerService;
	}

	public void createWorkItem(Integer workItemId) {
		insertStep(workItemId, def.initial, caller());
	}

	public Activity getActivity(Integer step) {
		return def.activities.get(step);
	}

	public Activity[] getAvailableCurrentActivities(Integer workItemId) {
		List<Activity> list = new ArrayList<Activity>();
		for (Step s : getCurrentSteps(workItemId))
			list.add(def.activities.get(s.getStepId()));
		return list.toArray(new Activity[list.size()]);
	}

	public Transition[] getAvailableCurrentTransitions(Integer workItemId) {
		List<Transition> list = new ArrayList<Transition>();
		for (Step s : getCurrentSteps(workItemId)) {
			for (Transition t : def.transitions.values()) {
				if (t.getFrom() == s.getStepId().intValue())
					list.add(t);
			}
		}
		return list.toArray(new Transition[list.size()]);
	}

	/** Leaves the current steps and enters the success step of the action. inputs is unused. */
	public void doAction(Integer workItemId, Integer actionId, Map<String, Object> inputs) {
		Transition chosen = null;
		for (Transition t : getAvailableCurrentTransitions(workItemId)) {
			if (t.getId() == actionId.intValue())
				chosen = t;
		}
		if (chosen == null)
			throw new IllegalStateException("action " + actionId + " is not available for work item " + workItemId);
		finishSteps(workItemId, null);
		insertStep(workItemId, chosen.getResult("success").getStep(), caller());
	}

	public Step[] getCurrentSteps(Integer workItemId) {
		return findSteps(workItemId, true);
	}

	/** All steps the work item entered, oldest first (the current ones last). */
	public Step[] getHistory(Integer workItemId) {
		return findSteps(workItemId, false);
	}

	public void removeCurrentStep(Integer workItemId, Integer stepId) {
		finishSteps(workItemId, stepId);
	}

	public void addCurrentStep(Integer workItemId, Integer stepId, Integer activityStep, String owner) {
		insertStep(workItemId, activityStep != null ? activityStep : stepId, owner);
	}

	private String caller() {
		return callerService == null ? null : callerService.getCaller();
	}

	private Step[] findSteps(Integer workItemId, boolean currentOnly) {
		String sql = "SELECT step_id, owner, start_date, finish_date FROM trickle_step WHERE work_item_id = ?"
				+ (currentOnly ? " AND finish_date IS NULL" : "") + " ORDER BY seq";
		List<Step> steps = new ArrayList<Step>();
		try (Connection con = dataSource.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, workItemId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					steps.add(new Step(rs.getInt(1), rs.getString(2), rs.getTimestamp(3), rs.getTimestamp(4)));
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return steps.toArray(new Step[steps.size()]);
	}

	private void insertStep(Integer workItemId, int stepId, String owner) {
		update("INSERT INTO trickle_step (work_item_id, seq, step_id, owner, start_date) "
				+ "SELECT ?, COALESCE(MAX(seq), 0) + 1, ?, ?, ? FROM trickle_step WHERE work_item_id = ?",
				workItemId, stepId, owner, new Timestamp(System.currentTimeMillis()), workItemId);
	}

	private void finishSteps(Integer workItemId, Integer stepId) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if (stepId == null)
			update("UPDATE trickle_step SET finish_date = ? WHERE work_item_id = ? AND finish_date IS NULL", now, workItemId);
		else
			update("UPDATE trickle_step SET finish_date = ? WHERE work_item_id = ? AND finish_date IS NULL AND step_id = ?",
					now, workItemId, stepId);
	}

	private void update(String sql, Object... args) {
		try (Connection con = dataSource.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
