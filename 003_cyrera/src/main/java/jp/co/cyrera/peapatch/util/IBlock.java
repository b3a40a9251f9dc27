/*
 * A callback that takes no arguments and returns nothing, run through call.
 */
package jp.co.cyrera.peapatch.util;

public interface IBlock {

	public void call();

}
