/*
 * Caches thumbnails made by ThumbnailService.getThumb and drops them when an attachment is
 * deleted. A three-argument getThumb call on a ThumbnailService target is answered from
 * CacheThumbnailManager, keyed by the attachment plus width and height; on a miss the service runs
 * and its result is stored. A two-argument call named delete, on any target, clears that
 * attachment's thumbnails before the delete itself runs. All other calls pass straight through.
 */
package jp.co.cyrera.backlog.interceptors.cache;

import jp.co.cyrera.backlog.cache.CacheThumbnailManager;
import jp.co.cyrera.backlog.dto.ThumbnailDto;
import jp.co.cyrera.backlog.entity.ByteContentable;
import jp.co.cyrera.backlog.entity.Identity;
import jp.co.cyrera.backlog.interceptors.BaseInterceptor;
import jp.co.cyrera.backlog.service.ThumbnailService;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Thumbnail用のオートキャッシュ機能の提供.
 * Intercept対象のメソッドに対して
 * 共通キャッシュから取得するInterceptor.
 * 
 * キャッシュ対象
 *   ThumbnailService.getThumb
 * 
 * キャッシュ対象ではないメソッドは、CacheThumbnailManagerを内部的に利用し、
 * キャッシュのクリアを行う。
 *     "delete"
 * 
 * {@link CacheThumbnailManager} 
 */
public class CacheThumbnailInterceptor<T extends Identity & ByteContentable> extends BaseInterceptor {
  
  /**
   * Must be injected through the setter before getThumb or delete is intercepted.
   */
  private CacheThumbnailManager cacheThumbnailManager;
  
  public void setCacheThumbnailManager(CacheThumbnailManager cacheThumbnailManager) {
    this.cacheThumbnailManager = cacheThumbnailManager;
  }
  
  public Object invoke(MethodInvocation invocation) throws Throwable {
    
    // メソッド名
    String methodName = invocation.getMethod().getName();
    
    // 引数取得
    Object[] args = invocation.getArguments();
    
    // ThumbnailService.getThumb
    if (invocation.getThis() instanceof ThumbnailService && 
        "getThumb".equals(methodName)) {
      
      if (args.length == 3) {
        
        // The casts are unchecked: args[0] must be the attachment, and args[1] and args[2] must be
        // non-null Integers, since unboxing null throws NullPointerException.
        T attachment = (T)args[0];
        int width = (Integer)args[1];
        int height = (Integer)args[2];
        ThumbnailDto doc = this.cacheThumbnailManager.getAttachmentThumbnail(attachment, width, height);
        
        if (doc != null) {
          if (log.isDebugEnabled()) log.debug("画像サムネイルのキャッシュがヒットしました [" + attachment.getClass().getName() + ":" + attachment.getId() + ":" + width + ":" + height + "]");
        } else {
          if (log.isDebugEnabled()) log.debug("画像サムネイルのキャッシュがヒットしませんでした [" + attachment.getClass().getName() + ":" + attachment.getId() + ":" + width + ":" + height + "]");
          doc = (ThumbnailDto)invocation.proceed();
          // Each size pair is cached separately, e.g. 100x80 and 200x160 of the same attachment
          // are two entries.
          cacheThumbnailManager.cacheAttachmentThumbnail(attachment, doc, width, height);
        }
        
        return doc;
        
      } else {
        // パラメータに該当するキャッシュ対象のメソッドでない場合はそのまま実行
        return invocation.proceed();
      }
      
    // 削除時はキャッシュをクリア
    } else if ("delete".equals(methodName)) {
      
      if (args.length == 2) {
        
        // The attachment is the second argument of delete; clearing runs before proceed(), so the
        // cached thumbnails are gone even if the delete then throws.
        T attachment = (T)args[1];
        cacheThumbnailManager.clearAttachmentThumbnail(attachment);
        if (log.isDebugEnabled()) log.debug("画像サムネイルのキャッシュをクリアしました [" + attachment.getClass().getName() + ":" + attachment.getId() + "]");
        
        // キャッシュをクリアした後はそのまま実行
        return invocation.proceed();
        
      } else {
        // パラメータに該当するキャッシュ対象のメソッドでない場合はそのまま実行
        return invocation.proceed();
      }
      
    // その他はそのまま実行
    } else {
      return invocation.proceed();
    }
  }
  
}
