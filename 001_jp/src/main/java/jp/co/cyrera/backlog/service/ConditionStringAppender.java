/*
 * A no-argument callback; implementations hold whatever state append needs.
 */
package jp.co.cyrera.backlog.service;

public interface ConditionStringAppender {

	void append();
}
