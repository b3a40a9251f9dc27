/*
 * Treats the wrapped call's result as a list of projects and fills in each project's components
 * and versions using the inherited compositionProject, then returns the same list.
 */
package jp.co.cyrera.backlog.dao.aop;

import java.util.Iterator;
import java.util.List;

import jp.co.cyrera.backlog.entity.Project;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class ProjectManyToManyAop extends ProjectOneToManyAop implements
        MethodInterceptor {

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Object obj = invocation.proceed();

        List<Project> list = (List<Project>) obj;
        Iterator<Project> iter = list.iterator();
        while (iter.hasNext()) {
            Project project = iter.next();
            compositionProject(project);
        }

        return obj;
    }
}
