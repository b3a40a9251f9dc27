/*
 * Default visitor that sends every concrete value type to a single visitCommon hook, which does
 * nothing unless overridden.
 */
package jp.co.cyrera.backlog.dto.attribute;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AttributeValueVisitorSupport<T> implements AttributeValueVisitor<T> {

	protected final Log log = LogFactory.getLog(getClass());

	/**
	 * The shown value classes call visit(this) with their own type, so this base overload is
	 * reached only by a generic call, and it throws.
	 */
	public void visit(AttributeValue value, T data) {
		throw new IllegalStateException("should not be called");
	}

	public void visit(TextAttributeValue value, T data) {
		visitCommon(value, data);
	}

	public void visit(DateAttributeValue value, T data) {
		visitCommon(value, data);
	}

	public void visit(NumericAttributeValue value, T data) {
		visitCommon(value, data);
	}

	public void visit(ListAttributeValue value, T data) {
		visitCommon(value, data);
	}

	protected void visitCommon(AttributeValue value, T data) {
		// do nothing
	}

}
