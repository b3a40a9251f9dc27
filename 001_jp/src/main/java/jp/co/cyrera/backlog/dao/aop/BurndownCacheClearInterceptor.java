/*
 * Intercepts DAO calls and drops cached burndown chart images before a write that could change
 * them, then lets the call go ahead. The DAO type and the method name decide which entries go. A
 * project update or delete clears by project. A version update or delete clears by project and
 * version. An issue insert, update or delete clears by the issue's project. Any other call passes
 * through untouched.
 */
package jp.co.cyrera.backlog.dao.aop;

import jp.co.cyrera.backlog.cache.CacheBurndownManager;
import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.VersionDao;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Version;

import org.aopalliance.intercept.MethodInvocation;
import org.seasar.framework.aop.interceptors.AbstractInterceptor;

public class BurndownCacheClearInterceptor extends AbstractInterceptor {

    private static final long serialVersionUID = -2941508030172650821L;

    private CacheBurndownManager cacheBurndownManager;

    public void setCacheBurndownManager(CacheBurndownManager cacheBurndownManager) {
        this.cacheBurndownManager = cacheBurndownManager;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        String methodName = invocation.getMethod().getName();
        Object[] args = invocation.getArguments();

        // Assumes the first argument of these methods is the entity itself. The cache is cleared
        // before proceed runs, so it is cleared even if the write then fails.
        if (invocation.getThis() instanceof ProjectDao && (methodName.equals("update") || methodName.equals("delete"))) {
            Project project = (Project) args[0];
            this.cacheBurndownManager.clearBurndownChartImage(project.getId());
        } else if (invocation.getThis() instanceof VersionDao
                && (methodName.equals("update") || methodName.equals("delete"))) {
            Version version = (Version) args[0];
            this.cacheBurndownManager.clearBurndownChartImage(version.getProjectId(), version.getId());
        } else if (invocation.getThis() instanceof IssueDao
                && (methodName.equals("insert") || methodName.equals("update") || methodName.equals("delete"))) {
            Issue issue = (Issue) args[0];
            this.cacheBurndownManager.clearBurndownChartImage(issue.getProjectId());
        }

        return invocation.proceed();
    }
}
