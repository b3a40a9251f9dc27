/*
 * Static helpers for rendering project activity: one formats a date as a timestamp without zone,
 * and one builds a filter context for wiki-style content. The context takes its base path from the
 * current servlet request's context path and the current project from the activity. It can also
 * carry the list of existing projects. These helpers must run inside a web request, because
 * ServletActionContext.getRequest() is called.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.webwork.ServletActionContext;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.util.DateFormatUtil;

import org.apache.velocity.tools.generic.DateTool;

class ProjectActivityHelper {

    private static final String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss";

    static final String formatDate(Date date) {
        // A new formatter is built on each call, so no formatter state is shared between threads.
        DateFormatUtil dateFormatUtil = new DateFormatUtil(new DateTool(), null);
        return dateFormatUtil.format(FORMAT_DATETIME, date);
    }

    static final BacklogFilterContext createBacklogFilterContext(String assetBasePath,
            ProjectActivity projectActivity) {
        // Passing null projects means the context gets no existProjects parameter.
        return createBacklogFilterContext(assetBasePath, projectActivity, null);
    }

    static final BacklogFilterContext createBacklogFilterContext(String assetBasePath,
            ProjectActivity projectActivity, List<Project> projects) {
        BacklogFilterContext ctx = new BacklogFilterContext();
        // assetBasePathではなくコンテキストパスから取得
        ctx.setBasePath(ServletActionContext.getRequest().getContextPath());
        ctx.setCurrentProjectId(projectActivity.getProject().getId());
        ctx.setCurrentProjectKey(projectActivity.getProject().getKey());

        if (projects != null) {
            ctx.setParam("existProjects", projects);
        }

        return ctx;
    }
}
