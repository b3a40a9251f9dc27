/*
 * Validates entered custom-attribute values, as distinct from search queries. It visits each value
 * kind and passes it to one shared AttributeValidationDelegate, together with the value validator
 * factory for that kind. Messages end up on the ValidationAware given as visit data, and the error
 * flag ends up on the value itself.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.ValidationAware;

import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeValueVisitorSupport;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.NumericAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeValue;

/**
 * 各値オブジェクトに対しバリデーションを行う.
 */
public class AttributeValidationVisitor extends AttributeValueVisitorSupport<ValidationAware> {

    private AttributeValidationDelegate delegate;

    /**
     * コンストラクタ.
     */
    public AttributeValidationVisitor(Map<Integer, AttributeDef> attributeMap) {
        // attributeMap supplies the definitions, keyed by attribute id, that each value is
        // validated against.
        delegate = new AttributeValidationDelegate(attributeMap);
    }

    @Override
    public void visit(TextAttributeValue value, ValidationAware data) {
        // A new factory is created on every visit; the four kinds differ only in which factory
        // they pass.
        delegate.validate(value, new AttributeValidatorFactory.TextValidatorFactory(), data);
    }

    @Override
    public void visit(NumericAttributeValue value, ValidationAware data) {
        delegate.validate(value, new AttributeValidatorFactory.NumericValidatorFactory(), data);
    }

    @Override
    public void visit(DateAttributeValue value, ValidationAware data) {
        delegate.validate(value, new AttributeValidatorFactory.DateValidatorFactory(), data);
    }

    @Override
    public void visit(ListAttributeValue value, ValidationAware data) {
        delegate.validate(value, new AttributeValidatorFactory.ListValidatorFactory(), data);
    }

}
