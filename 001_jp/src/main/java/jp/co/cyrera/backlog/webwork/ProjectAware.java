package jp.co.cyrera.backlog.webwork;

import jp.co.cyrera.backlog.entity.Project;

/**
 * Action interface implemented to add Project information to view
 */
public interface ProjectAware {

    /**
     * Lets views read the project this action works on.
     */
    Project getProject();

}
