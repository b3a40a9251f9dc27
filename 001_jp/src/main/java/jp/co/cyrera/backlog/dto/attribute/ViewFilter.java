package jp.co.cyrera.backlog.dto.attribute;

/**
 * Gets both attribute id and type id, so a filter can match on either.
 */
public interface ViewFilter {

	boolean matches(Integer attributeId, Integer attributeTypeId);

}
