/*
 * Search condition for a date attribute: two raw strings become an inclusive date range, which is
 * echoed back as JSON and turned into a Lucene range query on the attribute's index field. Either
 * bound may be absent, which leaves that side open.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.DateRange;
import jp.co.cyrera.backlog.service.impl.QueryBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.ConstantScoreRangeQuery;
import org.apache.lucene.search.Query;
import org.json.JSONArray;

public class DateAttributeQuery extends AttributeQuery {

	private static final long serialVersionUID = 9045520803690050535L;

	private static final String JSON_FORMAT = "\"attributeId\": %d, \"value\" : %s";

	private DateRange range;

	public DateAttributeQuery(Integer attributeId, Integer attributeTypeId, Long attributeVersion, String[] origin) {
		super(attributeId, attributeTypeId, attributeVersion, origin);
		// origin must hold at least two elements: index 0 is the lower bound and index 1 the
		// upper.
		range = new DateRange(toDate(origin[0]), toDate(origin[1]));
	}

	private Date toDate(String val) {
    // An empty bound is not an error; only a string that fails to parse sets the conversion error
    // flag.
    if (StringUtils.isEmpty(val)) {
      if (log.isDebugEnabled()) log.debug("値が空なため、設定をスキップします。" + val);
      return null;
    }

    DateFormat sdf = DateAttributeDef.getFormat();
		try {
			return sdf.parse(val);
		} catch (ParseException e) {
      if (log.isDebugEnabled()) log.debug("値のフォーマットが不正なため、設定をスキップします。" + val);
			setConversionError(true);
			return null;
		}
	}

	@Override
	protected String getJSONBody() {
		List<String> list = new ArrayList<String>(2);

		// A missing bound becomes an empty string, so the JSON array always has two entries, e.g.
		// ["", "<formatted end>"] when only the end is set.
		addRangeValue(list, 0, range.getBegin());
		addRangeValue(list, 1, range.getEnd());

		return String.format(JSON_FORMAT, getAttributeId(), new JSONArray(list).toString());
	}

	private void addRangeValue(List<String> list, int index, Date value) {
		if (value != null) {
			list.add(index, DateAttributeDef.getFormat().format(value));
		} else {
			list.add(index, "");
		}
	}

	@Override
	public boolean isQueryEmpty() {
		// Also true when both strings failed to parse, since both bounds are then null.
		return range.getBegin() == null && range.getEnd() == null;
	}

	public DateRange getRange() {
		return range;
	}

	@Override
	public Query getSearchQuery() {
		String name = toIndexName();
		String lowerVal = toNullOrString(range.getBegin());
		String upperVal = toNullOrString(range.getEnd());
    // A null bound leaves that side open in ConstantScoreRangeQuery; any bound that is given is
    // inclusive.
    return new ConstantScoreRangeQuery(name, lowerVal, upperVal, true, true);
	}

	private static String toNullOrString(Date date) {
		// Lucene compares range bounds as term strings, so a date is passed as
		// QueryBuilder.timeToString of its epoch milliseconds.
		return date == null ? null : QueryBuilder.timeToString(date.getTime());
	}

	@Override
	public <T> void accept(AttributeQueryVisitor<T> visitor, T data) {
		visitor.visit(this, data);
	}

	@Override
	protected Object getContextValue() {
		return range;
	}

}
