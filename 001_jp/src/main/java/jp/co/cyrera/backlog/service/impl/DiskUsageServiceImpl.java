/*
 * Turns per-project, per-type byte counts and the space's licence limit into storage figures. The
 * two report methods gather one amount per type into an array indexed by type number and pass it,
 * with a total and a limit, to fill. fill sets free space and, for each type, its bytes, its
 * percentage and its bar width in pixels, all through ratio. The project report takes the limit
 * from a space report the caller has already built. checkAddDiskUsageOf only reads and may throw,
 * while addDiskUsageOf only records the change, so a caller checks first and records afterwards.
 */
package jp.co.cyrera.backlog.service.impl;

import jp.co.cyrera.backlog.dao.DiskUsageDao;
import jp.co.cyrera.backlog.dao.LicenceDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dto.DiskUsageInfoDto;
import jp.co.cyrera.backlog.dto.ProjectDiskUsageInfoDto;
import jp.co.cyrera.backlog.entity.DiskUsage;
import jp.co.cyrera.backlog.service.DiskUsageService;

/**
 * 使用容量は disk_usage (プロジェクト・種別ごとのバイト数) から、上限はスペースのライセンスの
 * storageLimit (バイト) から求める。
 * <p>
 * 呼び出し側の渡し方に合わせ、checkAddDiskUsageOf / addDiskUsageOf の第 1 引数はプロジェクト ID、
 * getDiskUsageOfSpace / getDiskUsageOfProject の int 引数はグラフの幅 (ピクセル) として扱う。
 */
public class DiskUsageServiceImpl extends BaseService implements DiskUsageService {

	/** DiskUsage.TYPE_* (1 から 6) */
	private static final int MAX_TYPE = DiskUsage.TYPE_PULL_REQUEST_ATTACHMENT;

	private DiskUsageDao diskUsageDao;

	private LicenceDao licenceDao;

	private ProjectDao projectDao;

	public void setDiskUsageDao(DiskUsageDao diskUsageDao) {
		this.diskUsageDao = diskUsageDao;
	}

	public void setLicenceDao(LicenceDao licenceDao) {
		this.licenceDao = licenceDao;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/**
	 * 上限に対する使用率 (%)
	 */
	@Override
	public int getTotalDiskUsage(Integer spaceId) {
		return ratio(diskUsageDao.getSpaceUsage(spaceId), getStorageLimit(spaceId), 100);
	}

	@Override
	public DiskUsageInfoDto getDiskUsageOfSpace(Integer spaceId, int width) {
		// Index 0 stays unused so that each TYPE_* constant indexes the array directly.
		long[] usages = new long[MAX_TYPE + 1];
		for (int t = 1; t <= MAX_TYPE; t++) {
			usages[t] = diskUsageDao.getSpaceUsageOf(spaceId, t);
		}
		DiskUsageInfoDto ret = new DiskUsageInfoDto();
		// The total is read as a whole from getSpaceUsage rather than summed from the array.
		fill(ret, usages, diskUsageDao.getSpaceUsage(spaceId), getStorageLimit(spaceId), width);
		return ret;
	}

	/**
	 * 率はスペースの上限に対する値。
	 */
	@Override
	public ProjectDiskUsageInfoDto getDiskUsageOfProject(Integer projectId, int width, DiskUsageInfoDto spaceUsageInfo) {
		long[] usages = new long[MAX_TYPE + 1];
		long total = 0;
		for (int t = 1; t <= MAX_TYPE; t++) {
			DiskUsage usage = diskUsageDao.getProjectUsageOf(projectId, t);
			// A type with no row counts as 0.
			usages[t] = usage == null ? 0 : usage.getAmount();
			total += usages[t];
		}
		ProjectDiskUsageInfoDto ret = new ProjectDiskUsageInfoDto();
		fill(ret, usages, total, spaceUsageInfo.getSpaceStorageLimit(), width);
		return ret;
	}

	/**
	 * 種別によらずスペース全体の使用量に size を足して上限を超えるなら StorageLimitException。
	 */
	@Override
	public void checkAddDiskUsageOf(Integer spaceId, int type, long size) {
		// The space is found through the project, so the limit and usage are those of the whole
		// space.
		Integer projectSpaceId = projectDao.getProject(spaceId).getSpaceId();
		long limit = getStorageLimit(projectSpaceId);
		long usage = diskUsageDao.getSpaceUsage(projectSpaceId);
		// Reaching the limit exactly is allowed: with limit 100 and usage 60, a size of 40 passes
		// and a size of 41 throws.
		if (usage + size > limit) {
			throw new StorageLimitException(limit, usage);
		}
	}

	/**
	 * size は負 (削除) でもよい。行がなければ作る。
	 */
	@Override
	public void addDiskUsageOf(Integer projectId, int type, long size) {
		// The first change for a project and type inserts a row whose amount is size itself.
		DiskUsage usage = diskUsageDao.getProjectUsageOf(projectId, type);
		if (usage == null) {
			usage = new DiskUsage();
			usage.setProjectId(projectId);
			usage.setType(type);
			usage.setAmount(size);
			diskUsageDao.insert(usage);
		} else {
			usage.setAmount(usage.getAmount() + size);
			diskUsageDao.update(usage);
		}
	}

	private long getStorageLimit(Integer spaceId) {
		return licenceDao.findBySpaceId(spaceId).getStorageLimit();
	}

	private void fill(DiskUsageInfoDto dto, long[] usages, long total, long limit, int width) {
		dto.setSpaceStorageLimit(limit);
		dto.setSpaceUsage(total);
		// Free space stops at 0 when usage is over the limit, while the rate can then go above
		// 100.
		dto.setEmptyUsage(Math.max(limit - total, 0));
		dto.setSpaceUsageRate(ratio(total, limit, 100));
		dto.setSharingUsage(usages[DiskUsage.TYPE_FILE_SHARING]);
		dto.setSharingUsageRate(ratio(usages[DiskUsage.TYPE_FILE_SHARING], limit, 100));
		// The same ratio is scaled to the bar, so 250 of 1000 bytes on a 200-pixel bar gives 50.
		dto.setSharingUsageRatePix(ratio(usages[DiskUsage.TYPE_FILE_SHARING], limit, width));
		dto.setSubversionUsage(usages[DiskUsage.TYPE_SUBVERSION]);
		dto.setSubversionUsageRate(ratio(usages[DiskUsage.TYPE_SUBVERSION], limit, 100));
		dto.setSubversionUsageRatePix(ratio(usages[DiskUsage.TYPE_SUBVERSION], limit, width));
		dto.setIssueAttachmentUsage(usages[DiskUsage.TYPE_ISSUE_ATTACHMENT]);
		dto.setIssueAttachmentUsageRate(ratio(usages[DiskUsage.TYPE_ISSUE_ATTACHMENT], limit, 100));
		dto.setIssueAttachmentUsageRatePix(ratio(usages[DiskUsage.TYPE_ISSUE_ATTACHMENT], limit, width));
		dto.setWikiAttachmentUsage(usages[DiskUsage.TYPE_WIKI_ATTACHMENT]);
		dto.setWikiAttachmentUsageRate(ratio(usages[DiskUsage.TYPE_WIKI_ATTACHMENT], limit, 100));
		dto.setWikiAttachmentUsageRatePix(ratio(usages[DiskUsage.TYPE_WIKI_ATTACHMENT], limit, width));
		dto.setGitUsage(usages[DiskUsage.TYPE_GIT]);
		dto.setGitUsageRate(ratio(usages[DiskUsage.TYPE_GIT], limit, 100));
		dto.setGitUsageRatePix(ratio(usages[DiskUsage.TYPE_GIT], limit, width));
		dto.setPullRequestUsage(usages[DiskUsage.TYPE_PULL_REQUEST_ATTACHMENT]);
		dto.setPullRequestUsageRate(ratio(usages[DiskUsage.TYPE_PULL_REQUEST_ATTACHMENT], limit, 100));
		dto.setPullRequestUsageRatePix(ratio(usages[DiskUsage.TYPE_PULL_REQUEST_ATTACHMENT], limit, width));
	}

	/**
	 * usage / limit を scale 倍した整数 (端数切り捨て)。上限 0 以下なら 0。
	 */
	private static int ratio(long usage, long limit, int scale) {
		// Multiplies before dividing so the fraction is kept: 3 of 7 at scale 100 is 300 / 7 = 42.
		return limit <= 0 ? 0 : (int) (usage * scale / limit);
	}
}
