/*
 * Fills an action that implements AttributeInputAware with custom-attribute values built from the
 * request parameters. This happens before the action runs and only when the base class's licence
 * and target checks pass. The interceptor itself is the listener for AttributeParameterHandler.
 * Each matched parameter becomes an AttributeValue created by the AttributeType for its type id,
 * and the parameter name is kept as the value's field name. A processor built for each call then
 * visits every value, so that list values can pick up a companion "_otherText" parameter from the
 * same map.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.ActionContext;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeType;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.AttributeValueVisitorSupport;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeValue;
import jp.co.cyrera.backlog.webwork.AttributeInputAware;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttributeParametersInterceptor extends AbstractAttributeInterceptor<AttributeInputAware>
    implements AttributeParameterHandler.ParamListener<AttributeValue> {

    private static final String LIST_ATTRIBUTE_OTHERTEXT_SUFFIX = "_otherText";

    @Override
    protected Class<AttributeInputAware> getTargetClass() {
        return AttributeInputAware.class;
    }

    @Override
    protected void doBefore(AttributeInputAware aware) throws Exception {
        Map<String, String[]> params = ActionContext.getContext().getParameters();

        // The message lists each parameter as key=values, ending each with "/", and skips
        // issue.description; a value that is not a String[] is appended in its string form.
        if (log.isDebugEnabled()) {
            String debugmsg = "AttributeParametersInterceptor パラメータ からカスタム属性を設定します params[";
            if (params != null) {
                for (String key : params.keySet()) {
                    if ("issue.description".equals(key))// 課題の説明は出力しない
                    {
                        continue;
                    }
                    debugmsg = debugmsg + key + "=";
                    Object obj = params.get(key);
                    String value = "";
                    if (obj != null) {
                        try {
                            for (String d : ((String[]) obj)) {
                                value = value + (StringUtils.isNotEmpty(value) ? "," : "") + d;
                            }
                        } catch (ClassCastException e) {
                            value = value + obj;
                        }
                    }
                    debugmsg = debugmsg + value + "/";
                }
            }
            debugmsg = debugmsg + "]";
            if (aware.getClass() != null && aware.getClass().getName() != null) {
                debugmsg = debugmsg + ", class=" + aware.getClass().getName();
            }
            log.debug(debugmsg);
        }

        List<AttributeValue> attributeValues = getAttributeValues(params);
        // The handler never returns null, so an action with no attribute parameters receives an
        // empty list.
        aware.setAttributeValues(attributeValues);
    }

    /**
     * パラメータから AttributeValue のリストを生成します。
     */
    final List<AttributeValue> getAttributeValues(Map<String, String[]> params) {
        AttributeParameterHandler handler = new AttributeParameterHandler();
        return handler.handle(params, this);
    }

    @Override
    public AttributeValue onMatch(Integer attributeId, Integer attributeTypeId, Long version, String name,
            String[] values) {
        return createAttributeValue(attributeId, attributeTypeId, values, name, version);
    }

    @Override
    public AttributeParameterHandler.ParamProcessor<AttributeValue> getProcessor(Map<String, String[]> params) {
        // A new processor wraps the map copy for this call, so the "_otherText" lookup reads the
        // same parameters that were matched.
        return new InputParamProcessor(new AttributePostprocessor(params));
    }

    static class InputParamProcessor implements AttributeParameterHandler.ParamProcessor<AttributeValue> {
        AttributePostprocessor delegate;

        public InputParamProcessor(AttributePostprocessor delegate) {
            this.delegate = delegate;
        }

        @Override
        public void postProcess(AttributeValue value) {
            // The full parameter name is passed as the visitor data, and AttributePostprocessor
            // appends the suffix to it.
            value.accept(delegate, value.getFieldName());
        }

        @Override
        public void preProcess(Map<String, String[]> params) {
        }
    }

    AttributeValue createAttributeValue(Integer attributeId, Integer attributeTypeId, String[] origin,
            String fieldName, Long version) {
        // The type id is the 1 to 4 digit captured by the handler's pattern; the chosen type
        // builds the value from the raw strings and version.
        AttributeType type = AttributeType.get(attributeTypeId);
        AttributeValue ret = type.createValue(attributeId, version, origin);
        ret.setFieldName(fieldName);
        return ret;
    }

    /**
     * Only list values are overridden here; other value kinds get the support class's visit
     * methods.
     */
    static class AttributePostprocessor extends AttributeValueVisitorSupport<String> {
        Log log = LogFactory.getLog(getClass());
        Map<String, String[]> params = null;

        public AttributePostprocessor(Map<String, String[]> params) {
            this.params = params;
        }

        @Override
        public void visit(ListAttributeValue value, String data) {
            // For example, field attribute_7_2_1 reads attribute_7_2_1_otherText, a name the
            // handler pattern does not match, so it never becomes a value itself. An absent or
            // blank first entry leaves otherText unset.
            String name = data + LIST_ATTRIBUTE_OTHERTEXT_SUFFIX;
            String[] param = params.get(name);
            if (param != null && param.length >= 1 && StringUtils.isNotEmpty(param[0])) {
                String otherText = param[0];
                if (log.isDebugEnabled()) {
                    log.debug("リスト型の値に「その他」の入力「" + otherText + "」を設定します。");
                }
                value.setOtherText(otherText);
            }
        }
    }

}
