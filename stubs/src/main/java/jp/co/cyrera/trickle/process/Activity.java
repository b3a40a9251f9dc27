// Stand-in for the maker's workflow engine "trickle" (jp.co.cyrera.trickle, served by no registry):
// a step of the definition (an issue status): its number and status name.
package jp.co.cyrera.trickle.process;

public class Activity {

	private final int step;
	private final String status;

	public Activity(int step, String status) {
		this.step = step;
		this.status = status;
	}

	public int getStep() {
		return step;
	}

	public String getStatus() {
		return status;
	}
}
