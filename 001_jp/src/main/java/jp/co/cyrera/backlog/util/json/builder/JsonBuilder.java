/*
 * Base of the JSON builder types and home of their factory methods and escaping. Each subclass
 * reports a rough output length through cost and writes itself through build(Appendable, boolean);
 * containers call these on their children, so one call on the root walks the whole tree. json(Map)
 * turns nested maps and lists into Json and JsonArray trees, and every string value passes through
 * toText and escape, where htmlEscape picks HTML entity escaping or plain JSON escaping.
 */
package jp.co.cyrera.backlog.util.json.builder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class JsonBuilder {

  /**
   * Entries are converted in the map's iteration order; a List or Map value is converted first so
   * its static type picks the JsonBuilder overload of property and the value is nested rather than
   * quoted.
   */
  public static Json json(Map<String, Object> map) {
    Set<Map.Entry<String, Object>> entries = map.entrySet();
    Property[] properties = new Property[entries.size()];

    int i = 0;
    for (Map.Entry<String, Object> entry : entries) {
      Object value = entry.getValue();
      if (value instanceof List) {
        properties[i] = property(entry.getKey(), jsonArray((List) value));
      } else if (value instanceof Map) {
        properties[i] = property(entry.getKey(), json((Map) value));
      } else {
        properties[i] = property(entry.getKey(), value);
      }
      i++;
    }

    return json(properties);
  }

  /**
   * Converts a list the same way: Map and List elements become nested objects and arrays.
   */
  private static JsonArray<Object> jsonArray(List<?> list) {
    // An int argument picks the capacity overload rather than the varargs one, so the array starts
    // empty.
    JsonArray<Object> array = array(list.size());
    for (Object element : list) {
      array.add(element instanceof List ? jsonArray((List<?>) element)
          : element instanceof Map ? json((Map) element) : element);
    }
    return array;
  }

  public static Json json(Property... properties) {
    return new Json(properties);
  }

  /**
   * Chosen when the argument's static type is not JsonBuilder; the value is later written through
   * toText.
   */
  public static Property property(String name, Object value) {
    return new TextProperty(name, value);
  }

  public static Property property(String name, JsonBuilder value) {
    return new RecursiveProperty(name, value);
  }

  public static <T> JsonArray<T> array(int size) {
    return new JsonArray<T>(size);
  }

  public static <T> JsonArray<T> array(List<T> list) {
    return new JsonArray<T>(list);
  }

  @SuppressWarnings("unchecked")
  public static <T> JsonArray<T> array(T... objects) {
    return new JsonArray<T>(objects);
  }

  protected JsonBuilder() {
  }

  protected abstract int cost();

  protected abstract void build(Appendable out, boolean htmlEscape)
      throws IOException;

  /**
   * Defaults to HTML escaping and, unlike build, does not presize its buffer.
   */
  @Override
  public String toString() {
    return toString(true);
  }

  public String toString(boolean htmlEscape) {
    StringBuilder sb = new StringBuilder();
    try {
      build(sb, htmlEscape);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return sb.toString();
  }

  protected void toText(Appendable out, Object obj, boolean htmlEscape)
      throws IOException {
    // Numbers and booleans are written bare from toString and everything else is quoted after
    // escaping, so a Character or an enum comes out as a JSON string.
    if (obj == null) {
      out.append("null");
    } else if (obj instanceof Number || obj instanceof Boolean) {
      out.append(obj.toString());
    } else {
      out.append("\"");
      escape(out, obj.toString(), htmlEscape);
      out.append("\"");
    }
  }

  public static String escape(String str) {
    return escape(str, true);
  }

  public static String escape(String str, boolean htmlEscape) {
    // Twice the input length fits a two-char escape for every char; longer escapes make the
    // builder grow.
    StringBuilder sb = new StringBuilder(str.length() * 2);

    try {
      escape(sb, str, htmlEscape);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return sb.toString();
  }

  public static void escape(Appendable out, String str, boolean htmlEscape)
      throws IOException {
    if (htmlEscape) {
      escapeHtml(out, str);
    } else {
      escapeJson(out, str);
    }
  }

  public static void escapeJson(Appendable out, String str)
      throws IOException {
    for (int i = 0, len = str.length(); i < len; i++) {
      char current = str.charAt(i);

      switch (current) {
        case '\b':
          out.append("\\b");
          break;
        case '\t':
          out.append("\\t");
          break;
        case '\n':
          out.append("\\n");
          break;
        case '\f':
          out.append("\\f");
          break;
        case '\r':
          out.append("\\r");
          break;
        case '"':
        case '\\':
          out.append('\\');
          out.append(current);
          break;
        // The forward slash is escaped only in JSON mode; escapeHtml passes it through.
        case '/':
          out.append("\\/");
          break;
        default:
          // Control characters, C1 controls and U+2000..U+20FF are written as \\u escapes
          String t;
          if (current >= 0x20 && (current < 0x80 || current >= 0xa0) && (current < 0x2000 || current >= 0x2100)) {
            out.append(current);
          } else {
            t = "000" + Integer.toHexString(current);
            out.append("\\u").append(t.substring(t.length() - 4));
          }
      }
    }
  }

  public static void escapeHtml(Appendable out, String str)
      throws IOException {
    for (int i = 0, len = str.length(); i < len; i++) {
      char current = str.charAt(i);

      switch (current) {
        case '\b':
          out.append("\\b");
          break;
        case '\t':
          out.append("\\t");
          break;
        case '\n':
          out.append("\\n");
          break;
        case '\f':
          out.append("\\f");
          break;
        case '\r':
          // A CR LF pair collapses into one \n escape by skipping the LF, so "a\r\nb" becomes
          // a\nb; a lone CR stays \r.
          if (str.length() > i + 1 && str.charAt(i + 1) == '\n') {
            out.append("\\n");
            i++;
            break;
          }
          out.append("\\r");
          break;
        // Quotes, ampersands, apostrophes and angle brackets become HTML entities instead of
        // backslash escapes, so a quote in a value is written as &quot;.
        case '"':
          out.append("&quot;");
          break;
        case '&':
          out.append("&amp;");
          break;
        case '\'':
          out.append("&#39;");
          break;
        case '<':
          out.append("&lt;");
          break;
        case '>':
          out.append("&gt;");
          break;
        case '\\':
          out.append("\\\\");
          break;
        default:
          // Control characters, C1 controls and U+2000..U+20FF are written as \\u escapes
          String t;
          if (current >= 0x20 && (current < 0x80 || current >= 0xa0) && (current < 0x2000 || current >= 0x2100)) {
            out.append(current);
          } else {
            t = "000" + Integer.toHexString(current);
            out.append("\\u").append(t.substring(t.length() - 4));
          }
      }
    }
  }

}
