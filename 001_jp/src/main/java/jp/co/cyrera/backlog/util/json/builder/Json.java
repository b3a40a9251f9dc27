/*
 * Builds a JSON object from Property members kept in a mutable list. cost gives a rough output
 * size so build(boolean) can presize its StringBuilder, and the protected build writes braces,
 * commas and each member's own text. Without a flag, build escapes for HTML while read writes
 * plain JSON.
 */
package jp.co.cyrera.backlog.util.json.builder;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Json
    extends JsonBuilder
    implements SerializableJson {

  private List<Property> properties;

  /**
   * The varargs are copied into an ArrayList so add can grow the list; null elements are allowed
   * here and skipped later.
   */
  public Json(Property... properties) {
    if (properties == null) {
      throw new IllegalArgumentException("Properties is null");
    }

    List<Property> list = new ArrayList<Property>(properties.length);
    Collections.addAll(list, properties);
    this.properties = list;
  }

  public void add(Property property) {
    properties.add(property);
  }

  @Override
  protected int cost() {
    // One char per member for its comma or brace; two members costing 5 each give 1+2+5+5 = 13.
    int cost = 1 + properties.size();
    for (Property property : properties) {
      if (property != null) {
        cost += property.cost();
      }
    }
    return cost;
  }

  @Override
  protected void build(Appendable out, boolean htmlEscape)
      throws IOException {
    if (properties.isEmpty()) {
      out.append("{}");
    } else {
      out.append("{");
      boolean first = true;
      for (int i = 0; i < properties.size(); i++) {
        Property property = properties.get(i);
        // Null entries are skipped together with their comma.
        if (property != null) {
          if (!first) {
            out.append(',');
          }
          first = false;
          property.build(out, htmlEscape);
        }
      }
      out.append("}");
    }
  }

  @Override
  public String build() {
    return build(true);
  }

  @Override
  public String build(boolean htmlEscape) {
    // Padded by half for escapes: a cost of 13 reserves 19 chars.
    float length = cost() * 1.5f;
    StringBuilder sb = new StringBuilder((int) length);

    try {
      build(sb, htmlEscape);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return sb.toString();
  }

  @Override
  public void read(Writer writer)
      throws IOException {
    read(writer, false);
  }

  @Override
  public void read(Writer writer, boolean htmlEscape)
      throws IOException {
    build(writer, htmlEscape);
  }
}
