/*
 * Writes a named member with a plain value, which toText escapes and quotes as needed.
 */
package jp.co.cyrera.backlog.util.json.builder;

import java.io.IOException;

public final class TextProperty
    extends Property {

  private Object value;

  public TextProperty(String name, Object value) {
    super(name);
    this.value = value;
  }

  @Override
  protected int cost() {
    if (value == null) {
      return 7 + name.length();
    }
    // Non-string values are estimated at 6 chars; e.g. name "n" with 42 costs 2+1+6 = 9.
    return 2 + name.length() + (value instanceof String ? value.toString().length() : 6);
  }

  @Override
  protected void build(Appendable out, boolean htmlEscape)
      throws IOException {
    out.append("\"").append(name).append("\":");
    toText(out, value, htmlEscape);
  }
}
