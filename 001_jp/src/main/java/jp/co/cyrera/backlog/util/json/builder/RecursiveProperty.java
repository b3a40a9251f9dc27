/*
 * Writes a named member whose value is a nested builder, or null when none is given.
 */
package jp.co.cyrera.backlog.util.json.builder;

import java.io.IOException;

public final class RecursiveProperty
    extends Property {

  private JsonBuilder json;

  public RecursiveProperty(String name, JsonBuilder json) {
    super(name);
    this.json = json;
  }

  @Override
  protected int cost() {
    // 7 covers the two quotes, the colon and "null", so name "id" costs 9, the exact length of
    // "id":null.
    if (json == null) {
      return 7 + name.length();
    } else {
      return 3 + name.length() + json.cost();
    }
  }

  @Override
  protected void build(Appendable out, boolean htmlEscape)
      throws IOException {
    out.append("\"").append(name).append("\":");
    if (json == null) {
      out.append("null");
    } else {
      json.build(out, htmlEscape);
    }
  }
}
