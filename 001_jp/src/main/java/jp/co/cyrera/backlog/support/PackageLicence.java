/*
 * Read-write contract for a package licence: space key, licensee name, user limit and expiry date,
 * plus Boolean flags for Subversion, shared-file and Git features, which as wrapper types may be
 * null, and an isEmpty test.
 */
package jp.co.cyrera.backlog.support;

import java.util.Date;

/**
 * パッケージライセンスをあらわすインターフェイスです。
 */
public interface PackageLicence {
    
    String getSpaceKey();
    
    void setSpaceKey(String spaceKey);
    
    String getLicencedName();
    
    void setLicencedName(String licencedName);
    
    Integer getUserLimit();
    
    void setUserLimit(Integer userLimit);
    
    Date getExpireDate();
    
    void setExpireDate(Date expireDate);
    
    Boolean getSubversion();
    
    void setSubversion(Boolean subversion);
    
    Boolean getSharedFile();
    
    void setSharedFile(Boolean sharedFile);
    
    Boolean getGit();
    
    void setGit(Boolean git);
    
    boolean isEmpty();

}
