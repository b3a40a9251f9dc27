/*
 * Holds a list of project-user links and an account service that may be null.
 * createCyreraAccountJson uses the service to find the account tied to a user and renders its
 * name, unique id and account id as a JSON object for subclasses to embed.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import java.util.List;

import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.ProjectUser;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

public abstract class AbstractProjectUserActivityConverter extends AbstractActivityConverter<List<ProjectUser>> {
  
  
  private static final long serialVersionUID = -7154954596812860747L;

  
  protected CyreraAccountService cyreraAccountService;

  
  AbstractProjectUserActivityConverter(List<ProjectUser> resource, CyreraAccountService cyreraAccountService) {
    super(resource);
    this.cyreraAccountService = cyreraAccountService;
  }

  /**
   * Returns null in two cases: when no service was supplied and when the user has no account.
   * Callers cannot tell these cases apart and must handle null. The user must not be null whenever
   * a service is present, because its id is read before the lookup.
   */
  protected Json createCyreraAccountJson(User user) {
    if (this.cyreraAccountService == null) {
      return null;
    }

    CyreraAccount cyreraAccount = cyreraAccountService.findByUserId(user.getId());
    if (cyreraAccount != null) {
      return JsonBuilder
          .json(JsonBuilder.property("name", cyreraAccount.getName()),
              JsonBuilder.property("uniqueId", cyreraAccount.getUniqueId()),
              JsonBuilder.property("cyreraId", cyreraAccount.getCyreraId()));
    } else {
      return null;
    }
  }
}
