// Stand-in for the maker's workflow engine "trickle" (jp.co.cyrera.trickle, served by no registry):
// reads a workflow definition from the classpath and hands out WorkFlow objects over it.
// Definition format (one entry a line, "#" starts a comment, fields separated by spaces; a
// transition's name is the rest of its line):
//   initial <step>                      step a new work item starts in
//   activity <step> <status>
//   transition <id> <from step> <success step> <name>
// The steps of the work items are kept in the table trickle_step of the DataSource set here
// (created when missing).
package jp.co.cyrera.trickle.workflow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import jp.co.cyrera.trickle.extension.CallerService;
import jp.co.cyrera.trickle.process.Activity;
import jp.co.cyrera.trickle.process.Result;
import jp.co.cyrera.trickle.process.Transition;

public class WorkflowFactory {

	static final String DDL = "CREATE TABLE IF NOT EXISTS trickle_step (work_item_id INTEGER NOT NULL, seq INTEGER NOT NULL, "
			+ "step_id INTEGER NOT NULL, owner VARCHAR(255), start_date TIMESTAMP NULL, finish_date TIMESTAMP NULL, "
			+ "PRIMARY KEY (work_item_id, seq))";

	private final Map<String, Definition> definitions = new ConcurrentHashMap<String, Definition>();
	private DataSource dataSource;
	private CallerService callerService;
	private volatile boolean tableReady;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setCallerService(CallerService callerService) {
		this.callerService = callerService;
	}

	public WorkFlow create(String name) {
		Definition def = definitions.computeIfAbsent(name, WorkflowFactory::load);
		if (!tableReady) {
			try (Connection con = dataSource.getConnection(); Statement st = con.createStatement()) {
				st.execute(DDL);
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			tableReady = true;
		}
		return new WorkFlow(def, dataSource, callerService);
	}

	static Definition load(String name) {
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		if (in == null)
			throw new IllegalArgumentException("workflow not found on the classpath: " + name);
		Definition def = new Definition();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split("\\s+", 5);
				if ("initial".equals(f[0])) {
					def.initial = Integer.parseInt(f[1]);
				} else if ("activity".equals(f[0])) {
					int step = Integer.parseInt(f[1]);
					def.activities.put(step, new Activity(step, f[2]));
				} else if ("transition".equals(f[0])) {
					Transition t = new Transition(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[4]);
					t.putResult("success", new Result(Integer.parseInt(f[3])));
					def.transitions.put(t.getId() + "@" + t.getFrom(), t);
				} else {
					throw new IllegalArgumentException(name + ": unknown entry: " + line);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return def;
	}

	static class Definition {
		int initial;
		final Map<Integer, Activity> activities = new LinkedHashMap<Integer, Activity>();
		final Map<String, Transition> transitions = new LinkedHashMap<String, Transition>();
	}
}
