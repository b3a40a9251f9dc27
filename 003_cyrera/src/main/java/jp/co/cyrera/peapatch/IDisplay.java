/*
 * Output channel through which jobs print text to the user.
 */
package jp.co.cyrera.peapatch;

public interface IDisplay {
	void print(String str);
}
