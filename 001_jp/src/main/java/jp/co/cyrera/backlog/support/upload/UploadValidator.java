/*
 * Checks the files held by an UploadSupport against the current space's licence and reports the
 * first problem as an error on the given action. isValid checks that a file is present if one is
 * required, then each file's size and name length, then the attachment count, and finally the
 * total size through the subclass's isTotalSizeValid. setRequired and setUseFlash take effect only
 * if called before isValid.
 */
package jp.co.cyrera.backlog.support.upload;

import java.util.List;

import jp.co.cyrera.backlog.dto.RecordCountDto;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.util.NumberUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.attachment.AttachmentConstants;

public abstract class UploadValidator implements AttachmentConstants {

	private final BaseAction action;

	private final UploadSupport support;

	private final String field;

	private boolean required = false;

	private boolean useFlash = false;

	public UploadValidator(BaseAction action, UploadSupport support) {
		// Field errors go to the "Filedata" field unless another field is given.
		this(action, support, "Filedata");
	}

	public UploadValidator(BaseAction action, UploadSupport support, String field) {
		this.action = action;
		this.support = support;
		this.field = field;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setUseFlash(boolean useFlash) {
		this.useFlash = useFlash;
	}

	public boolean isValid() {
		List<UploadSupport.TmpFile> uploadFiles = support.getTmpFiles();
		long totalSize = 0;
		Space space = action.getCurrentSpace();
		Licence licence = space.getLicence();
		// With required left false, an empty upload passes every later check and isValid returns
		// true.
		if (required && uploadFiles.size() == 0) {
			addError(action.getText("err.required.file"));
			return false;
		}
		for (UploadSupport.TmpFile file : uploadFiles) {
			long fileSize = file.size;
			if (fileSize == 0) {
				addError(action.getText("err.multiupload.zerofile"));
				return false;
			}
			if (fileSize > licence.getAttachmentLimitPerFile()) {
				addError(action.getTextByObject("err.contentLength", NumberUtil.toMega(licence.getAttachmentLimitPerFile())));
				return false;
			}
			// The 100-character name limit matches PullRequestUploadValidator.MAX_FILENAME_LENGTH
			// but is written out here.
			if (file.name.length() > 100) {
				addError(action.getTextByObject("err.multiupload.stringlength.fileName", 100));
				return false;
			}
			totalSize += fileSize;
		}
		// The count is the number of files held, compared with the licence's attachment count
		// limit, and it is checked only after every file passed.
		RecordCountDto count = support.getRecordCountDto(space);
		if (!count.isValid()) {
			addError(action.getTextByObject("err.multiupload.numlimit", licence.getAttachmentNumLimit()));
			return false;
		}
		// Storage is consulted only when something was uploaded, so isTotalSizeValid never sees
		// zero.
		if (totalSize > 0 && !isTotalSizeValid(totalSize)) {
			addError(action.getText("err.noEnoughStorage"));
			return false;
		}
		return true;
	}

	private void addError(String errorMessage) {
		// Flash mode sets a single message, while field mode adds the error under the configured
		// field.
		if (useFlash) {
			action.setFlashErrorMessage(errorMessage);
		} else {
			action.addFieldError(field, errorMessage);
		}
	}

	/**
	 * Subclasses decide whether the given positive total fits the available storage.
	 */
	protected abstract boolean isTotalSizeValid(long totalSize);

}
