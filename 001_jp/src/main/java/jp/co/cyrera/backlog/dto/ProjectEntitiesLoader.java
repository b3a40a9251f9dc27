/*
 * A template that turns project ids into per-project entity groups. The constructor fixes the
 * known projects and builds an id index over them. load(Integer[]) checks each requested id
 * against that index, and the subclass's load(Integer) supplies the entities for each project that
 * matches. Ids missing from the index are dropped, and the result follows the order of the
 * requested ids.
 */
package jp.co.cyrera.backlog.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Entity;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.util.EntityUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * プロジェクトのエンティティをロードするテンプレートクラス
 *
 * @param <T>
 */
public abstract class ProjectEntitiesLoader<T extends Entity> {

	List<Project> projects;
	Map<Integer, Project> projectMap;

	public ProjectEntitiesLoader(List<Project> projects) {
		// The list is wrapped read-only, and the Integer-keyed map used to look up requested ids
		// is built from that same wrapped list.
		this.projects = Collections.unmodifiableList(projects);
		this.projectMap = EntityUtil.toIdMap(this.projects);
	}

	public List<ProjectEntities<T>> load(Integer[] projectIds) {

		// A null or empty id array means every known project, in list order. If there are no
		// projects, the result is an empty immutable list.
		if (ArrayUtils.isEmpty(projectIds)) {
			// idが無指定ならプロジェクトがもつ全エンティティを取得
			if (CollectionUtils.isEmpty(projects)) {
				return Collections.<ProjectEntities<T>> emptyList();
			} else {
				List<Integer> idList = EntityUtil.toIdList(projects);
				projectIds = idList.toArray(new Integer[idList.size()]);
			}
		}

		List<ProjectEntities<T>> ret = new ArrayList<ProjectEntities<T>>(projectIds.length);
		// Example: with only project 3 known, ids {3, 99} yield one group, for project 3. A
		// repeated id yields a repeated group and a repeated subclass load.
		for (Integer id : projectIds) {
			Project p = projectMap.get(id);
			if (p != null) {
				ret.add(new ProjectEntities<T>(p, load(id)));
			}
		}

		return ret;
	}

	public abstract List<T> load(Integer projectId);

}
