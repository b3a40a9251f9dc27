/*
 * Builds a JSON array from a mutable list whose elements are nested JsonBuilder values or plain
 * values written through toText. cost estimates the output length so build(boolean) can presize
 * its StringBuilder, and the protected build writes brackets and commas between elements. With no
 * flag, build escapes for HTML while read writes plain JSON.
 */
package jp.co.cyrera.backlog.util.json.builder;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JsonArray<T>
    extends JsonBuilder
    implements SerializableJson {

  final List<T> list;

  /**
   * Starts empty with room for size elements.
   */
  public JsonArray(int size) {
    list = new ArrayList<T>(size);
  }

  public JsonArray(T... objects) {
    List<T> list = new ArrayList<T>(objects.length);
    Collections.addAll(list, objects);
    this.list = list;
  }

  /**
   * Copies the given list, so later add calls do not change the caller's list.
   */
  public JsonArray(List<T> list) {
    this.list = new ArrayList<T>(list);
  }

  public void add(T obj) {
    list.add(obj);
  }

  public void add(int index, T obj) {
    list.add(index, obj);
  }

  @Override
  protected int cost() {
    if (list.isEmpty()) {
      // Exactly the length of "[]".
      return 2;
    }

    // One char per element for the opening bracket and commas; each null costs 4 for "null" and
    // any other plain value its toString length, so ["ab", 5] costs 1+2+2+1 = 6.
    int cost = 1 + list.size();
    // The first element decides the mode: if it is a JsonBuilder, each JsonBuilder element is costed
    // and built as one, and any other element as a plain value.
    Object first = list.get(0);
    if (first instanceof JsonBuilder) {
      for (T obj : list) {
        if (obj instanceof JsonBuilder) {
          cost += ((JsonBuilder) obj).cost();
        } else {
          cost += obj == null ? 4 : obj.toString().length();
        }
      }
    } else {
      for (T obj : list) {
        if (obj == null) {
          cost += 4;
          continue;
        }

        cost += obj.toString().length();
      }
    }

    return cost;
  }

  @Override
  protected void build(Appendable out, boolean htmlEscape)
      throws IOException {
    out.append("[");
    if (!list.isEmpty()) {
      T first = list.get(0);
      if (first instanceof JsonBuilder) {
        ((JsonBuilder) first).build(out, htmlEscape);
        // Commas go before every element after the first, so no trailing comma is written.
        for (int i = 1; i < list.size(); i++) {
          T obj = list.get(i);
          out.append(",");
          if (obj instanceof JsonBuilder) {
            ((JsonBuilder) obj).build(out, htmlEscape);
          } else {
            toText(out, obj, htmlEscape);
          }
        }
      } else {
        toText(out, first, htmlEscape);
        for (int i = 1, len = list.size(); i < len; i++) {
          out.append(",");
          toText(out, list.get(i), htmlEscape);
        }
      }
    }
    out.append("]");
  }

  @Override
  public String build() {
    return build(true);
  }

  @Override
  public String build(boolean htmlEscape) {
    // Padded by 40 percent: a cost of 6 reserves 8 chars, which exactly fits ["ab",5] with quotes
    // around ab.
    float length = cost() * 1.4f;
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
    build(writer, false);
  }

  @Override
  public void read(Writer writer, boolean htmlEscape)
      throws IOException {
    build(writer, htmlEscape);
  }
}
