/*
 * Shared state for attribute values and queries: the attribute id and version, a field name, and
 * flags for a value error and a conversion error. asContext packs the version, the conversion flag
 * and the subclass's getContextValue into a map. The value goes under the field name, and the
 * other two go under fixed keys.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.util.HashMap;
import java.util.Map;

public abstract class AttributeValidationSupport extends JSONSupport {

    public static final String ATTRIBUTE_VERSION_CONTEXT_KEY = "AttributeValue_attributeVersion";
    public static final String ATTRIBUTE_CONVERSION_ERROR_CONTEXT_KEY = "AttributeValue_conversionError";

    private static final long serialVersionUID = -4156630199579601944L;

    /**
     * 属性ID。IssueAttributeValueのattributeIdと同じものを設定する。
     */
    private Integer attributeId;

    /**
     * Key under which asContext stores the context value. If it is unset, HashMap stores the value
     * under a null key.
     */
    private String fieldName;

    /**
     * 値にエラーがあったかどうか。
     */
    private boolean error = false;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Kept separate from error. Of the two flags, only this one goes into asContext.
     */
    private boolean conversionError = false;

    private Long attributeVersion;

    public boolean isConversionError() {
        return conversionError;
    }

    public void setConversionError(boolean conversionError) {
        this.conversionError = conversionError;
    }

    public void setAttributeVersion(Long attributeVersion) {
        this.attributeVersion = attributeVersion;
    }


    public Long getAttributeVersion() {
        return attributeVersion;
    }

    /**
     * Builds a new map on each call. For example, field name "f" gives three entries: f, the
     * version key and the conversion-error key.
     */
    public Map<Object, Object> asContext() {
        Map<Object, Object> ret = new HashMap<Object, Object>();
        ret.put(fieldName, getContextValue());
        ret.put(ATTRIBUTE_VERSION_CONTEXT_KEY, attributeVersion);
        ret.put(ATTRIBUTE_CONVERSION_ERROR_CONTEXT_KEY, conversionError);
        return ret;
    }

    protected abstract Object getContextValue();

    public Integer getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(Integer attributeId) {
        this.attributeId = attributeId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
