/*
 * Turns a FindIssueCondition into a URL query string, and also offers two smaller helpers: an SQL
 * CASE fragment that orders issues by a given id list, and a property copy of a condition.
 * createQueryString sends every standard field through one QueryStringBuilder, which puts the
 * condition name in front of each parameter name. It then switches that prefix off and lets
 * AttributeQueryStringVisitor append the custom-attribute parameters without it. Each parameter is
 * written as name=value& and the last & is trimmed at the end, so the order of the add calls is
 * the order of the parameters in the result.
 */
package jp.co.cyrera.backlog.webwork.util;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.dto.DateRange;
import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.NumberRange;
import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.AttributeQueryVisitorSupport;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.NumericAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.NumericAttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeQuery;
import jp.co.cyrera.backlog.util.BeanUtil;
import jp.co.cyrera.backlog.util.EncodeUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class FindIssueConditionUtil {

    /**
     * A null condition returns an empty string. Otherwise every standard field appears in the
     * result, and an empty or null value is written as name= with no value; sort is the only field
     * left out entirely, and only when it is null.
     */
    public static final String createQueryString(String conditionName, FindIssueCondition condition) {
        if (condition == null) {
            return "";
        }

        QueryStringBuilder builder = new QueryStringBuilder(conditionName);

        // Project ids are gathered here with the condition name written by hand, because the raw
        // add(String) overload used below adds no prefix. An empty or null id array still yields
        // one projectId parameter with no value. When isAllOver is false, sb stays empty and adds
        // nothing.
        StringBuilder sb = new StringBuilder();
        // 横断検索の場合は「conditionName.projectId=1&...」のようにプロジェクトのIDを並べる
        if (condition.isAllOver()) {
            if (ArrayUtils.isEmpty(condition.getProjectId())) {
                sb.append(conditionName).append(".projectId=&");
            } else {
                Integer[] projectIds = condition.getProjectId();
                for (int i = 0, n = projectIds.length; i < n; ++i) {
                    sb.append(conditionName).append(".projectId=");
                    sb.append(projectIds[i]);
                    sb.append("&");
                }
            }
        }
        builder.add(sb.toString());
        builder.add("issueTypeId", condition.getIssueTypeId());
        builder.add("componentId", condition.getComponentId());
        builder.add("versionId", condition.getVersionId());
        builder.add("fixedVersionId", condition.getFixedVersionId());
        builder.add("statusId", condition.getStatusId()); // null可
        builder.add("priority", condition.getPriority()); // null可
        builder.add("assignerId", condition.getAssignerId());
        builder.add("createdUserId", condition.getCreatedUserId());
        builder.add("resolutionId", condition.getResolutionId());
        builder.add("parentChildIssue", condition.getParentChildIssue());
        builder.add("parentIssueId", condition.getParentIssueId());
        // Each range becomes two parameters, name.begin and name.end; a null range gives both with
        // no value.
        builder.add("createdRange", condition.getCreatedRange());
        builder.add("updatedRange", condition.getUpdatedRange());
        builder.add("startDateRange", condition.getStartDateRange());
        builder.add("limitDateRange", condition.getLimitDateRange());
        builder.add("file", condition.getFile());
        if (condition.getSort() != null) {
            builder.add("sort", condition.getSort());
        }
        builder.add("order", condition.isOrder()); // null不可
        // Only the free-text query goes through EncodeUtil.encodeUrl; every other value is
        // appended exactly as produced.
        builder.add("query", EncodeUtil.encodeUrl(condition.getQuery()));
        builder.add("simpleSearch", condition.isSimpleSearch()); // null不可
        builder.add("allOver", condition.isAllOver()); // null不可
        builder.add("offset", String.valueOf(condition.getOffset())); // null不可

        // カスタム属性
        if (condition.hasAttributeQueries()) {
            // From here on, names get no condition-name prefix, so attribute parameters look like
            // attribute_12_3_1=...; this step must come after the standard fields, which need the
            // prefix.
            builder.setBaseAppend(false);

            AttributeQueryStringVisitor queryBuilder = new AttributeQueryStringVisitor();
            for (AttributeQuery query : condition.getAttributeQueries()) {
                // accept hands the shared builder to the visit method for the query's kind, so
                // attribute parameters appear in the order of getAttributeQueries.
                query.accept(queryBuilder, builder);
            }
        }

        // Every add ends its pair with &, so one trailing & is removed here before returning.
        return builder.chomp("&").get();
    }

    /**
     * Collects name=value& pairs in buf. While baseAppend is true, each name gets base. in front
     * of it; createQueryString only ever turns this off, and only once all standard fields are
     * written.
     */
    private static class QueryStringBuilder {
        private String base;
        private StringBuilder buf;
        private boolean baseAppend;

        QueryStringBuilder(String base) {
            this.base = base;
            this.baseAppend = true;
            this.buf = new StringBuilder();
        }

        void setBaseAppend(boolean baseAppend) {
            this.baseAppend = baseAppend;
        }

        String get() {
            return buf.toString();
        }

        /**
         * On a non-empty buffer, deletes one character when the last occurrence of str sits at the
         * final index, which suits single-character strings such as &; otherwise the buffer is
         * left unchanged.
         */
        QueryStringBuilder chomp(String str) {
            int idx = buf.lastIndexOf(str);
            if (idx == buf.length() - 1) {
                buf.delete(buf.length() - 1, buf.length());
            }
            return this;
        }

        /**
         * Appends str verbatim, with no prefix, separator or encoding, so the caller must supply
         * its own & terminators.
         */
        QueryStringBuilder add(String str) {
            buf.append(str);
            return this;
        }

        /**
         * StringUtils.isEmpty treats null and "" alike, so both produce name= with no value rather
         * than dropping the parameter.
         */
        QueryStringBuilder add(String param, String str) {
            if (StringUtils.isEmpty(str)) {
                param(param).append("=&");
            } else {
                param(param).append("=").append(str).append("&");
            }
            return this;
        }

        /**
         * Writes one pair per element: with base c, {4, 9} under statusId gives
         * c.statusId=4&c.statusId=9&, while a null or empty array gives a single c.statusId=&.
         */
        QueryStringBuilder add(String param, Integer[] array) {
            if (ArrayUtils.isEmpty(array)) {
                param(param).append("=&");
            } else {
                for (int i = 0, len = array.length; i < len; ++i) {
                    param(param).append("=").append(array[i]).append("&");
                }
            }
            return this;
        }

        /**
         * The flag is printed as true or false.
         */
        QueryStringBuilder add(String param, boolean flag) {
            param(param).append("=").append(flag).append("&");
            return this;
        }

        /**
         * Writes the optional base. prefix and the name, then returns buf so the caller can append
         * = and the value directly.
         */
        private StringBuilder param(String param) {
            if (baseAppend) {
                buf.append(base).append(".");
            }
            return buf.append(param);
        }

        QueryStringBuilder add(String param, DateRange range) {
            return add(param, range, ".begin", ".end");
        }

        /**
         * A new SimpleDateFormat is made on each call, so no formatter instance is shared between
         * calls. Each bound is formatted as yyyy/MM/dd, or left empty when null, and both bound
         * parameters are always written.
         */
        QueryStringBuilder add(String param, DateRange range, String beginSuffix, String endSuffix) {
            DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            String begin = "";
            String end = "";
            if (range != null) {
                begin = formatString(format, range.getBegin());
                end = formatString(format, range.getEnd());
            }

            param(param + beginSuffix).append("=").append(begin).append("&");
            param(param + endSuffix).append("=").append(end).append("&");
            return this;
        }

        /**
         * Same shape as the date version, but the bounds are formatted with the NumberFormat from
         * NumericAttributeDef.getFormat().
         */
        QueryStringBuilder add(String param, NumberRange range, String beginSuffix, String endSuffix) {
            NumberFormat format = NumericAttributeDef.getFormat();
            String begin = "";
            String end = "";
            if (range != null) {
                begin = formatString(format, range.getBegin());
                end = formatString(format, range.getEnd());
            }

            param(param + beginSuffix).append("=").append(begin).append("&");
            param(param + endSuffix).append("=").append(end).append("&");
            return this;
        }

        /**
         * Maps null to an empty string, so a missing bound still yields name= with no value.
         */
        String formatString(Format format, Object obj) {
            return (obj == null ? "" : format.format(obj));
        }
    }

    /**
     * Appends parameters for each custom-attribute query to the builder it is given; the names
     * come from toParam and carry no condition-name prefix, because baseAppend is already off.
     */
    private static class AttributeQueryStringVisitor extends AttributeQueryVisitorSupport<QueryStringBuilder> {

        @Override
        public void visit(TextAttributeQuery query, QueryStringBuilder data) {
            // The text value is URL-encoded before it is added; an empty result still writes the
            // parameter with no value.
            String param = toParam(query);
            data.add(param, EncodeUtil.encodeUrl(query.getTextValue()));
        }

        @Override
        public void visit(NumericAttributeQuery query, QueryStringBuilder data) {
            // The bounds go to <param>_RangeBegin and <param>_RangeEnd, for example
            // attribute_12_3_1_RangeBegin=...; the declared type of getRange decides whether the
            // number or the date overload of add runs.
            String param = toParam(query);
            data.add(param, query.getRange(), "_RangeBegin", "_RangeEnd");
        }

        @Override
        public void visit(DateAttributeQuery query, QueryStringBuilder data) {
            // Uses the same suffixes as the numeric case, so both range kinds are named alike and
            // differ only in how their bounds are formatted.
            String param = toParam(query);
            data.add(param, query.getRange(), "_RangeBegin", "_RangeEnd");
        }

        @Override
        public void visit(ListAttributeQuery query, QueryStringBuilder data) {
            // The id list is copied into an array so the repeating Integer[] overload applies: ids
            // 5 and 8 give attribute_12_3_1=5&attribute_12_3_1=8&, and an empty list gives one
            // attribute_12_3_1=&.
            String param = toParam(query);
            List<Integer> ids = query.getIdentities();
            data.add(param, ids.toArray(new Integer[ids.size()]));
        }

        /**
         * For example, attribute id 12, type 3 and version 1 give attribute_12_3_1.
         */
        String toParam(AttributeQuery query) {
            // (パラメータネーム) attribute_[属性のDBのID]_[属性のタイプ]_[属性のバージョン]
            return "attribute_" + query.getAttributeId() + "_" + query.getAttributeTypeId() + "_" + query.getAttributeVersion();
        }
    }


    /**
     * 課題の並び順文字列を作成する.
     */
    public static final String toAttributeSortField(Integer[] issueId) {
        // Builds an SQL CASE expression that ranks issue.id by its index in the array: {7, 3}
        // gives CASE issue.id WHEN 7 THEN 0 WHEN 3 THEN 1 ELSE 2147483647 END. Listed issues
        // therefore sort first, in array order, and all others sort after them. A null or empty
        // array is rejected, since the CASE would have no WHEN branch.
        if (ArrayUtils.isEmpty(issueId)) {
            throw new IllegalArgumentException("並び順に指定する課題のIDは空は許可されません");
        }

        StringBuilder buf = new StringBuilder();

        buf.append("CASE issue.id");
        int len = issueId.length;
        for (int i = 0; i < len; ++i) {
            buf.append(" WHEN ").append(issueId[i]).append(" THEN ").append(i);
        }
        buf.append(" ELSE ").append(Integer.MAX_VALUE).append(" END ");

        return buf.toString();
    }

    /**
     * Names of the properties that copy skips; the list is unmodifiable, so any attempt to change
     * it throws UnsupportedOperationException.
     */
    public static final List<String> COPY_IGNORE_PROPERTIES =
            Collections.unmodifiableList(Arrays.asList(
                    "resultId", "queryResultId", "conditionString", "conditionStringMap",
                    "conditionValueString", "currentOffset", "count"));

    /**
     * Beanの値を新しいBeanに対してコピーする.
     */
    public static final FindIssueCondition copy(FindIssueCondition condition) {
        // Fills a fresh condition from the given one through BeanUtil.copyProperties, skipping the
        // names in COPY_IGNORE_PROPERTIES, so those keep whatever a new FindIssueCondition starts
        // with.
        FindIssueCondition copy = new FindIssueCondition();
        BeanUtil.copyProperties(copy, condition, COPY_IGNORE_PROPERTIES);
        return copy;
    }

}
