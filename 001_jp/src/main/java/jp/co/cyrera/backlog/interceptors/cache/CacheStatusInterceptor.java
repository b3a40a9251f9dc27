/*
 * Caches Status lookups in an Ehcache cache named "status". Calls to getClosedStatus and
 * getDefaultStatus, and one-argument calls to getStatusByName, are answered from the cache when an
 * entry exists. Otherwise the intercepted method runs and its result is stored under a key built
 * from the method name. Every other call goes straight to invocation.proceed(). Nothing in this
 * class removes entries, so they last as long as the cache settings allow.
 */
package jp.co.cyrera.backlog.interceptors.cache;

import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.interceptors.BaseInterceptor;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Status用のオートキャッシュ機能の提供.
 * Intercept対象のメソッドに対して
 * Ehcacheのキャッシュから取得するInterceptor.
 * APIのパラメータに応じて適切なキーを指定して、キャッシュに格納してください.
 * キーは、被る可能性が無いように十分に長いキーとして、クラス名やメソッド名等を含めることを推奨します.
 */
public class CacheStatusInterceptor extends BaseInterceptor {
    
    private CacheManager cacheManager;
    
    public CacheStatusInterceptor() {
        // CacheManager.create() returns Ehcache's shared singleton manager, and addCache(String)
        // builds "status" from that manager's default cache settings.
        this.cacheManager = CacheManager.create();
        this.cacheManager.addCache("status");
    }
    
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        
        // メソッド名
        String methodName = invocation.getMethod().getName();
        if ("getClosedStatus".equals(methodName)) {
            // キャッシュを取得
            Cache cache = cacheManager.getCache("status");
            Element element = cache.get("getClosedStatus");
            // The hit test only checks that an Element exists; its value is cast to Status and
            // returned without running the target.
            if (element != null) return (Status)element.getValue();
            Status lastStatus = (Status)(invocation).proceed();
            cache.put(new Element("getClosedStatus", lastStatus));
            return lastStatus;
        } else
        if ("getDefaultStatus".equals(methodName)) {
            // キャッシュを取得
            Cache cache = cacheManager.getCache("status");
            Element element = cache.get("getDefaultStatus");
            if (element != null) return (Status)element.getValue();
            Status firstStatus = (Status)(invocation).proceed();
            cache.put(new Element("getDefaultStatus", firstStatus));
            return firstStatus;
            
        } else
        if ("getStatusByName".equals(methodName)) {
            
            // パラメータ取得
            Object[] args = invocation.getArguments();
            if (args.length == 1) {
                
                // パラメータの変換
                String statusName = (String)args[0];
                
                // キャッシュを取得
                Cache cache = cacheManager.getCache("status");
                // The key joins the method name and the argument, e.g. statusName "Open" gives
                // "getStatusByName:Open"; a null name gives "getStatusByName:null".
                String cacheKey = "getStatusByName" + ":" + statusName;
                Element element = cache.get(cacheKey);
                if (element != null) {
                    if (log.isDebugEnabled()) log.debug("getStatusByNameの結果をcacheから取得 [" + statusName + "]");
                    return (Status)element.getValue(); 
                } else {
                    Status status = (Status)(invocation).proceed();
                    cache.put(new Element(cacheKey, status));
                    return status;
                }
                
            } else {
                // キャッシュが無効な場合はそのまま実行
                return invocation.proceed();
            }
            
        } else {
            // キャッシュが無効な場合はそのまま実行
            return invocation.proceed();
        }
    }
    
    /**
     * Shuts down the manager taken in the constructor; since that is the shared singleton, every
     * cache it holds stops as well.
     */
    public void shutdown() {
      
      if (cacheManager != null) cacheManager.shutdown();
      
    }
}
