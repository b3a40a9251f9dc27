package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

/**
 * Represents an resource of the NOTIFY_RESOURCE table.
 * 
 * @see jp.co.cyrera.backlog.entity.ProjectActivityNotify
 */
public class NotifyResource extends Entity implements BigIdentity, Serializable {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 8436066025588720419L;

    /**
     * Shared instance whose getAlreadyRead always returns true, whatever setAlreadyRead stored;
     * its other fields stay null unless set. Because it is static and mutable, a setter called on
     * it changes it for every caller.
     */
    public static final NotifyResource NO_EXIST_NOTIFY_RESOURCE = new NotifyResource() {

        // The anonymous subclass is serialized as its own class, so it carries its own
        // serialVersionUID.
        private static final long serialVersionUID = 6257857640591520395L;

        @Override
        public Boolean getAlreadyRead() {
            return true;
        }

    };

    public static final String TABLE = "notify_resource";

    public static final String projectActivityId_COLUMN = "PROJECT_ACTIVITY_ID";
    public static final String alreadyRead_COLUMN = "ALREADY_READ";

    public static final int projectActivityNotify_RELNO = 0;

    /**
     * Pairs PROJECT_ACTIVITY_NOTIFY_ID with ID on the ProjectActivityNotify side, matching
     * projectActivityNotifyId.
     */
    public static final String projectActivityNotify_RELKEYS = "PROJECT_ACTIVITY_NOTIFY_ID:ID";

    /**
     * Serial Number.
     */
    private Long id;

    /**
     * ProjectActivityNotifyId.
     */
    private Long projectActivityNotifyId;

    /**
     * 通知対象id.
     */
    private String resource;

    /**
     * すでに読まれたか.
     */
    private Boolean alreadyRead;

    /**
     * Set independently of projectActivityNotifyId; neither setter updates the other.
     */
    private ProjectActivityNotify projectActivityNotify;

    /**
     * @return the id
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the projectActivityNotifyId
     */
    public Long getProjectActivityNotifyId() {
        return projectActivityNotifyId;
    }

    /**
     * @param projectActivityNotifyId
     *            the projectActivityNotifyId to set
     */
    public void setProjectActivityNotifyId(Long projectActivityNotifyId) {
        this.projectActivityNotifyId = projectActivityNotifyId;
    }

    /**
     * @return resourceを取得する。
     * @see #setResource
     */
    public String getResource() {
        return resource;
    }

    /**
     * @param resource
     *            resource を設定する。
     * @see #getResource
     */
    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * @return alreadyReadを取得する。
     * @see #setAlreadyRead
     */
    public Boolean getAlreadyRead() {
        // Boxed, so it can be null as well as true or false, and unboxing a null value throws
        // NullPointerException.
        return alreadyRead;
    }

    /**
     * @param alreadyRead
     *            alreadyRead を設定する。
     * @see #getAlreadyRead
     */
    public void setAlreadyRead(Boolean alreadyRead) {
        this.alreadyRead = alreadyRead;
    }

    /**
     * ProjectActivityNotifyを取得する.
     * 
     * @return ProjectActivityNotify
     */
    public ProjectActivityNotify getProjectActivityNotify() {
        return projectActivityNotify;
    }

    /**
     * ProjectActivityNotifyを設定する.
     * 
     * @param projectActivityNotify
     */
    public void setProjectActivityNotify(ProjectActivityNotify projectActivityNotify) {
        this.projectActivityNotify = projectActivityNotify;
    }

    /**
     * Return the String representation of this NOTIFY_RESOURCE.
     * 
     * @return toString The String representation
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only id and the notify id are printed, followed by the Entity part; resource and
        // alreadyRead are left out.
        sb.append("id=").append(id);
        sb.append(",");
        sb.append("projectActivityId=").append(projectActivityNotifyId);
        sb.append(",");
        sb.append(super.toString());
        return sb.toString();
    }

}
