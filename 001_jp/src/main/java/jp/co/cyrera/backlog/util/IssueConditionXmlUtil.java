/*
 * Serializes a FindIssueCondition search condition to XML with XStream, pruning it in place first
 * so that only criteria with values are written. toXmlCondition clears result and condition-string
 * fields, turns empty values into null, drops empty attribute queries and tells XStream to skip
 * pager, flag and logger fields. createXStream supplies the shared configuration of aliases,
 * allowed types and date handling that the written XML depends on. The caller's condition object
 * is modified by the call.
 */
package jp.co.cyrera.backlog.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.NumericAttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeQuery;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.impl.Log4JLogger;
import org.seasar.dao.pager.DefaultPagerCondition;

public class IssueConditionXmlUtil {

	private IssueConditionXmlUtil() {
	}

	public static final String toXmlCondition(FindIssueCondition xmlCondition) {
		// These fields are cleared on the passed object itself, so after the call the caller's
		// condition no longer holds its condition strings or result ids.
		xmlCondition.setConditionString(null);
		xmlCondition.setConditionStringMap(null);
		xmlCondition.setConditionValueString(null);
		xmlCondition.setQueryResultId(null);
		xmlCondition.setResultId(null);
		xmlCondition.setProjectIdForResultId(null);

		// A date range with neither bound set is dropped entirely; otherwise the range stays but
		// loses its locale context so that context is not written. The same rule repeats for the
		// updated, start and limit date ranges.
		if (xmlCondition.getCreatedRangeBegin() == null && xmlCondition.getCreatedRangeEnd() == null) {
			xmlCondition.setCreatedRange(null);
		} else {
			xmlCondition.getCreatedRange().setLocaleContext(null);
		}

		if (xmlCondition.getUpdatedRangeBegin() == null && xmlCondition.getUpdatedRangeEnd() == null) {
			xmlCondition.setUpdatedRange(null);
		} else {
			xmlCondition.getUpdatedRange().setLocaleContext(null);
		}

		if (xmlCondition.getStartDateRangeBegin() == null && xmlCondition.getStartDateRangeEnd() == null) {
			xmlCondition.setStartDateRange(null);
		} else {
			xmlCondition.getStartDateRange().setLocaleContext(null);
		}

		if (xmlCondition.getLimitDateRangeBegin() == null && xmlCondition.getLimitDateRangeEnd() == null) {
			xmlCondition.setLimitDateRange(null);
		} else {
			xmlCondition.getLimitDateRange().setLocaleContext(null);
		}

		// An empty query string becomes null so that no empty element is written for it.
		if (xmlCondition.getQuery() != null && xmlCondition.getQuery().equals("")) {
			xmlCondition.setQuery(null);
		}
		// ArrayUtils.getLength returns 0 for both null and empty arrays, so after these checks
		// each id array is either null or non-empty; for example, an empty priority array produces
		// no element at all.
		if (ArrayUtils.getLength(xmlCondition.getIssueTypeId()) == 0) {
			xmlCondition.setIssueTypeId(null);
		}
		if (ArrayUtils.getLength(xmlCondition.getComponentId()) == 0) {
			xmlCondition.setComponentId(null);
		}
		if (ArrayUtils.getLength(xmlCondition.getProjectId()) == 0) {
			xmlCondition.setProjectId(null);
		}
		if (ArrayUtils.getLength(xmlCondition.getPriority()) == 0) {
			xmlCondition.setPriority(null);
		}
		if (ArrayUtils.getLength(xmlCondition.getAssignerId()) == 0) {
			xmlCondition.setAssignerId(null);
		}
		if (ArrayUtils.getLength(xmlCondition.getVersionId()) == 0) {
			xmlCondition.setVersionId(null);
		}
		if (ArrayUtils.getLength(xmlCondition.getStatusId()) == 0) {
			xmlCondition.setStatusId(null);
		}
		if (ArrayUtils.getLength(xmlCondition.getFixedVersionId()) == 0) {
			xmlCondition.setFixedVersionId(null);
		}
		if (ArrayUtils.getLength(xmlCondition.getCreatedUserId()) == 0) {
			xmlCondition.setCreatedUserId(null);
		}
		if (ArrayUtils.getLength(xmlCondition.getResolutionId()) == 0) {
			xmlCondition.setResolutionId(null);
		}
		if (ArrayUtils.getLength(xmlCondition.getFile()) == 0) {
			xmlCondition.setFile(null);
		}

		// Rebuilds the list keeping only queries that report a non-empty query; the list object is
		// replaced even when nothing is removed, and a null list stays null.
		if (xmlCondition.getAttributeQueries() != null) {
			List<AttributeQuery> list = new ArrayList<AttributeQuery>();
			for (AttributeQuery attributeQuery : xmlCondition.getAttributeQueries()) {
				if (!attributeQuery.isQueryEmpty()) {
					list.add(attributeQuery);
				}
			}
			xmlCondition.setAttributeQueries(list);
		}

		// The omitted fields are paging state, unset flags, a logger and bound properties, so the
		// XML carries only the search criteria.
		XStream stream = createXStream();
		stream.omitField(FindIssueCondition.class, "currentOffset");
		stream.omitField(FindIssueCondition.class, "unsetAffectedVersion");
		stream.omitField(FindIssueCondition.class, "unsetAssigner");
		stream.omitField(FindIssueCondition.class, "unsetComponent");
		stream.omitField(FindIssueCondition.class, "unsetFixedVersion");
		stream.omitField(FindIssueCondition.class, "unsetResolution");
		stream.omitField(DefaultPagerCondition.class, "offset");
		stream.omitField(DefaultPagerCondition.class, "limit");
		stream.omitField(DefaultPagerCondition.class, "count");
		stream.omitField(AttributeQuery.class, "log");
		stream.omitField(FindIssueCondition.class, "boundProperties");
		return stream.toXML(xmlCondition);
	}

	/**
	 * Reading only accepts classes under jp.co.cyrera.backlog plus Log4JLogger. XML written with
	 * these aliases reads back only while the alias names stay exactly as they are.
	 */
	public static final XStream createXStream() {
		// DomDriver reads and writes the XML through a DOM tree.
		XStream stream = new XStream(new DomDriver());
		stream.allowTypesByWildcard(new String[] {"jp.co.cyrera.backlog.**"});
		stream.allowTypes(new Class[] { Log4JLogger.class });
		// Short element names stand in for full class names; the list alias starts with an
		// upper-case letter, unlike the others, and must be kept exactly as written.
		stream.alias("condition", FindIssueCondition.class);
		stream.alias("dateAttributeQuery", DateAttributeQuery.class);
		stream.alias("ListAttributeQuery", ListAttributeQuery.class);
		stream.alias("numericAttributeQuery", NumericAttributeQuery.class);
		stream.alias("textAttributeQuery", TextAttributeQuery.class);
		// XML that contains a loginUserId element can still be read; that element is skipped
		// instead of causing an error.
		stream.ignoreUnknownElements("loginUserId");
		// Dates are formatted and parsed using the JVM's default time zone.
		stream.registerConverter(new DateConverter(TimeZone.getDefault()));
		return stream;
	}
}
