/*
 * Gives each job subclass a commons-logging Log named after its concrete runtime class.
 */
package jp.co.cyrera.backlog.job;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class AbstractJob implements Job {
	protected Log log = LogFactory.getLog(getClass());
}
