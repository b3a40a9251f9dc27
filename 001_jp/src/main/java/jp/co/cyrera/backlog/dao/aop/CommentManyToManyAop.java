/*
 * After an intercepted DAO call returns, loads each issue's comments with a separate query per
 * issue and attaches them, so callers get issues with their comments filled in.
 */
package jp.co.cyrera.backlog.dao.aop;

import java.util.Iterator;
import java.util.List;

import jp.co.cyrera.backlog.dao.CommentDao;
import jp.co.cyrera.backlog.entity.Issue;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class CommentManyToManyAop implements MethodInterceptor {
    private CommentDao commentDao;

    public void setCommentDao(CommentDao commentDao) {
        this.commentDao = commentDao;
    }

    @SuppressWarnings("unchecked")
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Object obj = invocation.proceed();

        // The wrapped method must return a List of Issue; a null result would fail at the iterator
        // call below.
        List<Issue> list = (List<Issue>)obj;

        Iterator<Issue> iter = list.iterator();
        while(iter.hasNext()) {
            Issue issue = iter.next();
            issue.setComments(commentDao.getCommentByIssueId(issue.getId()));
        }

        return obj;
    }

}
