/*
 * Shows an admin the disk usage of the current space and of each of its projects. execute returns
 * not found to non-admins and to spaces whose licence has neither file sharing nor Subversion. It
 * then loads the space's usage and, from it, one usage entry per project. Both are sized to
 * graphWidth, which defaults to 698 unless the request sets it.
 */
package jp.co.cyrera.backlog.webwork.space;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.DiskUsageInfoDto;
import jp.co.cyrera.backlog.dto.ProjectDiskUsageInfoDto;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.service.DiskUsageService;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class DiskUsageAction extends BaseAction{
	
	private static final long serialVersionUID = 8912708778231132021L;
	private static int DEFALUT_GRAPH_WIDTH = 698;
	
	private DiskUsageService diskUsageService;
	private LicenceTypeService licenceTypeService;
	
	public void setDiskUsageService(DiskUsageService diskUsageService) {
		this.diskUsageService = diskUsageService;
	}

	public void setLicenceTypeService(LicenceTypeService licenceTypeService) {
		this.licenceTypeService = licenceTypeService;
	}

	private int graphWidth= DEFALUT_GRAPH_WIDTH;
	private DiskUsageInfoDto spaceDiskUsage;
	private List<DiskUsageInfoDto> projectDiskUsageList;
	
	public void setGraphWidth(int graphWidth){
		this.graphWidth=graphWidth;
	}
	
	public DiskUsageInfoDto getSpaceDiskUsage(){
		return spaceDiskUsage;
	}
	
	public List<DiskUsageInfoDto> getProjectDiskUsageList(){
		return projectDiskUsageList;
	}
	
	public boolean isAttachmentChecked() {
		return licenceTypeService.isAttachmentCheckNeeded(getCurrentSpace());
	}

	public String execute() throws Exception {
		if (!authorizationService.isAdmin(getLoginUser(), getCurrentSpace())) {
			log.info("管理者でないユーザが容量の使用状況を参照しようとしました [user.id=" + getLoginUserId() + "]");
			return "error.notfound";
		}
		
		// Disk usage is only shown when the licence includes file sharing or Subversion.
		if ((!(getCurrentSpace().getLicence().isFileSharing() || getCurrentSpace().getLicence().isSubversion()))) {
			return "error.notfound";
		}
		
		// The space figure must be loaded first, because each project's figure is computed with it
		// passed in.
		spaceDiskUsage = diskUsageService.getDiskUsageOfSpace(getCurrentSpaceId(), graphWidth);
		// Rebuilt on every call, in the order projectService.getProjects returns the projects.
		projectDiskUsageList = new ArrayList<DiskUsageInfoDto>();
		List<Project> projects=projectService.getProjects(getCurrentSpace());
		for (Project project : projects) {
			ProjectDiskUsageInfoDto projectDiskUsage = diskUsageService.getDiskUsageOfProject(project.getId(), graphWidth, spaceDiskUsage);
			// Attaches the project to its entry so the view can show which project each figure
			// belongs to.
			projectDiskUsage.setProject(project);
			projectDiskUsageList.add(projectDiskUsage);
		}
		clearCurrentProject();
		return SUCCESS;
	}
}
