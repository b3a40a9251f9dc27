/*
 * Verifies an incoming payment notification and passes it to a VerifiedCallback. It posts the
 * received parameters back to the endpoint from PaypalResource.cmdUrl with cmd=_notify-validate.
 * handle reads the current servlet request and builds the validation request with
 * createValidateMethod and toValidateParams. On HTTP 200 it calls execute for a VERIFIED body, and
 * error for INVALID or any other body, setting the error flag in IPNParams to match. A non-200
 * status is only logged, and neither callback runs.
 */
package jp.co.cyrera.backlog.webwork.space;

import com.opensymphony.webwork.ServletActionContext;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.support.paypal.IPNParams;
import jp.co.cyrera.backlog.support.paypal.PaypalResource;

import org.apache.commons.httpclient.DefaultMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class IPNHandler {
    
    private Log log = LogFactory.getLog(getClass());
    private static final String VERIFY_CONTENT_TYPE = "application/x-www-form-urlencoded";
    
    void handle(VerifiedCallback callback)throws Exception{
        HttpServletRequest request = ServletActionContext.getRequest();
        IPNParams params = new IPNParams(request.getParameterMap());
        log.info("[IPN] received : " + params.getTxnType());
        
        HttpClient client = new HttpClient();
        // set timeout
        client.setConnectionTimeout(360000);
        PostMethod method = createValidateMethod();
        
        // The echoed parameters travel in the query string of the POST.
        method.setQueryString(toValidateParams(request));
        
        try{
            int status = client.executeMethod(method);
            if(status != 200){
                log.error("[IPN] HTTP(" + status + ") : " + params.toString());
                return ;
            }
            
            String body = method.getResponseBodyAsString();
            String remoteAddr = request.getRemoteAddr();
            // The body must equal VERIFIED or INVALID exactly; any other text, including those
            // words with surrounding whitespace, goes to the error branch.
            if("VERIFIED".equals(body)){
                log.info("[IPN] verified");
                params.setError(false);
                callback.execute(params, remoteAddr);
            }else if("INVALID".equals(body)){
                log.error("[IPN] failed : " + params.toString());
                params.setError(true);
                callback.error(params, remoteAddr);
            }else{
                log.error("[IPN] invalid response string : " + body);
                params.setError(true);
                callback.error(params, remoteAddr);
            }
        }finally{
            // Runs on every path, including the early return for a bad status and any exception
            // from a callback.
            method.releaseConnection();
        }
    }
    
    /**
     * Up to 3 retries, none once the request has been fully sent.
     */
    PostMethod createValidateMethod() {
        PostMethod method = new PostMethod(PaypalResource.cmdUrl());
        method.setRequestHeader("Content-Type", VERIFY_CONTENT_TYPE);
        DefaultMethodRetryHandler retryHandler = new DefaultMethodRetryHandler();
        retryHandler.setRetryCount(3);
        retryHandler.setRequestSentRetryEnabled(false);
        method.setMethodRetryHandler(retryHandler);
        return method;
    }
    
    NameValuePair[] toValidateParams(HttpServletRequest request){
        List<NameValuePair> params = new ArrayList<>();
        Enumeration<String> names = request.getParameterNames();
        
        // cmd=_notify-validate comes first, followed by each received parameter. A parameter with
        // several values contributes only the value getParameter returns, its first one.
        params.add(new NameValuePair("cmd", "_notify-validate"));
        
        while(names.hasMoreElements()){
            String name= names.nextElement();
            params.add(new NameValuePair(name, request.getParameter(name)));
        }
        
        return params.toArray(new NameValuePair[params.size()]);
    }
    
    /**
     * execute handles a verified notification, and error a rejected or unrecognized one. Both get
     * the parsed parameters and the sender's remote address.
     */
    static abstract class VerifiedCallback {
        
        abstract void execute(IPNParams params, String remoteAddr);
        
        abstract void error(IPNParams params, String remoteAddr);
        
    }
    
}
