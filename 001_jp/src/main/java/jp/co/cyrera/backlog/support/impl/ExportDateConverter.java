/*
 * Formats Date values found by the inherited OGNL lookup with the pattern stored under the text
 * key format.export.converter.date, using the current locale context; any other value falls back
 * to toString.
 */
package jp.co.cyrera.backlog.support.impl;

import com.opensymphony.xwork.TextProvider;

import java.util.Date;

import jp.co.cyrera.backlog.support.ExportValueConverter;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;

import org.apache.velocity.tools.generic.DateTool;

public class ExportDateConverter extends
    AbstractExportOgnlConverter implements ExportValueConverter {

  @Override
  String convertString(Object value) {
    if (value instanceof Date) {
      // The text provider, pattern and formatter are fetched again on every call, so each export
      // uses the locale context current at that moment.
      TextProvider textProvider = TextProviderUtil.getTextProvider();
      DateFormatUtil dateFormat =
          new DateFormatUtil(new DateTool(), LocaleUtil.getCurrentLocaleContext());
      String dateFormatText = textProvider.getText("format.export.converter.date");
      // Calls formatNoShift, while the datetime converter calls format.
      return dateFormat.formatNoShift(dateFormatText, (Date) value);
    } else {
      return value.toString();
    }
  }

}
