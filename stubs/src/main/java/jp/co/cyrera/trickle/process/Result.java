// Stand-in for the maker's workflow engine "trickle" (jp.co.cyrera.trickle, served by no registry):
// where a transition leads: the step entered.
package jp.co.cyrera.trickle.process;

public class Result {

	private final int step;

	public Result(int step) {
		this.step = step;
	}

	public int getStep() {
		return step;
	}
}
