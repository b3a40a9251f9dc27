/*
 * Serves price data for a licence simulation as JSON, or as JSONP when a well-formed callback name
 * is given. listAsync combines the paid licence types from licenceTypeService with the payment
 * options for the current space's service type, labelled in the request locale. It writes the
 * result through AjaxHelper and returns NONE because the response is already written. The two
 * static helpers build the arrays and need no action instance.
 */
package jp.co.cyrera.backlog.webwork.space;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.ServiceType;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenceSimulator extends BaseAction {

    private static final long serialVersionUID = -5607660156566998327L;

    // JSONPのコールバック名として許可する形式
    private static final Pattern CALLBACK_PATTERN = Pattern.compile("^[A-Za-z_$][A-Za-z0-9_$.]*$");
    
    private LicenceTypeService licenceTypeService;
    
    /**
     * Public as well as settable. Its value is used as the JSONP function name only after it
     * matches CALLBACK_PATTERN.
     */
    public String callback;

    public void setLicenceTypeService(LicenceTypeService licenceTypeService) {
        this.licenceTypeService = licenceTypeService;
    }

    @RequestParam
    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String listAsync() throws Exception{
        JSONObject retJson = new JSONObject();
        retJson.put("licence", toJSONLicenceTypes(licenceTypeService.getAllLicenceTypes()));
        retJson.put("payment", getJSONPayments(getCurrentSpace().getServiceType(), getLocale() ));

        String json = retJson.toString();
        // A name such as jQuery12.cb passes the pattern. One with parentheses, spaces or quotes
        // fails it, and the response is then plain JSON with the callback ignored.
        if(StringUtils.isNotEmpty(callback) && CALLBACK_PATTERN.matcher(callback).matches()){
            // jsonp
            AjaxHelper.responseJsonP(json, callback);
        }else{
            // json
            AjaxHelper.responseJson(json);
        }

        return NONE;
    }

    /**
     * Skips free types. Each paid type yields its id, localized name and price, plus the prorated
     * price BillingUtil derives from that price.
     */
    static JSONArray toJSONLicenceTypes(List<LicenceType> types) throws JSONException{
        JSONArray ret = new JSONArray();

        for(LicenceType type : types){
            if(type.isFree()){
                continue;
            }

            JSONObject object = new JSONObject();
            object.put("id", type.getId());
            object.put("name", type.getLocalizedLabel());
            object.put("price", type.getPrice());
            object.put("prorated", BillingUtil.getProratedPrice(type.getPrice()));

            ret.put(object);
        }

        return ret;
    }

    /**
     * One entry per Payment value for the service type, each with its id, month value and a label
     * in the given locale.
     */
    static JSONArray getJSONPayments(ServiceType serviceType, Locale locale) throws JSONException{
        Payment[] values = Payment.values(serviceType);
        JSONArray ret = new JSONArray();

        for (Payment payment : values) {
            JSONObject object = new JSONObject();
            object.put("id", payment.getId());
            object.put("month", payment.getMonth());
            object.put("name", payment.getLocalizedLabel(locale));

            ret.put(object);
        }

        return ret;
    }
    
}
