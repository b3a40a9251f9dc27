/*
 * Search condition for a text attribute. It keeps the first submitted string and turns it into a
 * Lucene query on this attribute's index field through QueryBuilder. A null, empty or
 * whitespace-only string marks the query as empty.
 */
package jp.co.cyrera.backlog.dto.attribute;

import jp.co.cyrera.backlog.service.impl.QueryBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;

public class TextAttributeQuery extends AttributeQuery {

	private static final long serialVersionUID = -8984235048808564454L;

	/**
	 * Field initializers run after the superclass constructor returns, so this call sees the state
	 * that constructor set up from origin.
	 */
	private String text = getOriginFirstString();

	TextAttributeQuery(Integer attributeId, Integer attributeTypeId,
			Long attributeVersion, String[] origin) {
		super(attributeId, attributeTypeId, attributeVersion, origin);
	}

	@Override
	public String getTextValue() {
		return text;
	}

	@Override
	public boolean isQueryEmpty() {
		return StringUtils.isBlank(text);
	}

	@Override
	public Query getSearchQuery() {
		QueryBuilder builder = new QueryBuilder();
		return builder.createQuery(text, toIndexName());
	}

	@Override
	public <T> void accept(AttributeQueryVisitor<T> visitor, T data) {
		visitor.visit(this, data);
	}

	@Override
	protected Object getContextValue() {
		return text;
	}

}
