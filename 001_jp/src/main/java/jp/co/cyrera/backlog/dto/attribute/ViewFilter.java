package jp.co.cyrera.backlog.dto.attribute;

/**
 * Gets both issue id and attribute id, so a filter can match on the pair.
 */
public interface ViewFilter {

	boolean matches(Integer issueId, Integer attributeId);

}
