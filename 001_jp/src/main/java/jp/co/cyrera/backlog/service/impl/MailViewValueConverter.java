/*
 * Adapts the text value converter for mail bodies: numeric units are shown, long-form text
 * attributes go on their own indented lines, and dates are re-rendered with the localized
 * format.date.1 pattern. Anything these rules do not handle falls back to the superclass
 * rendering.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.TextProvider;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.TextViewValueConverter;
import jp.co.cyrera.backlog.dto.attribute.ViewValue;
import jp.co.cyrera.backlog.util.DateFormatUtil;

import org.apache.commons.lang.StringUtils;

class MailViewValueConverter extends TextViewValueConverter {

    DateFormatUtil dateTool;

    public MailViewValueConverter(Map<Integer, AttributeDef> attributeMap, TextProvider provider,
            DateFormatUtil dateTool) {
        super(attributeMap, provider);
        this.dateTool = dateTool;
        setShowNumericUnit(true);
    }

    @Override
    public void visit(TextAttributeValue value, Map<Integer, ViewValue> data) {
        Integer attributeId = value.getAttributeId();
        // The cast requires every text attribute value's definition to be a TextAttributeDef.
        TextAttributeDef def = (TextAttributeDef) getAttributeDef(attributeId);
        String text = value.getChangelogText();
        // Only sentence-type attributes with non-empty text are reshaped; for example, text a,
        // newline, b becomes a newline, two spaces and a, then a newline, two spaces and b.
        if (def.isSentence() && StringUtils.isNotEmpty(text)) {
            // Indent multi-line text on a new line
            data.put(attributeId, new ViewValue("\n  " + text.replaceAll("\n", "\n  ")));
        } else {
            super.visit(value, data);
        }
    }

    @Override
    public void visit(DateAttributeValue value, Map<Integer, ViewValue> data) {
        String text = value.getChangelogText();
        try {
            // The changelog text is parsed with the date attribute definition's own format; a
            // ParseException hands the value to the superclass unchanged.
            Date parse = DateAttributeDef.getFormat().parse(text);
            String formatted = dateTool.formatNoShift(provider.getText("format.date.1"), parse);
            data.put(value.getAttributeId(), new ViewValue(formatted));
        } catch (ParseException e) {
            super.visit(value, data);
        }
    }
}
