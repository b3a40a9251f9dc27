/*
 * Adds storage for attribute search problems to the issue search action, filled through setters,
 * and one check that reports whether any problems exist.
 */
package jp.co.cyrera.backlog.webwork.issue;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.webwork.AttributeSearchAware;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractAttributeAwareFindIssueAction extends AbstractFindIssueAction implements AttributeSearchAware {

	private static final long serialVersionUID = -3326768756671763006L;

	/**
	 * Raw map of attribute field errors; only its size is read here.
	 */
	private Map attributeFieldErrors;
	private List<AttributeQuery> unknownAttributeQueries;

	public void setAttributeFieldErrors(Map attributeFieldErrors) {
		this.attributeFieldErrors = attributeFieldErrors;
	}

	public Map getAttributeFieldErrors() {
		return attributeFieldErrors;
	}

	public void setUnknownAttributeQueries(List<AttributeQuery> unknownAttributeQueries) {
		this.unknownAttributeQueries = unknownAttributeQueries;
	}

	public List<AttributeQuery> getUnknownAttributeQueries() {
		return unknownAttributeQueries;
	}

	public boolean hasAttributeQueryErrors() {
		// Spaces whose licence lacks the attribute feature never report attribute errors, whatever
		// the fields hold.
		if (!getCurrentSpace().getLicence().isAttribute()) {
			return false;
		}
		// Null fields count as empty, so a null map with one unknown query gives true.
		return (attributeFieldErrors != null && attributeFieldErrors.size() > 0) ||
				CollectionUtils.isNotEmpty(unknownAttributeQueries);
	}

}
