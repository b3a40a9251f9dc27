/*
 * Turns attribute values into ViewValue entries for HTML display by overriding a text converter.
 * Date values are reparsed and reformatted with a localized pattern, text values are rendered as
 * wiki markup for the given project, and list values are joined with a comma. Each visit writes
 * its result into the caller's map under the attribute id, which replaces any earlier entry for
 * that id.
 */
package jp.co.cyrera.backlog.webwork.attribute;

import com.opensymphony.xwork.TextProvider;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.TextViewValueConverter;
import jp.co.cyrera.backlog.dto.attribute.ViewValue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.util.DateFormatUtil;

public class HTMLViewValueConverter extends TextViewValueConverter {

  private DateFormatUtil dateFormatUtil;
  private final WikiService wikiService;
  private Project project;

  public HTMLViewValueConverter(Map<Integer, AttributeDef> attributeMap, TextProvider provider,
      DateFormatUtil dateFormatUtil, WikiService wikiService, Project project) {
    super(attributeMap, provider);
    this.dateFormatUtil = dateFormatUtil;
    this.wikiService = wikiService;
    this.project = project;
    // Turns on the inherited numeric-unit flag for every instance, so callers never need to set
    // it.
    setShowNumericUnit(true);
  }

  @Override
  public void visit(DateAttributeValue value, Map<Integer, ViewValue> data) {
    String text = value.getChangelogText();
    try {
      Date parse = DateAttributeDef.getFormat().parse(text);
      // The pattern comes from the message key format.date.1 through the text provider, so the
      // output follows the locale's resources.
      String formatted = dateFormatUtil.formatNoShift(provider.getText("format.date.1"), parse);
      data.put(value.getAttributeId(), new ViewValue(formatted));
    } catch (ParseException e) {
      super.visit(value, data);
    }
  }

  @Override
  protected String getListJoinString() {
    return ",";
  }

  @Override
  public void visit(TextAttributeValue value, Map<Integer, ViewValue> data) {
    // The wiki renderer is given the project, so the rendered HTML is produced in that project's
    // context.
    String formatted = wikiService.render(value.getChangelogText(), project);
    data.put(value.getAttributeId(), new ViewValue(formatted));
  }
}
