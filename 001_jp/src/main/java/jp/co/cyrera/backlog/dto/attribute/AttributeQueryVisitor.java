/*
 * Visitor with one visit overload for each query subclass, plus a generic AttributeQuery overload.
 */
package jp.co.cyrera.backlog.dto.attribute;

public interface AttributeQueryVisitor<T> {

    public void visit(AttributeQuery query, T data);

    public void visit(TextAttributeQuery query, T data);

    public void visit(NumericAttributeQuery query, T data);

    public void visit(DateAttributeQuery query, T data);

    public void visit(ListAttributeQuery query, T data);
}
