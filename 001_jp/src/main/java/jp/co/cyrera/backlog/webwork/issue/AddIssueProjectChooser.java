/*
 * Builds a JSON array of the login user's projects, in the order findByUserIdOrderRecent returns
 * them, for narrowing projects on the registration screen, and exposes it through getProjectsJson.
 * The selected project key passes unchanged from the request to the view.
 */
package jp.co.cyrera.backlog.webwork.issue;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.XFrameOptionsConfigurable;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

/**
 * 登録画面のプロジェクト絞り込みでのJSONデータ生成アクション
 */
public class AddIssueProjectChooser extends BaseAction implements XFrameOptionsConfigurable {

    private static final long serialVersionUID = -7900889242841729419L;

    private String projectsJson;

    /**
     * 選択済みのプロジェクトのキー
     */
    private String projectKey;

    public String getProjectsJson() {
        return projectsJson;
    }

    public String getProjectKey() {
        return this.projectKey;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String execute() throws Exception {
        List<Project> projects = projectService.findByUserIdOrderRecent(getLoginUserId());
        projectsJson = projectListToJsonArray(projects).build();
        // execute always returns INPUT; an empty project list builds an array with no elements.
        return INPUT;
    }

    private JsonArray<Json> projectListToJsonArray(List<Project> list) {
        Integer[] projectIds = list.stream().map(Project::getId).collect(Collectors.toList()).toArray(new Integer[0]);
        List<Json> collect = list.stream().map(p -> projectToJson(p)).collect(Collectors.toList());
        return JsonBuilder.array(collect);
    }

    /**
     * Each project becomes one object with the keys id, name, projectKey and icon, with projectKey
     * taken from Project.getKey.
     */
    private Json projectToJson(Project project) {
        Json json = JsonBuilder.json(
                JsonBuilder.property("id", project.getId()),
                JsonBuilder.property("name", project.getName()),
                JsonBuilder.property("projectKey", project.getKey()),
                JsonBuilder.property("icon", project.getIcon())
        );
        return json;
    }
}
