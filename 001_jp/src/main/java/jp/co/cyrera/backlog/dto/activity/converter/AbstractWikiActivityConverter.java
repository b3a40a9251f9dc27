/*
 * Supplies the project id and a JSON fragment for wiki page activities. The fragment holds the
 * page's id, escaped name and escaped content without outer braces, and null content is written as
 * an empty string.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.entity.Page;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractWikiActivityConverter extends AbstractActivityConverter<Page> {
  private static final long serialVersionUID = -2922701243747915142L;
  
  
  private static final String FORMAT_JSON_CONTENT = "\"id\": %d, \"name\": \"%s\", \"content\": \"%s\"";
  
  
  AbstractWikiActivityConverter(Page resource) {
    super(resource);
  }
  
  @Override
  final Integer getProjectId() {
    return getResouce().getProjectId();
  }
  
  protected String createWikiContentJson() {
    Page page = getResouce();
    return String.format(FORMAT_JSON_CONTENT,
        page.getId(),
        escape(page.getName()),
        escape(StringUtils.defaultString(page.getContent())));
  }
}
