// Stand-in for the maker's workflow engine "trickle" (jp.co.cyrera.trickle, served by no registry):
// tells the engine who performs an action; recorded as the owner of the steps it enters.
package jp.co.cyrera.trickle.extension;

public interface CallerService {

	String getCaller();
}
