/*
 * Runs the field validators for a single custom-attribute value or query, then marks that value as
 * erroneous if its field has errors. The definition is found in attributeMap by attribute id, and
 * the factory turns it and the field name into validators. Every message lands in the
 * ValidationAware supplied by the caller.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.ValidationAware;
import com.opensymphony.xwork.validator.DelegatingValidatorContext;
import com.opensymphony.xwork.validator.FieldValidator;
import com.opensymphony.xwork.validator.ValidationException;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeValidationSupport;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttributeValidationDelegate {
    private Log log = LogFactory.getLog(getClass());
    private Map<Integer, AttributeDef> attributeMap;

    /**
     * コンストラクタ.
     */
    public AttributeValidationDelegate(Map<Integer, AttributeDef> attributeMap) {
        this.attributeMap = attributeMap;
    }

    /**
     * 属性を検証する.
     */
    @SuppressWarnings("unchecked")
    <T extends AttributeDef> void validate(AttributeValidationSupport value, AttributeValidatorFactory factory, ValidationAware data) {
        // The definition is cast, unchecked, to whatever T the caller infers; an id missing from
        // the map gives null, which is passed to the factory as is.
        T def = (T) attributeMap.get(value.getAttributeId());

        // Wrapping data means any message a validator adds is recorded on the caller's
        // ValidationAware.
        DelegatingValidatorContext context = new DelegatingValidatorContext(data);
        String fieldName = value.getFieldName();
        List<FieldValidator> validators = factory.getValidators(def, fieldName);
        for (FieldValidator validator : validators) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(value + " に対して " + validator + " によるバリデーションを開始します");
                }

                // Validators run in list order against value.asContext(). A ValidationException
                // stops the loop and is rethrown unchecked, so later validators do not run and the
                // error flag is not set.
                validator.setValidatorContext(context);
                validator.validate(value.asContext());

                if (log.isDebugEnabled() && data.hasFieldErrors()) {
                    log.debug("バリデーションに失敗しました");
                }
            } catch (ValidationException e) {
                if (log.isDebugEnabled()) {
                    log.debug("バリデーションの実行時にエラーが発生しました" + e.getMessage());
                }
                throw new RuntimeException(e);
            }
        }

        // The flag reflects every error recorded under this field name on data, including any
        // added before this call, not only those from this run.
        List<String> msgs = (List<String>) data.getFieldErrors().get(fieldName);
        value.setError(CollectionUtils.isNotEmpty(msgs));
    }

}
