/*
 * Wraps an already serialized JSON fragment that is appended verbatim, ignoring htmlEscape, so its
 * cost is just the string's length.
 */
package jp.co.cyrera.backlog.util.json.builder;

import java.io.IOException;

public final class FixedJson
    extends JsonBuilder {

  private final String data;

  public FixedJson(String data) {
    this.data = data;
  }

  @Override
  protected int cost() {
    return data.length();
  }

  @Override
  protected void build(Appendable out, boolean htmlEscape)
      throws IOException {
    out.append(data);
  }
}
