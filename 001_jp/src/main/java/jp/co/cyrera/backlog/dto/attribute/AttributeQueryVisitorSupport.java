/*
 * Default visitor: the four typed overloads all forward to visitCommon, which does nothing. A
 * subclass overrides only the cases it needs. Visiting through the generic AttributeQuery overload
 * throws IllegalStateException.
 */
package jp.co.cyrera.backlog.dto.attribute;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AttributeQueryVisitorSupport<T> implements AttributeQueryVisitor<T> {

	protected final Log log = LogFactory.getLog(getClass());

	@Override
	public void visit(AttributeQuery query, T data) {
		throw new IllegalStateException("should not be called");
	}

	@Override
	public void visit(TextAttributeQuery query, T data) {
		visitCommon(query, data);
	}

	@Override
	public void visit(NumericAttributeQuery query, T data) {
		visitCommon(query, data);
	}

	@Override
	public void visit(DateAttributeQuery query, T data) {
		visitCommon(query, data);
	}

	@Override
	public void visit(ListAttributeQuery query, T data) {
		visitCommon(query, data);
	}

	/**
	 * 全ての属性の指定に共通するインターセプト処理
	 *
	 * @param query
	 * @param data
	 */
	protected void visitCommon(AttributeQuery query, T data) {
		// NOP
	}
}
