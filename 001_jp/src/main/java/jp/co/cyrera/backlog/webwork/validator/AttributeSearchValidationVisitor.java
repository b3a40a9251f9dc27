/*
 * Validates custom-attribute search queries. It visits each query kind and hands it to one shared
 * AttributeValidationDelegate, together with the search validator factory for that kind.
 * versionCheckRequired is passed unchanged to every factory, and messages go to the
 * ValidationAware supplied as the visit data.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.ValidationAware;

import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeQueryVisitorSupport;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.NumericAttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeQuery;

/**
 * 各Queryオブジェクトに対しバリデーションを行う.
 */
public class AttributeSearchValidationVisitor extends AttributeQueryVisitorSupport<ValidationAware> {

    private AttributeValidationDelegate delegate;
    private boolean versionCheckRequired;

    /**
     * Uses false for versionCheckRequired.
     */
    public AttributeSearchValidationVisitor(Map<Integer, AttributeDef> attributeMap) {
        this(attributeMap, false);
    }

    /**
     * The delegate looks up attributeMap by attribute id to find the definition each query is
     * checked against.
     */
    public AttributeSearchValidationVisitor(Map<Integer, AttributeDef> attributeMap, boolean versionCheckRequired) {
        delegate = new AttributeValidationDelegate(attributeMap);
        this.versionCheckRequired = versionCheckRequired;
    }

    @Override
    public void visit(TextAttributeQuery query, ValidationAware data) {
        // Text queries use the generic SearchValidatorFactory, while the other three kinds have
        // their own numeric, date and list factories.
        delegate.validate(query, new AttributeValidatorFactory.SearchValidatorFactory<>(versionCheckRequired), data);
    }

    @Override
    public void visit(NumericAttributeQuery query, ValidationAware data) {
        delegate.validate(query, new AttributeValidatorFactory.NumericSearchValidatorFactory(versionCheckRequired), data);
    }

    @Override
    public void visit(DateAttributeQuery query, ValidationAware data) {
        delegate.validate(query, new AttributeValidatorFactory.DateSearchValidatorFactory(versionCheckRequired), data);
    }

    @Override
    public void visit(ListAttributeQuery query, ValidationAware data) {
        delegate.validate(query, new AttributeValidatorFactory.ListSearchValidatorFactory(versionCheckRequired), data);
    }

}
