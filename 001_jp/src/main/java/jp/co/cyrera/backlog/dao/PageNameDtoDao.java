/*
 * Reads only the page names of one project into PageNameDto beans, using a full SQL string that
 * joins page to project and filters on the project id.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

public interface PageNameDtoDao {

	static final Class<?> BEAN = PageNameDto.class;

	static final String findByProjectId_ARGS = "projectId";
	/**
	 * Only NAME is selected, so every other field of a returned DTO stays unset; 11 is a sample
	 * value that the projectId argument replaces.
	 */
	static final String findByProjectId_SQL = "SELECT page.NAME FROM page INNER JOIN project on page.project_id = project.id WHERE project.id = /*projectId*/11";

	List<PageNameDto> findByProjectId(final int projectId);

	/**
	 * TABLE ties the bean to the page table, and name receives the selected NAME column.
	 */
	public static class PageNameDto {
		public static final String TABLE = "page";
		private String name;

		public String getName() {
			return name;
		}

		public void setName(final String name) {
			this.name = name;
		}
	}
}
