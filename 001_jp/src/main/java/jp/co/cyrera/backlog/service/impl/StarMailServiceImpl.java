/*
 * Sends star notification mails as a batch job. sendStarsMail reads pending notifications and
 * groups them into StarMail objects with StarMailBuilder. sendMails then drops each mail that
 * fails the send-time, licence, package-licence expiry or space-flag checks, and hands the rest to
 * SendMailService. After a mail is sent, a callback deletes the recipient's notification rows,
 * using a timestamp taken right after the notifications were read. The server time zone and the
 * two space-check flags come in through setters before the job runs.
 */
package jp.co.cyrera.backlog.service.impl;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.dao.MailDao;
import jp.co.cyrera.backlog.dao.ProjectUserDtoDao;
import jp.co.cyrera.backlog.dao.SpaceDao;
import jp.co.cyrera.backlog.dao.StarDao;
import jp.co.cyrera.backlog.dao.StarNotifyDao;
import jp.co.cyrera.backlog.dao.StarNotifyDtoDao;
import jp.co.cyrera.backlog.dto.StarNotifyDto;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.multilang.TimeContext;
import jp.co.cyrera.backlog.service.SendMailService;
import jp.co.cyrera.backlog.service.StarMailService;
import jp.co.cyrera.backlog.support.PackageLicence;
import jp.co.cyrera.backlog.support.star.StarMail;
import jp.co.cyrera.backlog.support.star.StarMailBuilder;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class StarMailServiceImpl extends BaseService implements StarMailService {

	public static final long DEFAULT_SEND_INTERVAL = 3000;

	private SendMailService sendMailService;
	private SpaceDao spaceDao;
	private ProjectUserDtoDao projectUserDtoDao;
	private StarDao starDao;
	private StarNotifyDao starNotifyDao;
	private StarNotifyDtoDao starNotifyDtoDao;
	private MailDao mailDao;


	public void setSendMailService(SendMailService sendMailService) {
		this.sendMailService = sendMailService;
	}

	@Override
	public void setSpaceDao(SpaceDao spaceDao) {
		this.spaceDao = spaceDao;
	}

	public void setProjectUserDtoDao(ProjectUserDtoDao projectUserDtoDao) {
		this.projectUserDtoDao = projectUserDtoDao;
	}

	public void setStarDao(StarDao starDao) {
		this.starDao = starDao;
	}

	public void setStarNotifyDao(StarNotifyDao starNotifyDao) {
		this.starNotifyDao = starNotifyDao;
	}

	public void setStarNotifyDtoDao(StarNotifyDtoDao starNotifyDtoDao) {
		this.starNotifyDtoDao = starNotifyDtoDao;
	}

	public void setMailDao(MailDao mailDao) {
		this.mailDao = mailDao;
	}

	private long sendInterval = DEFAULT_SEND_INTERVAL;
	public void setSendInterval(long sendInterval) {
		this.sendInterval = sendInterval;
	}
	/**
	 * Server-side zone, paired in isSendTime with each space's own zone to build a TimeContext.
	 */
	private String serverTimeZone;
	public void setServerTimeZone(String serverTimeZone) {
		this.serverTimeZone = serverTimeZone;
	}
	private boolean sendCyreraSpace = false;
	public void setSendCyreraSpace(boolean sendCyreraSpace) {
		this.sendCyreraSpace = sendCyreraSpace;
	}
	/**
	 * Both flags default to false, so without configuration isSendableSpace lets every space
	 * through.
	 */
	private boolean useCyreraSpaceCheck = false;
	public void setUseCyreraSpaceCheck(boolean useCyreraSpaceCheck) {
		this.useCyreraSpaceCheck = useCyreraSpaceCheck;
	}

	@Override
	public void sendStarsMail() {
		log.info("スターメール送信を開始します。");

		List<StarNotifyDto> notifyStars = starNotifyDtoDao.findNotifyStars();
		// Taken after the query and shared by every mail in this run; the deletion callback passes
		// it to deleteBatchByAwardId along with the star ids.
		Timestamp start = new Timestamp(System.currentTimeMillis());

		StarMailBuilder builder = new StarMailBuilder();
		List<StarMail> starMails = builder.build(notifyStars);

		sendMails(starMails, start);
	}

	private void sendMails(List<StarMail> starMails, Timestamp start) {
		if (log.isInfoEnabled()) {
			log.info("スターメール送信対象のチェックフラグ [:useCyreraSpaceCheck=" + useCyreraSpaceCheck + ",sendCyreraSpace=" + sendCyreraSpace + "]");
		}
		for(StarMail starMail : starMails){
			// Mails outside the checked times are skipped, not queued, so their notification rows
			// stay in place for a later run.
			if(!isSendTime(starMail)) continue;
			final Project project = starMail.getToProject();
			final Space space = spaceDao.getSpace(project.getSpaceId());
			// Inactive licences are skipped silently, unlike the two checks below, which log the
			// space key.
			if (!space.getLicence().isActive()) continue;
			if (isExpiredOfPackageLicence(space)) {
				if (log.isInfoEnabled()) {
					log.info("ライセンス有効期限が切れているため、スターメールを送信しません [" + space.getKey() + "]");
				}
				continue;
			}
			if (!isSendableSpace(space)) {
				if (log.isInfoEnabled()) {
					log.info("スターメール送信対象のスペースではありません [" + space.getKey() + "]");
				}
				continue;
			}
			if (log.isInfoEnabled()) {
				log.info("スターメール送信対象のスペースです [" + space.getKey() + "]");
			}
			// Only mails with an award recipient are sent; for any other mail nothing is sent or
			// deleted.
			if(starMail.isToAward()){
				Mail receiveMail = mailDao.getMailByUserId(starMail.getToAward().getId());

				// A recipient whose Mail setting returns false is skipped, and their notification
				// rows are not deleted.
				if (!receiveMail.getMail()) {
					continue;
				}

				// The callback receives the send count, collects the ids of every star awarded to
				// this user and deletes their notification rows; it skips the DAO call when the
				// user has no stars.
				sendMailService.sendStarMail(space, project, starMail, aSendCount -> {
					if (log.isInfoEnabled()) {
						log.info("スターメール送信を終了します。 [送信件数 " + aSendCount + " 件]");
					}

					List<Integer> starIds = starDao.getStarsByAwardId(starMail.getToAward().getId()).stream()
							.map((star) -> star.getId())
							.collect(Collectors.toList());
					if(!starIds.isEmpty()) {
						starNotifyDao.deleteBatchByAwardId(starIds, start);
					}

				});
			}
		}

	}

	/**
	 * Looks up the recipient project's space and builds a TimeContext from the server zone and the
	 * space zone. Returns true when isServerNow holds for 09:00, 12:00 or 17:00, and stops
	 * checking at the first true.
	 */
	protected boolean isSendTime(StarMail starMail) {
		Space space = spaceDao.getSpace(starMail.getToProject().getSpaceId());
		TimeContext context = new TimeContext(serverTimeZone, space.getTimezone());
		return context.isServerNow(Time.valueOf("09:00:00")) ||
				context.isServerNow(Time.valueOf("12:00:00")) ||
				context.isServerNow(Time.valueOf("17:00:00"));
	}

	/**
	 * With the check off, every space passes. With it on, sendCyreraSpace true keeps only spaces
	 * matched by isCyreraSpace, and false keeps all the others.
	 */
	public boolean isSendableSpace(Space space) {
		if (useCyreraSpaceCheck) {
			if (sendCyreraSpace && !isCyreraSpace(space)) {
				return false;
			}
			if (!sendCyreraSpace && isCyreraSpace(space)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null gives false. Otherwise it is true for either of the two literal keys or for a base URL
	 * ending in the development host suffix; a null key or URL just skips that test.
	 */
	public boolean isCyreraSpace(Space space) {
		if (space == null) {
			return false;
		}
		if (space.getKey() != null && (space.getKey().equals("cyrera") || space.getKey().equals("cyrera-test"))) {
			return true;
		}
		if (space.getBaseUrl() != null && space.getBaseUrl().endsWith(".dev.backlog.jp")) {
			// ここの分岐は Cyrera Space ではなく開発環境であることを確認している
			return true;
		}
		return false;
	}

	/**
	 * Only package licences can expire here. The PackageLicence component comes from the singleton
	 * container, and a missing component or expiry date counts as not expired. Expired means now
	 * is strictly after the expiry date, so mail still goes out at the exact expiry instant.
	 */
	private boolean isExpiredOfPackageLicence(Space space) {
		if (!space.getLicence().isPackageLicence()) return false;
		PackageLicence packageLicence = (PackageLicence)SingletonS2ContainerFactory.getContainer().getComponent(PackageLicence.class);
		if (packageLicence != null) {
			Date expireDate = packageLicence.getExpireDate();
			if (expireDate != null) {
				Date now = new Date();
				return now.after(expireDate);
			}
		}
		return false;
	}

}
