/*
 * Checks a batch of pull request attachments against the space's licence limits before upload, and
 * throws UploadValidationException on the first violation. validate first asks RecordCountService
 * whether the pull request can take that many more attachments. It then checks each file's size
 * and name length, and passes the summed size to isTotalSizeValid, which consults the licence type
 * and disk usage services. Messages come from a TextProvider obtained once per instance.
 */
package jp.co.cyrera.backlog.support.upload;

import com.opensymphony.xwork.TextProvider;

import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.dto.RecordCountRuntimeException;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.DiskUsageService;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.service.impl.StorageLimitException;
import jp.co.cyrera.backlog.util.NumberUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;

public class PullRequestUploadValidator {
	public static final int MAX_FILENAME_LENGTH = 100;

	private final TextProvider textProvider = TextProviderUtil.getTextProvider();
	private final DiskUsageService diskUsageService;
	private final LicenceTypeService licenceTypeService;
	private final RecordCountService recordCountService;

	public PullRequestUploadValidator(DiskUsageService diskUsageService, LicenceTypeService licenceTypeService,
									  RecordCountService recordCountService) {
		this.diskUsageService = diskUsageService;
		this.licenceTypeService = licenceTypeService;
		this.recordCountService = recordCountService;
	}

	/**
	 * 渡された添付ファイルがアップロードできる状態かどうかを判定します. 添付ファイルのサイズやファイル数の上限に抵触している場合はUploadValidationExceptionが投げられます.
	 */
	public boolean validate(List<PullRequestAttachment> attachments, Space space, PullRequest pullRequest) throws UploadValidationException {
		int sizeLimit = space.getLicence().getPullRequestAttachmentLimitPerFile();

		int totalSize = 0;
		try {
			// The count check runs before any per-file check, so a batch over the attachment count
			// limit is rejected even if its files are also invalid. The runtime exception is
			// rewrapped and keeps its message.
			recordCountService.getPullRequestAttachmentNumCount(pullRequest.getId()).checkAddRecord(attachments.size());
		} catch (RecordCountRuntimeException e) {
			throw new UploadValidationException(e.getMessage(), e);
		}
		for (PullRequestAttachment attachment: attachments) {
			// Empty files are rejected outright, before the size limit is compared.
			if (attachment.getSize() == 0) {
				throw new UploadValidationException(textProvider.getText("err.multiupload.zerofile"));
			}
			// The limit applies to each file separately and comes from the licence. The message
			// shows it converted by NumberUtil.toMega.
			if (attachment.getSize() > sizeLimit) {
				throw new UploadValidationException(textProvider.getText("err.contentLength", Collections.singletonList(NumberUtil.toMega(sizeLimit))));
			}
			if (attachment.getName().length() > MAX_FILENAME_LENGTH) {
				throw new UploadValidationException(textProvider.getText("err.multiupload.stringlength.fileName",
						Collections.singletonList(MAX_FILENAME_LENGTH)));
			}
			// Any failed check throws, so the total only reaches the storage check when every file
			// in the batch has been accepted.
			totalSize += attachment.getSize();
		}
		if (!isTotalSizeValid(totalSize, space, pullRequest.getProjectId())) {
			throw new UploadValidationException(textProvider.getText("err.noEnoughStorage"));
		}
		return true;
	}
	/**
	 * Returns true without checking storage when the licence type needs no attachment check.
	 * Otherwise a StorageLimitException from the disk usage check becomes false, which validate
	 * turns into the not-enough-storage error.
	 */
	private boolean isTotalSizeValid(int totalSize, Space space, Integer projectId) {
		if(!licenceTypeService.isAttachmentCheckNeeded(space)) {
			return true;
		}
		try {
			// 6: disk usage item for pull request attachments
			diskUsageService.checkAddDiskUsageOf(projectId, 6, totalSize);
		} catch (StorageLimitException e) {
			return false;
		}
		return true;
	}
}
