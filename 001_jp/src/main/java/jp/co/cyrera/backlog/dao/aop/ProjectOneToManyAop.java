/*
 * After the wrapped DAO call returns a single project, attaches that project's components and its
 * versions, the versions ordered by display order and then id, each loaded by its own query. A
 * null result is returned unchanged. compositionProject is shared with the list variant.
 */
package jp.co.cyrera.backlog.dao.aop;

import jp.co.cyrera.backlog.dao.ComponentDao;
import jp.co.cyrera.backlog.dao.VersionDao;
import jp.co.cyrera.backlog.entity.Project;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class ProjectOneToManyAop implements MethodInterceptor {
    private ComponentDao componentDao;

    private VersionDao versionDao;

    public void setComponentDao(ComponentDao componentDao) {
        this.componentDao = componentDao;
    }

    public void setVersionDao(VersionDao versionDao) {
        this.versionDao = versionDao;
    }

    public Object invoke(MethodInvocation invocation) throws Throwable {
        Object obj = invocation.proceed();

        Project project = (Project) obj;

        if (project != null) {
            compositionProject(project);
        }

        return obj;
    }

    /**
     * Runs two queries per project, so list callers pay two extra queries for every element.
     */
    protected void compositionProject(Project project) {
        project.setComponents(componentDao.getComponentByProjectId(project
                .getId()));
        project.setVersions(versionDao.getVersionByProjectId(project.getId()));
    }

}
