/*
 * Typed accessors over the parameter store inherited from FilterContext, each pair writing and
 * reading one string key with a cast. This lets filters such as the attachment and emoji filters
 * read the base paths, project and image info a caller stored.
 */
package jp.co.cyrera.backlog.service.wiki;

import jp.co.cyrera.backlog.dto.AttachmentImageInfo;
import jp.co.cyrera.loom.filter.FilterContext;

public class BacklogFilterContext extends FilterContext {

    public static boolean CHECK_LIST_ENABLED  = true;

    public static boolean CHECK_LIST_DISABLED = false;

    public void setBasePath(String basePath) {
        setParam("backlog.basePath", basePath);
    }

    public String getBasePath() {
        return (String) getParam("backlog.basePath");
    }

    public void setAssetBasePath(String assetBasePath) {
        setParam("backlog.assetBasePath", assetBasePath);
    }

    /**
     * Falls back to the base path when no asset path was set, so calling setBasePath alone serves
     * both.
     */
    public String getAssetBasePath() {
        String assetBasePath = (String) getParam("backlog.assetBasePath");
        if (assetBasePath == null) {
            assetBasePath = getBasePath();
        }
        return assetBasePath;
    }

    public void setCurrentProjectId(int currentProjectId) {
        setParam("backlog.currentProjectId", Integer.valueOf(currentProjectId));
    }

    /**
     * Unboxing a missing value throws NullPointerException, so setCurrentProjectId must be called
     * before this is read.
     */
    public int getCurrentProjectId() {
        return (Integer) getParam("backlog.currentProjectId");
    }

    public void setCurrentProjectKey(String currentProjectKey) {
        setParam("backlog.currentProjectKey", currentProjectKey);
    }

    public String getCurrentProjectKey() {
        return (String) getParam("backlog.currentProjectKey");
    }

    public void setChecklistEnabled(boolean checklistEnabled) {
        setParam("ListFilter.checklistEnabled", Boolean.valueOf(checklistEnabled));
    }

    /**
     * An unset value reads as false.
     */
    public boolean getChecklistEnabled() {
        Boolean result = (Boolean) getParam("ListFilter.checklistEnabled");
        return result == null ? false : result;
    }

    public void setAttachmentImageInfo(AttachmentImageInfo attachmentImageInfo) {
        setParam("backlog.attachmentImageInfo", attachmentImageInfo);
    }

    public AttachmentImageInfo getAttachmentImageInfo() {
        return (AttachmentImageInfo) getParam("backlog.attachmentImageInfo");
    }

}
