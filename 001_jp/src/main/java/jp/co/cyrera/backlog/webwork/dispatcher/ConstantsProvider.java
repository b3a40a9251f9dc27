/*
 * Serializable bean that templates see as constants, giving read access to the thumbnail size
 * limit in AttachmentConstants.
 */
package jp.co.cyrera.backlog.webwork.dispatcher;

import java.io.Serializable;

import jp.co.cyrera.backlog.webwork.attachment.AttachmentConstants;

public class ConstantsProvider implements Serializable {

    private static final long serialVersionUID = -4896462695187377507L;

    public int getThumbnailAllowedMaxFileSize() {
        return AttachmentConstants.THUMBNAIL_ALLOWED_MAX_FILE_SIZE;
    }

}
