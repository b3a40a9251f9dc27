/*
 * Resolves an alias path from the request into a target location: the framework sets path, execute
 * asks the convert service, and the resulting location is read through getLocation for the success
 * result.
 */
package jp.co.cyrera.backlog.webwork.alias;

import jp.co.cyrera.backlog.service.alias.AliasUrlConvertService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class AliasAction extends BaseAction {
  private static final long serialVersionUID = -2416511471719825105L;

  private AliasUrlConvertService aliasUrlConverteService;
  private String path;
  private String location;

  public void setAliasUrlConvertService(AliasUrlConvertService aliasUrlConverterService) {
    this.aliasUrlConverteService = aliasUrlConverterService;
  }

  @RequestParam
  public void setPath(String path) {
    this.path = path;
  }

  public String getLocation() {
    return location;
  }

  @Override
  public String execute() throws Exception {
    // The path is looked up with a leading slash, so "foo/bar" becomes "/foo/bar"; a null lookup
    // result maps to "error.notfound".
    location = aliasUrlConverteService.convert("/" + path);
    if (location == null) {
      return "error.notfound";
    }
    return "success";
  }
}
