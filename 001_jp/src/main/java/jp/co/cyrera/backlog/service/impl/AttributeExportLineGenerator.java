/*
 * Builds the export header and the per-issue rows for issues, each as a list of column strings
 * laid out as base columns, then one column per attribute definition, then comment columns. Base
 * and comment columns come from the parent generator; this class adds only the attribute block.
 * The attribute list and view support must both be set, through the full constructor or the
 * setters, before a header or row is built.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.TextProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeViewSupport;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.support.ExportValueConverter;
import jp.co.cyrera.backlog.util.DateFormatUtil;

class AttributeExportLineGenerator extends ExportLineGenerator {
    /**
     * Its order fixes the order of the attribute columns in both the header and every row.
     */
    private List<AttributeDef> attributes;
    private AttributeViewSupport viewSupport;

    AttributeExportLineGenerator(TextProvider textProvider,
                                 Map<String, ExportValueConverter> converterMap,
                                 DateFormatUtil dateUtil,
                                 int commentCount,
                                 List<AttributeDef> attributes,
                                 AttributeViewSupport viewSupport) {
        super(textProvider, converterMap, dateUtil, commentCount);
        this.attributes = attributes;
        this.viewSupport = viewSupport;
    }

    /**
     * Passes a comment count of 0 and null attributes and view support, so setAttributes and
     * setViewSupport must be called before any header or row is built, or the attribute loops fail
     * on null.
     */
    AttributeExportLineGenerator(TextProvider textProvider,
                                 Map<String, ExportValueConverter> converterMap,
                                 DateFormatUtil dateUtil) {
        this(textProvider, converterMap, dateUtil, 0, null, null);
    }

    void setAttributes(List<AttributeDef> attributes) {
        this.attributes = attributes;
    }

    void setViewSupport(AttributeViewSupport viewSupport) {
        this.viewSupport = viewSupport;
    }

    /**
     * The block order here must match createLine so that each value falls under its own label.
     */
    protected List<String> createHeader() {
        List<String> ret = new ArrayList<String>();
        ret.addAll(createBaseHeader());
        ret.addAll(createAttributeHeader());
        ret.addAll(createCommentHeader());
        return ret;
    }

    private List<String> createAttributeHeader() {
        List<String> ret = new ArrayList<String>();
        for (AttributeDef attr : attributes) {
            ret.add(attr.getLabel());
        }
        return ret;
    }

    protected List<String> createLine(Issue issue) {
        List<String> datas = new ArrayList<String>();
        datas.addAll(createBaseLine(issue));
        datas.addAll(createAttributeLine(issue));
        datas.addAll(createCommentLine(issue));
        return datas;
    }

    private List<String> createAttributeLine(Issue issue) {
        List<String> ret = new ArrayList<String>();
        for (AttributeDef attr : attributes) {
            // Each attribute adds exactly one value, fetched through the view support by issue id,
            // so the row has as many attribute columns as the header.
            ret.add(viewSupport.val(issue.getId(), attr));
        }
        return ret;
    }
}
