/*
 * Output contract of Json and JsonArray: build returns the JSON as a String, and read writes it to
 * a Writer.
 */
package jp.co.cyrera.backlog.util.json.builder;

import java.io.IOException;
import java.io.Writer;

public interface SerializableJson {

  String build();

  String build(boolean htmlEscape);

  void read(Writer writer)
      throws IOException;

  void read(Writer writer, boolean htmlEscape)
      throws IOException;

}
