// Stand-in for the maker's workflow engine "trickle" (jp.co.cyrera.trickle, served by no registry):
// an action leaving a step, with its results by name ("success").
package jp.co.cyrera.trickle.process;

import java.util.HashMap;
import java.util.Map;

public class Transition {

	private final int id;
	private final String name;
	private final int from;
	private final Map<String, Result> results = new HashMap<String, Result>();

	public Transition(int id, int from, String name) {
		this.id = id;
		this.from = from;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getFrom() {
		return from;
	}

	public void putResult(String name, Result result) {
		results.put(name, result);
	}

	public Result getResult(String name) {
		return results.get(name);
	}
}
