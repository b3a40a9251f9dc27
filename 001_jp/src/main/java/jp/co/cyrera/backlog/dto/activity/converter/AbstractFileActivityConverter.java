/*
 * Turns a shared file into activity content. The project id comes from the file, and the content
 * is one JSON object holding the file's id, directory, name and size.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.entity.SharedFile;

public abstract class AbstractFileActivityConverter extends AbstractActivityConverter<SharedFile> {
  private static final long serialVersionUID = -2922701243747915142L;
  
  
  private static final String FORMAT_JSON_CONTENT = "\"id\": %d, \"dir\": \"%s\", \"name\": \"%s\", \"size\": %d";
  
  
  AbstractFileActivityConverter(SharedFile resource) {
    super(resource);
  }
  
  @Override
  final Integer getProjectId() {
    return getResouce().getProjectId();
  }
  
  @Override
  String createContentJson() {
    return "{" + createFileContentJson() + "}";
  }

  /**
   * Returns only the object body, which createContentJson wraps in braces. Directory and name are
   * escaped; id and size are printed as numbers.
   */
  protected String createFileContentJson() {
    SharedFile file = getResouce();
    return String.format(FORMAT_JSON_CONTENT,
        file.getId(),
        escape(file.getDir()),
        escape(file.getName()),
        file.getSize());
  }
}
