/*
 * Turns typed attribute values into Lucene fields by visiting each value kind and adding fields to
 * the Document passed in. Text gets an analyzed, unstored field for search plus an untokenized
 * sort field cut to 64 characters. Numbers and dates each become one untokenized string, formatted
 * by the same helpers the query side uses so the terms match. List values add one stored,
 * untokenized field per selected identity. The class holds no state; only the Document argument is
 * changed.
 */
package jp.co.cyrera.backlog.service.index;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.attribute.AttributeValueVisitorSupport;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.NumericAttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.NumericAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeValue;
import jp.co.cyrera.backlog.service.impl.QueryBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class AttributeIndexCreater extends AttributeValueVisitorSupport<Document> {

	public void visit(TextAttributeValue value, Document data) {
		String name = value.toIndexName();
		String text = value.getTextValue();
		// Analyzed, so the text is split into terms and single words in it can be matched.
		data.add(toField(name, QueryBuilder.defaultString(text), true));

		// Text longer than 64 characters is cut to 61 characters plus "...", so a 100-character
		// text gives a 64-character sort key.
		String sortText = StringUtils.abbreviate(text, 64);
		String sortName = value.toSortName();
		data.add(toField(sortName, sortText, false));
	}

	public void visit(NumericAttributeValue value, Document data) {
		String name = value.toIndexName();
		data.add(toField(name, NumericAttributeQuery.toQueryString(value.getNumber()), false));
	}

	public void visit(DateAttributeValue value, Document data) {
		String name = value.toIndexName();
		data.add(toField(name, QueryBuilder.timeToString(value.getDate().getTime()), false));
	}

	public void visit(ListAttributeValue value, Document data) {
		// Copied into a new list so that appending the other-text marker leaves the value's own
		// collection unchanged.
		List<Integer> ids = new ArrayList<Integer>(value.getIdentities());
		if (value.hasOtherText()) ids.add(ListAttributeValue.OTHER_TEXT_IDENTITY);
		String name = value.toIndexName();
		for (Integer id: ids) {
			// Each id is its own field under the same name; ids 3 and 7 plus other text give three
			// fields, and a query on any one id matches.
			data.add(toStoredField(name, String.valueOf(id), false));
		}
	}

	/**
	 * Field.Store.NO keeps the value searchable but not retrievable from a hit; NOT_ANALYZED
	 * indexes the whole string as one exact term.
	 */
	private Field toField(String name, String value, boolean tokenize) {
		Field.Index index = tokenize ? Field.Index.ANALYZED : Field.Index.NOT_ANALYZED;
		return new Field(name, value, Field.Store.NO, index);
	}

	/**
	 * Same as toField, except Field.Store.YES keeps the value readable from search results.
	 */
	private Field toStoredField(String name, String value, boolean tokenize) {
		Field.Index index = tokenize ? Field.Index.ANALYZED : Field.Index.NOT_ANALYZED;
		return new Field(name, value, Field.Store.YES, index);
	}

}
