/*
 * Builds and sends one space's periodic report mails, one per selected user, after checking that
 * the space's licence allows it. run() reads the space given to setTarget, asks MyReportService
 * for each user's week tasks, three-week closed-issue and star counts, and top starred activity,
 * and skips users with nothing to show. For the rest it writes chart, medal and presenter PNGs
 * into a per-space temp directory, renders a locale-specific Velocity template, and attaches the
 * images inline under content-IDs matching the names given to the template. All mails are
 * collected first and then sent over one SendMailPro connection. The temp directory is deleted
 * only afterwards, because the attachments are read from it when the mails are sent.
 */
package jp.co.cyrera.backlog.service.myreport.impl;

import com.ozacc.mail.Mail;
import com.ozacc.mail.SendMailPro;
import com.ozacc.mail.VelocityMailBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.myreport.MyReportTaskDto;
import jp.co.cyrera.backlog.dto.myreport.StarActivityDto;
import jp.co.cyrera.backlog.dto.myreport.StarPresenterDto;
import jp.co.cyrera.backlog.entity.MyReportMessage;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.common.MailServiceUtil;
import jp.co.cyrera.backlog.service.myreport.MyReportService;
import jp.co.cyrera.backlog.service.myreport.SendMyReportTask;
import jp.co.cyrera.backlog.support.AssetSupport;
import jp.co.cyrera.backlog.util.ConvertUtil;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.ServiceTypeUtil;
import jp.co.cyrera.backlog.velocity.EscapeTool;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.DateTool;

public class SendMyReportTaskImpl implements SendMyReportTask {

    private static final Log log = LogFactory.getLog(SendMyReportTaskImpl.class);

    private MyReportService myReportService;
    private UserService userService;
    private SpaceService spaceService;
    private VelocityMailBuilder velocityMailBuilder;
    private String myReportMailTemplatePath;
    /**
     * Pause in milliseconds after a space's batch has been sent; setSendInterval can override it.
     */
    public static final long DEFAULT_SEND_INTERVAL = 1000L;
    private long sendInterval = DEFAULT_SEND_INTERVAL;

    public void setMyReportService(MyReportService myReportService) {
        this.myReportService = myReportService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setSpaceService(SpaceService spaceService) {
        this.spaceService = spaceService;
    }

    public void setVelocityMailBuilder(VelocityMailBuilder velocityMailBuilder) {
        this.velocityMailBuilder = velocityMailBuilder;
    }

    public void setMyReportMailTemplatePath(String myReportMailTemplatePath) {
        this.myReportMailTemplatePath = myReportMailTemplatePath;
    }

    private SendMailPro sendMailPro;

    private String returnAddress;
    private String supportAddress;
    private String notificationsAddress;
    private String notificationsAddressFormat;
    private String noreplyAddress;
    private AssetSupport assetSupport;

    /**
     * Target space for the next run(); it must be set through setTarget first, since run()
     * dereferences it straight away.
     */
    private Space space;

    public void setSendInterval(long sendInterval) {
        this.sendInterval = sendInterval;
    }

    public void setSendMailPro(SendMailPro sendMailPro) {
        this.sendMailPro = sendMailPro;
    }

    public void setReturnAddress(String returnAddress) {
        this.returnAddress = returnAddress;
    }

    public void setSupportAddress(String supportAddress) {
        this.supportAddress = supportAddress;
    }

    public void setNotificationsAddress(String notificationsAddress) {
        this.notificationsAddress = notificationsAddress;
    }

    public void setNotificationsAddressFormat(String notificationsAddressFormat) {
        this.notificationsAddressFormat = notificationsAddressFormat;
    }

    public void setNoreplyAddress(String noreplyAddress) {
        this.noreplyAddress = noreplyAddress;
    }

    public void setAssetSupport(AssetSupport assetSupport) {
        this.assetSupport = assetSupport;
    }

    @Override
    public void setTarget(Space space) {
        this.space = space;
    }

    @Override
    public void run() {
        if (log.isInfoEnabled()) {
            log.info("スペース[" + space.getKey() + "]のマイレポートメール送信を開始します。");
        }

        // An inactive licence ends the run before any user or file work, so no temp directory is
        // created and the mail count logged is never reached.
        if (!space.getLicence().isActive()) {
            if (log.isInfoEnabled()) {
                log.info("スペースが停止しているためマイレポートメールを送信しない [spaceId=" + space.getId() + "]");
            }
            return;
        }
        if (space.getLicence().getTrialExpiryDate() != null
                && DateUtil.today().before(space.getLicence().getTrialExpiryDate())) {
            if (log.isInfoEnabled()) {
                log.info("スペースの試用期限が切れているためマイレポートメールを送信しない [spaceId=" + space.getId() + "]");
            }
            return;
        }

        // Mails are only collected here, and sent after every user has been processed, so their
        // inline images must stay on disk until the send in this method finishes.
        List<Mail> mails = new ArrayList<Mail>();
        List<User> users = myReportService.getMyReportUsersBySpaceId(space.getId());
        // Keyed by activity URL, so users whose top starred activity is the same item share one
        // set of medal and presenter image files.
        Map<String, StarActivityDto> starActivityDtoCache = new HashMap<String, StarActivityDto>();

        File tmpDir = null;
        try {
            // The directory is named after the space id and reused if it already exists, so one
            // space's runs share it.
            tmpDir = createTmpDir(space.getId());
            String spaceUrl = spaceService.getSpaceUrl(space);
            String assetBasePath = assetSupport.getAssetBasePath();
            // A base path beginning with "/" is relative and would not resolve inside a mail
            // client, so it is replaced by the absolute space URL; for example "/assets" becomes
            // the space URL, while a full URL is kept as is.
            if (assetBasePath.startsWith("/")) {
                assetBasePath = spaceUrl;
            }
            for (User user : users) {
                if (log.isDebugEnabled()) {
                    log.debug("Start preparing MyReport [" + space.getKey() + "/" + user.getUserId() + "]");
                }

                Integer[] projectIds = userService.getProjectIds(user.getId());
                // The date is taken again for each user, and the same value is passed to every
                // query and to the template for that user.
                Date today = DateUtil.today();
                LocaleContext locale = LocaleUtil.createLocaleContext(space, user);
                // タスク
                List<MyReportTaskDto> weekTasks = myReportService.getThisWeekTask(user, projectIds, today, locale);
                if (log.isDebugEnabled()) {
                    log.debug("Finished getting this week tasks [" + space.getKey() + "/" + user.getUserId() + "]");
                }
                // 完了件数（担当者を対象に集計）
                Map<Integer, Integer> closedIssues =
                        myReportService.count3WeeksClosedIssuesOfAssigner(projectIds, user.getId(), today);
                if (log.isDebugEnabled()) {
                    log.debug("Finished getting closed issues [" + space.getKey() + "/" + user.getUserId() + "]");
                }
                // Star受賞
                Map<Integer, Integer> stars = myReportService.count3WeeksStarOfAward(projectIds, user.getId(), today);
                if (log.isDebugEnabled()) {
                    log.debug("Finished getting awarded stars [" + space.getKey() + "/" + user.getUserId() + "]");
                }
                // Star贈呈（先週一番多い相手）
                List<StarPresenterDto> starPresenter =
                        myReportService.getLastWeekMostStarPresenter(projectIds, user.getId(), today);
                if (log.isDebugEnabled()) {
                    log.debug("Finished getting most star presenter [" + space.getKey() + "/" + user.getUserId() + "]");
                }
                // Star獲得（starもらった回数が１番多いstar）
                StarActivityDto starActivity = myReportService.getMostStarActivity(projectIds, today, user, space);
                if (log.isDebugEnabled()) {
                    log.debug("Finished getting most star activity [" + space.getKey() + "/" + user.getUserId() + "]");
                }

                // 配信対象ユーザの調査
                if (!isExist(weekTasks, closedIssues.get(1),
                        stars.get(1), starActivity)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Since no content, don't send MyReport [" + space.getKey() + "/" + user.getUserId() +
                                "]");
                    }
                    continue;
                }
                // The message text is chosen by the user's language key from the locale context
                // built above.
                MyReportMessage message = myReportService.getMessage(locale.getLangKey());

                // Any exception while building this user's mail is logged and the loop moves on to
                // the next user, keeping mails already built.
                try {
                    // 完了件数チャートイメージ出力
                    File issueFile = File.createTempFile("issue", ".png", tmpDir);
                    String issueGraphCID = issueFile.getName();
                    myReportService.createIssueGraphImage(closedIssues, issueFile, locale);
                    if (log.isDebugEnabled()) {
                        log.debug("Finished creating graph of closed issues [" + space.getKey() + "/" +
                                user.getUserId() + "]");
                    }
                    // Star受賞チャートのイメージ出力
                    File starFile = File.createTempFile("star", ".png", tmpDir);
                    String starGraphCID = starFile.getName();
                    myReportService.createStarGraphImage(stars, starFile, locale);
                    if (log.isDebugEnabled()) {
                        log.debug("Finished creating graph of stars [" + space.getKey() + "/" + user.getUserId() + "]");
                    }
                    // StarActivity
                    if (starActivity != null) {
                        StarActivityDto cache = starActivityDtoCache.get(starActivity.getUrl());
                        // A cached entry is reused only when it equals the new DTO, so its
                        // existing files and content-IDs are attached again instead of drawing new
                        // images.
                        if (cache != null && cache.equals(starActivity)) {
                            // メダル画像やProfileAvatar画像を流用
                            if (log.isDebugEnabled()) {
                                log.debug("Found StarActivityDto cache [" + space.getKey() + "/" + user.getUserId() +
                                        ",url=" + starActivity.getUrl() + "]");
                            }
                            starActivity = cache;
                        }
                        else {
                            // メダル画像のイメージ出力
                            File medalFile = File.createTempFile("medal", ".png", tmpDir);
                            starActivity.setCid(medalFile.getName());
                            starActivity.setFile(medalFile);
                            myReportService.createMedalIcon(starActivity, medalFile);
                            // メール添付の画像枚数制限を超えないようにする
                            final int PRESENTERS_IMAGE_LIMIT = getPresentersImageLimit(starActivity.getPresenters());
                            // Star付与のアイコン出力
                            for (int i = 0; i < PRESENTERS_IMAGE_LIMIT; i++) {
                                StarPresenterDto presenter = starActivity.getPresenters().get(i);
                                File presenterfile = File.createTempFile("presenter", ".png", tmpDir);
                                presenter.setFile(presenterfile);
                                presenter.setCid(presenterfile.getName());
                                myReportService.createPresenterIcon(presenter, presenterfile);
                            }
                            // The DTO is cached only after its medal and presenter files exist, so
                            // a later cache hit always carries files to attach.
                            starActivityDtoCache.put(starActivity.getUrl(), starActivity);
                            if (log.isDebugEnabled()) {
                                log.debug("Finished creating image files of StarActivityDto [" + space.getKey() +
                                        "/" + user.getUserId() + ",url=" + starActivity.getUrl() + "]");
                            }
                        }
                    }

                    if (log.isDebugEnabled()) {
                        log.debug(" Start building MyReport email for [" + space.getKey() + "/" + user.getUserId() +
                                "]");
                    }
                    VelocityContext context = new VelocityContext();
                    context.put("dateTool", new DateFormatUtil(new DateTool(), locale));
                    context.put("serviceTool", new ServiceTypeUtil());
                    context.put("escape", new EscapeTool());
                    context.put("convertUtil", new ConvertUtil());
                    context.put("space", space);
                    context.put("basePath", spaceUrl);
                    context.put("owner", space.getOwner());
                    context.put("user", user);
                    context.put("today", today);
                    context.put("message", message);
                    context.put("weekTasks", weekTasks);
                    // Picks a whole number from 0 to 9 for the template; for example Math.random()
                    // returning 0.73 gives 7.
                    context.put("mNo", (int) (Math.random() * 10));
                    context.put("closedIssues", closedIssues);
                    context.put("starPresenter", starPresenter);
                    context.put("stars", stars);
                    context.put("issueGraphCID", issueGraphCID);
                    context.put("starGraphCID", starGraphCID);
                    context.put("starActivity", starActivity);
                    if (starActivity != null) {
                        context.put("medalCID", starActivity.getCid());
                        for (StarPresenterDto presenter : starActivity.getPresenters()) {
                            // Each presenter's content-ID is exposed under itself as key, so the
                            // template can look it up by name.
                            context.put(presenter.getCid(), presenter.getCid());
                        }
                    }
                    context.put("returnAddress", returnAddress);
                    context.put("supportAddress", supportAddress);
                    context.put("notificationsAddress", notificationsAddress);
                    // The task itself goes into the template under this name, so its public
                    // methods, such as notificationsAddressOfUser, can be called from the
                    // template.
                    context.put("emailAddress", this);
                    context.put("noreplyAddress", noreplyAddress);
                    context.put("assetBasePath", assetBasePath);
                    // The template path is resolved from the configured base path according to the
                    // space and user locale.
                    Mail mail =
                            velocityMailBuilder.buildMail(LocaleUtil.getTemplatePathByLocale(myReportMailTemplatePath,
                                    space, user), context);
                    // The content-IDs passed here must match the names given to the template
                    // above, or the inline images will not show in the rendered mail.
                    mail.addInlineFile(issueFile, issueFile.getName(), issueGraphCID);
                    mail.addInlineFile(starFile, starFile.getName(), starGraphCID);
                    if (starActivity != null) {
                        // When the activity came from the cache, these are the same files already
                        // attached to another user's mail.
                        mail.addInlineFile(starActivity.getFile(), starActivity.getFile().getName(),
                                starActivity.getCid());
                        // メール添付の画像枚数制限を超えないようにする
                        final int PRESENTERS_IMAGE_LIMIT = getPresentersImageLimit(starActivity.getPresenters());
                        for (int i = 0; i < PRESENTERS_IMAGE_LIMIT; i++) {
                            StarPresenterDto presenter = starActivity.getPresenters().get(i);
                            mail.addInlineFile(presenter.getFile(), presenter.getFile().getName(),
                                    presenter.getCid());
                        }
                    }
                    mail.setCharset(LocaleUtil.getCharsetForMail(space, user));
                    mail.addXHeader("X-ML-Name", MailServiceUtil.createXMLName(space));
                    mails.add(mail);
                    if (log.isDebugEnabled()) {
                        log.debug(" Finish building MyReport email for [" + space.getKey() + "/" + user.getUserId() +
                                "]");
                    }
                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            // The send and the pause after it happen only when at least one mail was built.
            if (mails.size() > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Start sending MyReport emails for [" + space.getKey() + "]");
                }
                send(mails);
                if (log.isDebugEnabled()) {
                    log.debug("Finish sending MyReport emails for [" + space.getKey() + "]");
                }
                // ウェイトを入れる
                try {
                    // The pause follows the whole batch for this space, not each mail; an
                    // interruption just ends the wait early.
                    Thread.sleep(sendInterval);
                }
                catch (InterruptedException e) {
                    // 無視
                }
            }
        }
        catch (IOException e) {
            log.error("スペース[" + space.getKey() + "]の一時ディレクトリ作成に失敗しました。", e);
        }
        finally {
            // The directory is removed whether the run ends normally or by exception, and tmpDir
            // stays null when creating it failed, in which case nothing is deleted.
            FileUtils.deleteQuietly(tmpDir);
        }
        if (log.isInfoEnabled()) {
            // The count is of mails built, including any whose send failed and was only logged.
            log.info("スペース[" + space.getKey() + "]のマイレポートメール送信を終了します。(" + mails.size() + "通)");
        }
    }

    // Builds the notification address from the format, replacing %d with the user id
    public String notificationsAddressOfUser(User user) {
        if (StringUtils.isEmpty(notificationsAddressFormat)) {
            return user.getMailAddress();
        }

        if (user != null && user.getId() != null) {
            // replaceAll treats the pattern as a regular expression, with the percent sign
            // escaped, and replaces every occurrence, not only the first.
            return notificationsAddressFormat.replaceAll("\\%d", user.getId().toString());
        }

        return notificationsAddressFormat;
    }

    /**
     * 画像の枚数が上限を超えないように調整する
     **/
    private final int getPresentersImageLimit(List<StarPresenterDto> presenters) {
        final int PRESENTERS_IMAGE_LIMIT = 10;
        if (presenters.size() < PRESENTERS_IMAGE_LIMIT) {
            return presenters.size();
        }
        else {
            return PRESENTERS_IMAGE_LIMIT;
        }
    }

    /**
     * One connection serves the whole batch, and a runtime failure on one mail is logged without
     * stopping the others; the connection is closed in finally even if something else throws.
     */
    private final void send(List<Mail> mails) {
        sendMailPro.connect();
        try {
            Iterator<Mail> iterator = mails.iterator();
            while (iterator.hasNext()) {
                Mail mail = iterator.next();
                try {
                    sendMailPro.send(mail);
                }
                catch (RuntimeException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        finally {
            sendMailPro.disconnect();
        }
    }

    /**
     * The path is java.io.tmpdir/myreport/<spaceId>; createDirectories also creates the missing
     * "myreport" parent on the first run.
     */
    private File createTmpDir(Integer spaceId) throws IOException {
        Path tmpDir = Paths.get(System.getProperty("java.io.tmpdir"), "myreport", String.valueOf(spaceId));
        if (tmpDir.toFile().exists()) {
            return tmpDir.toFile();
        }
        else {
            Path path = Files.createDirectories(tmpDir);
            return path.toFile();
        }
    }

    /**
     * Returns true as soon as there is a starred activity, a count of at least one in either
     * passed value, or any day with a task, and false only when all four are empty, so users with
     * nothing to report get no mail; the counts are unboxed, so they must not be null.
     */
    private boolean isExist(List<MyReportTaskDto> weekTasks, Integer closedIssueCount, Integer starCount,
                            StarActivityDto starActivity) {
        if (starActivity != null || closedIssueCount.intValue() >= 1 ||
                starCount.intValue() >= 1) {
            return true;
        }
        for (MyReportTaskDto dayTask : weekTasks) {
            if (dayTask.isExistTask()) {
                return true;
            }
        }
        return false;
    }

    boolean isCyreraMember(User user) {
        String mailAddress = user.getMailAddress();
        return mailAddress.endsWith("@corp-one.example") || mailAddress.endsWith("@corp-two.example");
    }
}
