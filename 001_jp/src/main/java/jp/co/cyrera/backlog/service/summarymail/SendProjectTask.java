/*
 * Runnable unit of summary-mail work; setTarget must name the space and project before run.
 */
package jp.co.cyrera.backlog.service.summarymail;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;

public interface SendProjectTask extends Runnable {

  void setTarget(Space space, Project project);
}
