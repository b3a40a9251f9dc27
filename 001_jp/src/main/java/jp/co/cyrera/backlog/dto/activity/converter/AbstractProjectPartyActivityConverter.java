/*
 * Turns a list of project-party links into activity content: a JSON object whose parties array
 * holds each party's id and name, built with JsonBuilder rather than string templates. The project
 * id is read from the first link only, so the list must not be empty, and later links have no
 * effect on the project id.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import java.util.List;

import jp.co.cyrera.backlog.entity.ProjectParty;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

public abstract class AbstractProjectPartyActivityConverter extends
    AbstractActivityConverter<List<ProjectParty>> {

  private static final long serialVersionUID = -9116187884653625260L;

  AbstractProjectPartyActivityConverter(List<ProjectParty> resource) {
    super(resource);
  }

  @Override
  Integer getProjectId() {
    return this.getResouce().get(0).getProjectId();
  }

  @Override
  String createContentJson() {
    JsonArray<Object> partyArray = JsonBuilder.array();
    for (ProjectParty projectParty : getResouce()) {
      partyArray.add(
          JsonBuilder.json(JsonBuilder.property("id", projectParty.getPartyId()),
              JsonBuilder.property("name", projectParty.getParty().getName())));
    }
    Json json = JsonBuilder.json(JsonBuilder.property("parties", partyArray));
    return json.build();
  }
}
