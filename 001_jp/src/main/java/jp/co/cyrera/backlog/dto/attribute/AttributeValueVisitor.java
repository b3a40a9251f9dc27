/*
 * Double dispatch: each value's accept calls visit(this, data), so the overload for its concrete
 * class runs.
 */
package jp.co.cyrera.backlog.dto.attribute;

public interface AttributeValueVisitor<T> {

	void visit(AttributeValue value, T data);
	void visit(TextAttributeValue value, T data);
	void visit(NumericAttributeValue value, T data);
	void visit(DateAttributeValue value, T data);
	void visit(ListAttributeValue value, T data);

}
