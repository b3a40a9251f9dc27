/*
 * Extends the disk-usage DTO with the project the usage belongs to. Its toString puts the
 * project's text in brackets before the parent's text.
 */
package jp.co.cyrera.backlog.dto;

import jp.co.cyrera.backlog.entity.Project;

public class ProjectDiskUsageInfoDto extends DiskUsageInfoDto {

	private static final long serialVersionUID = 802673576914246225L;

	private Project project;

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		// Without a project the output is only the parent's text, with no leading project entry.
		if( project != null ){
			sb.append("project=");
			sb.append("[").append(project.toString()).append("]");
			sb.append(",");
		}
		sb.append(super.toString());
		return sb.toString();
	}

}
