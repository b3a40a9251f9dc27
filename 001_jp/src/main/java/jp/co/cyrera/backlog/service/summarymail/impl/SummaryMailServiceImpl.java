/*
 * Sends the daily summary mail by walking every space from SpaceService and, for spaces whose
 * licence is active, every project from ProjectService. Each project gets a SendProjectTask from
 * the container, which is pointed at the space and project and run on the calling thread before
 * the next project starts.
 */
package jp.co.cyrera.backlog.service.summarymail.impl;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.service.summarymail.SendProjectTask;
import jp.co.cyrera.backlog.service.summarymail.SummaryMailService;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * Walks the spaces and their projects; each project gets its own task from the container.
 */
public class SummaryMailServiceImpl implements SummaryMailService {

    private SpaceService spaceService;
    public void setSpaceService(SpaceService spaceService) {
        this.spaceService = spaceService;
    }

    private ProjectService projectService;
    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    @Override
    public void sendSummaryMail() {
        for (Space space : spaceService.getSpaces()) {
            // Spaces with an inactive licence are skipped along with all of their projects.
            if (!space.getLicence().isActive()) {
                continue;
            }
            for (Project project : projectService.getProjects(space)) {
                // The task is fetched and retargeted with setTarget for each project, so it must
                // be set before run is called.
                SendProjectTask task = (SendProjectTask) SingletonS2ContainerFactory.getContainer().getComponent(SendProjectTask.class);
                task.setTarget(space, project);
                // Called directly rather than on a new thread, so the projects are processed one
                // after another.
                task.run();
            }
        }
    }
}
