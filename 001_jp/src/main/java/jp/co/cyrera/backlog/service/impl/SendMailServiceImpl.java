/*
 * Builds and sends notification mails. Space owners get sign-up, licence, contact, payment,
 * deletion and IPN mails, operators get notice mails, and project members get issue, wiki page,
 * pull request, summary and star mails. Each public method loads the entities it needs from the
 * inherited DAOs and services. It then either builds one Mail and sends it with sendMailsFast or
 * sendNoticeMail, or hands a recipient list, a Velocity template path and a lambda to an inherited
 * send helper; the lambda returns a fresh VelocityContext for the recipient it is given. Template
 * paths and send conditions arrive through the setters and must be set before the matching send
 * method runs. Issue, comment and page text is rendered once per call for HTML mail by
 * renderForHtmlMail, which picks the project's formatting rule, then the space's, then a
 * configured default.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.TextProvider;
import com.ozacc.mail.Mail;
import com.ozacc.mail.MailBuildException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.context.impl.BacklogContextImpl;
import jp.co.cyrera.backlog.dto.DeleteSpaceEnquete;
import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.dto.licence.BillingInfo;
import jp.co.cyrera.backlog.dto.licence.SpaceOrderLicenceDto;
import jp.co.cyrera.backlog.dto.summarymail.OverdueIssueDto;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.CommitInfo;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceChangelog;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.PaymentChangeRequest;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.Resolution;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceContact;
import jp.co.cyrera.backlog.entity.SpaceContactChangelog;
import jp.co.cyrera.backlog.entity.SpaceField;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.mail.IssueMailSendCondition;
import jp.co.cyrera.backlog.mail.ProjectMailSendCondition;
import jp.co.cyrera.backlog.mail.PullRequestMailSendCondition;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.SendMailService;
import jp.co.cyrera.backlog.service.common.MailServiceUtil;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngineFactory;
import jp.co.cyrera.backlog.service.wiki.impl.MarkdownTextRenderingEngine;
import jp.co.cyrera.backlog.support.paypal.IPNParams;
import jp.co.cyrera.backlog.support.star.StarMail;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.util.ChangelogConverter;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.DigestUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.suigeneris.jrcs.diff.Revision;

public class SendMailServiceImpl extends AbstractSendMailService implements SendMailService {

    /**
     * Shared random source for sendPasswordReminderMail. It adds 160 random bits to each reminder
     * digest, so the digest depends on more than the timestamp and the two ids.
     */
    private static final SecureRandom REMINDER_RANDOM = new SecureRandom();

    /**
     * Velocity template paths, one per mail kind, each stored by its setter below. A path whose
     * setter is never called stays null until the matching send method hands it to the base class
     * builders.
     */
    private String addSpaceMailTemplatePath;
    private String setupMailTemplatePath;
    private String setupNoticeMailTemplatePath;
    private String addSpaceNoticeMailTemplatePath;
    private String changeLicenceMailTemplatePath;
    private String changeLicenceFreeToFeeMailTemplatePath;
    private String changeLicenceNoticeMailTemplatePath;
    private String changeContactMailTemplatePath;
    private String changeContactNoticeMailTemplatePath;
    private String addIssueMailTemplatePath;
    /**
     * Send conditions filter recipients. The issue conditions are passed to getSendToUsers
     * together with an issue and notified ids. The project conditions are either tested directly
     * against a ProjectUserDto or passed to getSendToUsers with a project.
     */
    private IssueMailSendCondition addIssueMailSendCondition;
    private String updateMultiIssueMailTemplatePath;
    private String endIssueMailTemplatePath;
    private String endMultiIssueMailTemplatePath;
    /**
     * Used by sendEndIssueMailWithComment and also by the multi-issue update and end mails to
     * filter recipients.
     */
    private IssueMailSendCondition endIssueMailSendCondition;
    private String commentMailTemplatePath;
    private String multiCommentMailTemplatePath;
    private IssueMailSendCondition commentMailSendCondition;
    /**
     * Template and condition used only by sendCommentMailNotified, which runs when users are added
     * to the notify list of an existing comment.
     */
    private String commentMailNotifiedTemplatePath;
    private IssueMailSendCondition commentMailAddNotifySendCondition;
    private String passwordReminderMailTemplatePath;
    private String setAssignerTemplatePath;
    private String setAssignerMultiIssueTemplatePath;
    /**
     * Tested against the assignee's ProjectUserDto in both assigner mails. A failed test means no
     * mail is sent at all, rather than the recipient being filtered out.
     */
    private ProjectMailSendCondition setAssignerMailSendCondition;
    private String createPageMailTemplatePath;
    private ProjectMailSendCondition createPageMailSendCondition;
    private String updatePageMailTemplatePath;
    private ProjectMailSendCondition updatePageMailSendCondition;
    /**
     * The one condition for every pull request mail type, applied in sendPullRequestMail through
     * getSendToUsers.
     */
    private PullRequestMailSendCondition pullRequestMailSendCondition;
    private String createUserMailTemplatePath;
    private String deleteSpaceMailTemplatePath;
    private String deleteSpaceNoticeMailTemplatePath;
    private String deleteSpaceRequestedMailTemplatePath;
    private String activateLicenceMailTemplatePath;
    private String activateLicenceNoticeMailTemplatePath;
    private String changePaymentMailTemplatePath;
    private String changePaymentNoticeMailTemplatePath;
    private String errorNoticeMailTemplatePath;
    private String ipnMailTemplatePath;
    private String ipnNoticeMailTemplatePath;
    private String pullRequestMailTemplatePath;
    /**
     * Summary mail settings used by sendSummaryMail. Its recipients come from the project, not
     * from an issue.
     */
    private String summaryMailTemplatePath;
    private ProjectMailSendCondition summaryMailSendCondition;
    private String starMailTemplatePath;
    /**
     * Returns a rendering engine for a formatting rule name in renderForHtmlMail. This field is
     * protected, unlike the others, so subclasses can reach it directly.
     */
    protected TextRenderingEngineFactory textRenderingEngineFactory;
    /**
     * Fallback formatting rule used by decideTextFormattingRule when neither the project nor the
     * space defines one.
     */
    private String emptyTextFormattingRule;

    public void setAddSpaceMailTemplatePath(String addSpaceMailTemplatePath) {
        this.addSpaceMailTemplatePath = addSpaceMailTemplatePath;
    }

    public void setSetupMailTemplatePath(String setupMailTemplatePath) {
        this.setupMailTemplatePath = setupMailTemplatePath;
    }

    public void setSetupNoticeMailTemplatePath(String setupNoticeMailTemplatePath) {
        this.setupNoticeMailTemplatePath = setupNoticeMailTemplatePath;
    }

    public void setAddSpaceNoticeMailTemplatePath(String addSpaceNoticeMailTemplatePath) {
        this.addSpaceNoticeMailTemplatePath = addSpaceNoticeMailTemplatePath;
    }

    public void setChangeLicenceMailTemplatePath(String changeLicenceMailTemplatePath) {
        this.changeLicenceMailTemplatePath = changeLicenceMailTemplatePath;
    }

    public void setChangeLicenceFreeToFeeMailTemplatePath(String changeLicenceFreeToFeeMailTemplatePath) {
        this.changeLicenceFreeToFeeMailTemplatePath = changeLicenceFreeToFeeMailTemplatePath;
    }

    public void setChangeLicenceNoticeMailTemplatePath(String changeLicenceNoticeMailTemplatePath) {
        this.changeLicenceNoticeMailTemplatePath = changeLicenceNoticeMailTemplatePath;
    }

    public void setChangeContactMailTemplatePath(String changeContactMailTemplatePath) {
        this.changeContactMailTemplatePath = changeContactMailTemplatePath;
    }

    public void setChangeContactNoticeMailTemplatePath(String changeContactNoticeMailTemplatePath) {
        this.changeContactNoticeMailTemplatePath = changeContactNoticeMailTemplatePath;
    }

    public void setAddIssueMailTemplatePath(String addIssueMailTemplatePath) {
        this.addIssueMailTemplatePath = addIssueMailTemplatePath;
    }

    /**
     * The setter name reads Condtion, not Condition. Any configuration that injects this value has
     * to use that exact property spelling.
     */
    public void setAddIssueMailSendCondtion(IssueMailSendCondition addIssueMailSendCondition) {
        this.addIssueMailSendCondition = addIssueMailSendCondition;
    }

    public void setUpdateMultiIssueMailTemplatePath(String updateMultiIssueMailTemplatePath) {
        this.updateMultiIssueMailTemplatePath = updateMultiIssueMailTemplatePath;
    }

    public void setEndIssueMailTemplatePath(String endIssueMailTemplatePath) {
        this.endIssueMailTemplatePath = endIssueMailTemplatePath;
    }

    public void setEndMultiIssueMailTemplatePath(String endMultiIssueMailTemplatePath) {
        this.endMultiIssueMailTemplatePath = endMultiIssueMailTemplatePath;
    }

    public void setEndIssueMailSendCondtion(IssueMailSendCondition endIssueMailSendCondition) {
        this.endIssueMailSendCondition = endIssueMailSendCondition;
    }

    public void setCommentMailTemplatePath(String commentMailTemplatePath) {
        this.commentMailTemplatePath = commentMailTemplatePath;
    }

    public void setMultiCommentMailTemplatePath(String multiCommentMailTemplatePath) {
        this.multiCommentMailTemplatePath = multiCommentMailTemplatePath;
    }

    public void setCommentMailSendCondition(IssueMailSendCondition commentMailSendCondition) {
        this.commentMailSendCondition = commentMailSendCondition;
    }

    public void setPasswordReminderMailTemplatePath(String passwordReminderMailTemplatePath) {
        this.passwordReminderMailTemplatePath = passwordReminderMailTemplatePath;
    }

    public void setSetAssignerTemplatePath(String setAssignerTemplatePath) {
        this.setAssignerTemplatePath = setAssignerTemplatePath;
    }

    /**
     * The parameter shares its name with the single-issue template path, but the value is stored
     * only in the multi-issue field.
     */
    public void setSetAssignerMultiIssueTemplatePath(String setAssignerTemplatePath) {
        this.setAssignerMultiIssueTemplatePath = setAssignerTemplatePath;
    }

    public void setSetAssignerMailSendCondition(ProjectMailSendCondition setAssignerMailSendCondition) {
        this.setAssignerMailSendCondition = setAssignerMailSendCondition;
    }

    public void setCreatePageMailTemplatePath(String createPageMailTemplatePath) {
        this.createPageMailTemplatePath = createPageMailTemplatePath;
    }

    public void setCreatePageMailSendCondtion(ProjectMailSendCondition createPageMailSendCondition) {
        this.createPageMailSendCondition = createPageMailSendCondition;
    }

    public void setUpdatePageMailTemplatePath(String updatePageMailTemplatePath) {
        this.updatePageMailTemplatePath = updatePageMailTemplatePath;
    }

    public void setUpdatePageMailSendCondtion(ProjectMailSendCondition updatePageMailSendCondition) {
        this.updatePageMailSendCondition = updatePageMailSendCondition;
    }

    public void setPullRequestMailSendCondition(PullRequestMailSendCondition pullRequestMailSendCondition) {
        this.pullRequestMailSendCondition = pullRequestMailSendCondition;
    }

    public void setCreateUserMailTemplatePath(String createUserMailTemplatePath) {
        this.createUserMailTemplatePath = createUserMailTemplatePath;
    }

    public void setDeleteSpaceMailTemplatePath(String deleteSpaceMailTemplatePath) {
        this.deleteSpaceMailTemplatePath = deleteSpaceMailTemplatePath;
    }

    public void setDeleteSpaceNoticeMailTemplatePath(String deleteSpaceNoticeMailTemplatePath) {
        this.deleteSpaceNoticeMailTemplatePath = deleteSpaceNoticeMailTemplatePath;
    }

    public void setDeleteSpaceRequestedMailTemplatePath(String deleteSpaceRequestedMailTemplatePath) {
        this.deleteSpaceRequestedMailTemplatePath = deleteSpaceRequestedMailTemplatePath;
    }

    public void setActivateLicenceMailTemplatePath(String activateLicenceMailTemplatePath) {
        this.activateLicenceMailTemplatePath = activateLicenceMailTemplatePath;
    }

    public void setActivateLicenceNoticeMailTemplatePath(String activateLicenceNoticeMailTemplatePath) {
        this.activateLicenceNoticeMailTemplatePath = activateLicenceNoticeMailTemplatePath;
    }

    public void setChangePaymentMailTemplatePath(String changePaymentMailTemplatePath) {
        this.changePaymentMailTemplatePath = changePaymentMailTemplatePath;
    }

    public void setChangePaymentNoticeMailTemplatePath(String changePaymentNoticeMailTemplatePath) {
        this.changePaymentNoticeMailTemplatePath = changePaymentNoticeMailTemplatePath;
    }

    public void setErrorNoticeMailTemplatePath(String errorNoticeMailTemplatePath) {
        this.errorNoticeMailTemplatePath = errorNoticeMailTemplatePath;
    }

    public void setIpnMailTemplatePath(String ipnMailTemplatePath) {
        this.ipnMailTemplatePath = ipnMailTemplatePath;
    }

    public void setIpnNoticeMailTemplatePath(String ipnNoticeMailTemplatePath) {
        this.ipnNoticeMailTemplatePath = ipnNoticeMailTemplatePath;
    }

    public void setPullRequestMailTemplatePath(String pullRequestMailTemplatePath) {
        this.pullRequestMailTemplatePath = pullRequestMailTemplatePath;
    }

    public void setCommentMailNotifiedTemplatePath(String commentMailNotifiedTemplatePath) {
        this.commentMailNotifiedTemplatePath = commentMailNotifiedTemplatePath;
    }

    public void setCommentMailAddNotifySendCondition(IssueMailSendCondition commentMailAddNotifySendCondition) {
        this.commentMailAddNotifySendCondition = commentMailAddNotifySendCondition;
    }

    public void setSummaryMailTemplatePath(String summaryMailTemplatePath) {
        this.summaryMailTemplatePath = summaryMailTemplatePath;
    }

    public void setSummaryMailSendCondition(ProjectMailSendCondition summaryMailSendCondition) {
        this.summaryMailSendCondition = summaryMailSendCondition;
    }

    public void setStarMailTemplatePath(String starMailTemplatePath) {
        this.starMailTemplatePath = starMailTemplatePath;
    }

    public void setTextRenderingEngineFactory(
            TextRenderingEngineFactory textRenderingEngineFactory) {
        this.textRenderingEngineFactory = textRenderingEngineFactory;
    }

    public void setEmptyTextFormattingRule(String emptyTextFormattingRule) {
        this.emptyTextFormattingRule = emptyTextFormattingRule;
    }

    /**
     * Sends the sign-up mail to the space owner. The licence type is resolved from the licence
     * type id and the service type, then stored on the licence. An order summary is built only for
     * a paid, non-trial licence; free or trial licences pass a null spaceOrderLicenceDto, which
     * the template has to handle.
     */
    @Override
    public void sendAddSpaceMail(final Space space) {
        Licence licence = space.getLicence();
        LicenceType licenceType = licenceTypeDao.getLicenceType(licence
                .getLicenceTypeId(),
                space.getServiceType());
        licence.setLicenceType(licenceType);
        SpaceOrderLicenceDto licenceDto = null;
        // Example: a paid plan still on trial skips this block, so the template gets no prices or
        // dates. A free plan skips it whether or not it is on trial.
        if (!licenceType.isFree() && !licence.isTrial()) {
            Payment payment = Payment.valueOf(licence.getPayment());
            licenceDto = new SpaceOrderLicenceDto();
            licenceDto.setInitialCosts(licenceCalculateService
                    .getInitialCosts(licenceType));
            licenceDto.setPrice(licenceCalculateService.getPrice(licenceType));
            licenceDto.setStartedOn(licence.getStartedOn());
            licenceDto.setPayment(payment);
            // Credit transfer orders get only their first transfer date. Every other payment
            // method gets the licence limit date as the due date, plus an expiry date that the
            // payment method computes from the start date.
            if (payment.isCreditTransfer()) {
                licenceDto.setFirstCreditTransferDate(licenceCalculateService
                        .getFirstCreditTransferDate(licence));
            } else {
                licenceDto.setDueDate(licence.getLimitDate());
                licenceDto.setExpireDate(payment.calculateExpireDate(licence
                        .getStartedOn()));
            }
        }
        // licenceDto is assigned in two places, so it is not effectively final. The lambda below
        // can only capture this final copy.
        final SpaceOrderLicenceDto spaceOrderLicenceDto = licenceDto;
        final User user = space.getOwner();
        try {
            // The recipient list holds only the owner. The lambda therefore builds a single
            // context, in which owner and user are the same person.
            super.sendNoIconMail(Arrays.asList(user),
                    addSpaceMailTemplatePath, space, sendToUser -> {
                VelocityContext context = createVelocityContext(
                        space, sendToUser);
                context.put("owner", user);
                context.put("user", sendToUser);
                context.put("spaceOrderLicenceDto", spaceOrderLicenceDto);
                // HTML mail is always on for sign-up mail, whatever the recipient's own HTML
                // setting, unlike most mails in this class, which ask isEnableHtmlUser.
                context.put("enableHtmlMail", true);
                return context;
            });
        } catch (MailBuildException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException(
                    "err.sendmail", new Object[]{getTextProvider()
                            .getText("err.sendmail.addSpace")});
        }
    }

    /**
     * Lets callers load the issue's attributes before a send method that does not call
     * fillIssueAttribute itself, such as sendAddIssueMail.
     */
    @Override
    public void prepareIssueToSend(Issue issue) {
        fillIssueAttribute(issue);
    }

    /**
     * Sends the setup mail to the space owner with HTML always on. It has no licence data and no
     * catch block, unlike sendAddSpaceMail.
     */
    @Override
    public void sendSetupMail(final Space space) {
        final User user = space.getOwner();
        super.sendNoIconMail(Arrays.asList(user), setupMailTemplatePath, space, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            context.put("owner", user);
            context.put("user", sendToUser);
            context.put("enableHtmlMail", true);
            return context;
        });
    }

    /**
     * Operator notice that carries only the support address and the space key. Any Exception,
     * including a build failure inside sendNoticeMail, is logged and swallowed, so the caller
     * never sees a failed setup notice.
     */
    @Override
    public void sendSetupNoticeMail(String spaceKey) {
        try {
            VelocityContext context = new VelocityContext();
            context.put("supportAddress", supportAddress);
            context.put("spaceKey", spaceKey);
            sendNoticeMail(setupNoticeMailTemplatePath, context,
                    "err.sendmail.setupNotice");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Operator notice for a new space, carrying its licence, licence type, remarks and sign-up
     * fields. The context is built with a null user, and the mail goes out through sendMailsFast
     * as a single Mail.
     */
    @Override
    public void sendAddSpaceNoticeMail(Space space, String remarks,
            List<SpaceField> spaceFields) {
        Licence licence = space.getLicence();
        // The licence and its type are loaded only when absent and are then stored back on the
        // passed space and licence objects. Later code holding this space therefore sees them
        // filled.
        if (licence == null) {
            licence = licenceDao.findBySpaceId(space.getId());
            space.setLicence(licence);
        }
        LicenceType licenceType = licence.getLicenceType();
        if (licenceType == null) {
            licenceType = licenceTypeDao.getLicenceType(
                    licence.getLicenceTypeId(), space.getServiceType());
            licence.setLicenceType(licenceType);
        }

        VelocityContext context = createVelocityContext(space, null);
        context.put("licence", licence);
        context.put("licenceType", licenceType);
        context.put("remarks", remarks);
        context.put("spaceFields", spaceFields);

        try {
            Mail mail = buildMail(addSpaceNoticeMailTemplatePath, null, null,
                    context);
            sendMailsFast(Arrays.asList(mail), null);
        } catch (MailBuildException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException(
                    "err.sendmail", new Object[]{getTextProvider()
                            .getText("err.sendmail.addSpaceNotice")});
        }
    }

    /**
     * Tells the owner about a plan change from one licence type to another. The licence is read
     * fresh by space id for its payment method. The upgrade and formerPlan flags come from
     * BillingUtil, so the template does not compare the two types itself.
     */
    @Override
    public void sendChangeLicenceMail(final Space space, final LicenceType from,
            final LicenceType to) {
        final Licence licence = licenceDao.findBySpaceId(space.getId());
        final User user = userService.getUser(space.getOwnerId());
        try {
            super.sendNoIconMail(Arrays.asList(user), changeLicenceMailTemplatePath, space, sendToUser -> {
                VelocityContext context = createVelocityContext(space,
                        sendToUser);
                context.put("owner", user);
                context.put("licence", licence);
                context.put("oldLicenceType", from);
                context.put("licenceType", to);
                context.put("upgrade", BillingUtil.isUpgrade(from, to));
                context.put("formerPlan", BillingUtil.isFormerPlan(from));
                context.put("payment", Payment.valueOf(licence.getPayment()));
                context.put("user", sendToUser);
                // HTML mail is enabled only for recipients for whom isEnableHtmlUser is true.
                // Everyone else gets the plain text form of the same template.
                if (isEnableHtmlUser(sendToUser)) {
                    context.put("enableHtmlMail", true);
                }
                return context;
            });
        } catch (MailBuildException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException(
                    "err.sendmail", new Object[]{getTextProvider()
                            .getText("err.sendmail.changeLicence")});
        }
    }

    /**
     * Tells the owner about a move from the free plan to a paid plan. The previous licence type is
     * taken from the last licence changelog. The billing shown, including the initial billing
     * built from it, is computed by getFreeToFeeBilling from the licence start date, the newly
     * looked-up type and the payment method.
     */
    @Override
    public void sendChangeLicenceFreeToFeeMail(final Space space) {
        Licence licence = licenceDao.findBySpaceId(space.getId());
        LicenceType licenceType = licenceTypeDao.getLicenceType(
                licence.getLicenceTypeId(), space.getServiceType());
        // Stores the freshly read licence on the space before the mail is built, so code that
        // reads the licence through the space sees the current one.
        space.setLicence(licence);
        LicenceChangelog changelog = licenceChangelogDao
                .getLastChangelog(space.getId());

        final Payment payment = Payment.valueOf(licence.getPayment());
        final BillingInfo billingInfo = licenceCalculateService
                .getFreeToFeeBilling(licence.getStartedOn(), licenceType,
                        payment);
        final User user = userService.getUser(space.getOwnerId());
        try {
            super.sendNoIconMail(Arrays.asList(user), changeLicenceFreeToFeeMailTemplatePath, space, sendToUser -> {
                VelocityContext context = createVelocityContext(space, sendToUser);
                context.put("owner", user);
                context.put("licence", licence);
                context.put("oldLicenceType", changelog.getLicenceType());
                context.put("licenceType", licence.getLicenceType());
                context.put("billingInfo", billingInfo);
                context.put("initialBilling", billingInfo.createInitialBilling());
                context.put("payment", payment);
                context.put("contact", space.getSpaceContact());
                context.put("user", sendToUser);
                // Only the bank payment method that isBankingForChina recognises gets an invoice
                // number. The number comes from the latest billing, which is read inside the
                // lambda when the context is built.
                if (payment.isBankingForChina()) {
                    Billing billing = billingDao.getLatestBilling(space.getId());
                    context.put("invoiceNumber",
                            BillingUtil.toBankingIdentifier(billing));
                }
                if (isEnableHtmlUser(sendToUser)) {
                    context.put("enableHtmlMail", true);
                }
                return context;
            });
        } catch (MailBuildException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException(
                    "err.sendmail", new Object[]{getTextProvider()
                            .getText("err.sendmail.changeLicenceFreeToFee")});
        }
    }

    /**
     * Fills in the old type from the last licence changelog and the new type from the current
     * licence, then delegates to the four-argument version.
     */
    @Override
    public void sendChangeLicenceNoticeMail(Space space, String remarks) {
        Licence licence = licenceDao.findBySpaceId(space.getId());
        LicenceChangelog changelog = licenceChangelogDao
                .getLastChangelog(space.getId());
        sendChangeLicenceNoticeMail(space, changelog.getLicenceType(),
                licence.getLicenceType(), remarks);
    }

    /**
     * Operator notice for a plan change. Its context is built for the space owner, and
     * sendNoticeMail uses the error key to build the failure message.
     */
    @Override
    public void sendChangeLicenceNoticeMail(Space space, LicenceType from,
            LicenceType to, String remarks) {
        Licence licence = licenceDao.findBySpaceId(space.getId());
        VelocityContext context = createVelocityContext(space,
                space.getOwner());
        context.put("licence", licence);
        context.put("oldLicenceType", from);
        context.put("licenceType", to);
        context.put("remarks", remarks);
        sendNoticeMail(changeLicenceNoticeMailTemplatePath, context,
                "err.sendmail.changeLicenceNotice");
    }

    /**
     * Sends the owner the current billing contact together with the last contact changelog. The
     * changelog is the oldContact value the template compares against.
     */
    @Override
    public void sendChangeContactMail(final Space space) {
        final SpaceContact contact = spaceContactDao.findBySpaceId(space
                .getId());

        final SpaceContactChangelog changelog = spaceContactChangelogDao
                .getLastChangelog(space.getId());

        final User user = userService.getUser(space.getOwnerId());
        try {
            super.sendNoIconMail(Arrays.asList(user), changeContactMailTemplatePath, space,
                    sendToUser -> {
                VelocityContext context = createVelocityContext(
                        space, sendToUser);
                context.put("contact", contact);
                context.put("oldContact", changelog);
                context.put("user", sendToUser);
                if (isEnableHtmlUser(sendToUser)) {
                    context.put("enableHtmlMail", true);
                }
                return context;
            });
        } catch (MailBuildException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException(
                    "err.sendmail", new Object[]{getTextProvider()
                            .getText("err.sendmail.changeContact")});
        }
    }

    /**
     * Operator notice with the same contact data as sendChangeContactMail, but with no recipient
     * user in the context and sent as a single Mail through sendMailsFast.
     */
    @Override
    public void sendChangeContactNoticeMail(Space space) {
        SpaceContact contact = spaceContactDao.findBySpaceId(space.getId());
        SpaceContactChangelog changelog = spaceContactChangelogDao
                .getLastChangelog(space.getId());
        VelocityContext context = createVelocityContext(space, null);
        context.put("contact", contact);
        context.put("oldContact", changelog);

        try {
            Mail mail = buildMail(changeContactNoticeMailTemplatePath, null,
                    null, context);
            sendMailsFast(Arrays.asList(mail), null);
        } catch (MailBuildException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException(
                    "err.sendmail", new Object[]{getTextProvider()
                            .getText("err.sendmail.changeContactNotice")});
        }
    }

    /**
     * Creates a password reminder and mails its digest to the user. The digest input joins the
     * current time, formatted down to sub-second digits, the space id, the user id, and a 160-bit
     * random number in base 32 (160 bits at 5 bits per digit is at most 32 digits).
     */
    @Override
    public void sendPasswordReminderMail(final User user) {
        final Space space = spaceService.getSpace(user.getSpaceId());
        final String digest = DigestUtil.stringToDigest(DateUtil.format(
                Calendar.getInstance().getTime(), "yyyyMMddHHmmssSS")
                + user.getSpaceId().toString() + user.getId().toString()
                + new BigInteger(160, REMINDER_RANDOM).toString(32));
        try {
            // The digest is stored with reminderService before the mail is built. The value the
            // mail carries has therefore already been recorded for this user.
            reminderService.insert(user, digest);
            super.sendNoIconMail(Arrays.asList(user), passwordReminderMailTemplatePath, space, sendToUser -> {
                VelocityContext context = createVelocityContext(space, sendToUser);
                context.put("owner", space.getOwner());
                context.put("digest", digest);
                context.put("user", sendToUser);
                if (isEnableHtmlUser(sendToUser)) {
                    context.put("enableHtmlMail", true);
                }
                return context;
            });
        } catch (MailBuildException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException(
                    "err.sendmail", new Object[]{getTextProvider()
                            .getText("err.sendmail.passwordReminder")});
        }
    }

    /**
     * Mails a new issue to recipients chosen by addIssueMailSendCondition and to the notified
     * users. fillIssueAttribute is not called here. The description is rendered to HTML once,
     * before the lambda, so that work is not repeated per recipient.
     */
    @Override
    public void sendAddIssueMail(Issue issue, Integer[] notifiedUserIds) {
        Project project = issue.getProject();
        Space space = spaceDao.getSpace(project.getSpaceId());
        User fromUser = issue.getCreatedUser();
        List<User> sendToUsers = getSendToUsers(issue, notifiedUserIds,
                this.addIssueMailSendCondition);
        List<User> notifiedUsers = getNotifyUsers(notifiedUserIds);
        String renderedHtmlContent = renderForHtmlMail(issue.getDescription(),
                space, project, fromUser);
        super.sendIssueMail(fromUser, sendToUsers,
                addIssueMailTemplatePath, notifiedUsers, issue, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            context.put("issue", issue);
            context.put("owner", issue.getCreatedUser());
            context.put("user", sendToUser);
            // Each recipient gets a reply-to address built from the space, that recipient and the
            // issue. This is why the address is made inside the lambda rather than once.
            context.put("postCommentAddress", createReplyTo(space, sendToUser, issue));
            // Attribute fields are added only when the space's licence includes attributes. They
            // are formatted in the locale derived from the space and the recipient, so two
            // recipients can see different text.
            if (space.getLicence().isAttribute()) {
                setupAttributeContext(issue, context, LocaleUtil.createLocaleContext(space, sendToUser).getLocale());
            }
            context.put("notifiedUsers", notifiedUsers);
            context.put("choppedDescription", chopIssueDescription(issue));
            context.put("showAllIssueDetail", true);
            // HTML needs both the recipient's HTML setting and a non-null rendering.
            // renderForHtmlMail returns null after a failure on a null description, and such
            // recipients then get plain text.
            if (isEnableHtmlUser(sendToUser) && renderedHtmlContent != null) {
                context.put("enableHtmlMail", true);
                context.put("renderedContent", renderedHtmlContent);
            }
            return context;
        }, false);
    }

    /**
     * Same as sendEndIssueMailWithComment with no comment.
     */
    @Override
    public void sendEndIssueMail(Issue issue, Integer[] notifiedUserIds) {
        sendEndIssueMailWithComment(issue, null, notifiedUserIds);
    }

    /**
     * Mails the closing of an issue, optionally with the comment made while closing it. The sender
     * is the issue's last updater, and recipients are filtered by endIssueMailSendCondition.
     */
    @Override
    public void sendEndIssueMailWithComment(Issue issue, Comment comment,
            Integer[] notifiedUserIds) {
        fillIssueAttribute(issue);
        Project project = issue.getProject();
        Space space = spaceDao.getSpace(project.getSpaceId());
        User fromUser = issue.getUpdatedUser();
        List<User> sendToUsers = getSendToUsers(issue, notifiedUserIds,
                this.endIssueMailSendCondition);
        List<User> notifiedUsers = getNotifyUsers(notifiedUserIds);
        // With no comment the rendered content is the empty string, not null. HTML-enabled
        // recipients therefore still get HTML mail, with empty rendered content and no
        // changeLog4Html.
        String renderedHtmlContent = comment == null ? "" : renderForHtmlMail(
                comment.getContent(), space, project, fromUser);
        super.sendIssueMail(fromUser, sendToUsers,
                endIssueMailTemplatePath, notifiedUsers, issue, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            if (comment != null) {
                context.put("comment", comment);
                context.put("choppedContent", chopCommentContent(comment));
            }
            context.put("owner", issue.getUpdatedUser());
            context.put("issue", issue);
            context.put("user", sendToUser);
            context.put("postCommentAddress", createReplyTo(space, sendToUser, issue));
            if (space.getLicence().isAttribute()) {
                setupAttributeContext(issue, context, LocaleUtil.createLocaleContext(space, sendToUser).getLocale());
            }
            context.put("notifiedUsers", notifiedUsers);
            if (isEnableHtmlUser(sendToUser) && renderedHtmlContent != null) {
                context.put("enableHtmlMail", true);
                context.put("renderedContent", renderedHtmlContent);
                if (comment != null) {
                    context.put("changeLog4Html", convertChangeLogForHtmlMail(
                            comment.getChangelog(), space, sendToUser, project.getId()));
                }
            }
            return context;
        }, true);
    }

    /**
     * Mails a new comment. The sender is the comment author, loaded by id, not the issue updater.
     * The subject in the context is the comment text cut by StringUtil.chopContent with a limit of
     * 10.
     */
    @Override
    public void sendCommentMail(Issue issue, Comment comment,
            Integer[] notifiedUserIds) {
        fillIssueAttribute(issue);
        Project project = issue.getProject();
        Space space = spaceDao.getSpace(project.getSpaceId());
        User fromUser = userService.getUser(comment.getCreatedUserId());
        List<User> sendToUsers = getSendToUsers(issue, notifiedUserIds,
                this.commentMailSendCondition);
        List<User> notifiedUsers = getNotifyUsers(notifiedUserIds);
        String renderedHtmlContent = renderForHtmlMail(comment.getContent(),
                space, project, fromUser);
        super.sendIssueMail(fromUser, sendToUsers,
                commentMailTemplatePath, notifiedUsers, issue, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            context.put("subject", StringUtil.chopContent(comment.getContent(), 10));
            context.put("comment", comment);
            context.put("owner", fromUser);
            context.put("issue", issue);
            context.put("user", sendToUser);
            context.put("choppedContent", chopCommentContent(comment));
            context.put("postCommentAddress", createReplyTo(space, sendToUser, issue));
            if (space.getLicence().isAttribute()) {
                setupAttributeContext(issue, context, LocaleUtil.createLocaleContext(space, sendToUser).getLocale());
            }
            context.put("notifiedUsers", notifiedUsers);
            if (isEnableHtmlUser(sendToUser) && renderedHtmlContent != null) {
                context.put("enableHtmlMail", true);
                context.put("renderedContent", renderedHtmlContent);
                // The comment's changelog is converted separately for each recipient, because
                // status, priority and resolution labels depend on that recipient's locale.
                context.put("changeLog4Html", convertChangeLogForHtmlMail(
                        comment.getChangelog(), space, sendToUser, project.getId()));
            }
            // extra send logging for two specific spaces
            try {
                // Any exception thrown while writing this log line is caught and logged, so the
                // context is still returned and the mail is still sent.
                if (space.getId().equals(5269) || space.getId().equals(4360)) {
                    log.info("Send Comment Mail space_key= " + space.getKey() + ", project_key=" + project.getKey() + ", from=" + fromUser.getMailAddress() + ", to=" + sendToUser.getMailAddress() + ", subject=" + StringUtil.chopContent(comment.getContent(), 10));
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            return context;
        }, true);
    }

    /**
     * Mails an existing comment to users newly added to its notify list. A null or empty id array
     * returns at once with nothing sent.
     */
    @Override
    public void sendCommentMailNotified(Comment comment, Integer[] notifiedUserIds) {
        if (ArrayUtils.isEmpty(notifiedUserIds)) {
            return;
        }
        // The issue comes from the comment, not from the caller. Recipients are filtered with
        // commentMailAddNotifySendCondition.
        Issue issue = buildIssueFromComment(comment);
        Project project = issue.getProject();
        Space space = spaceDao.getSpace(project.getSpaceId());
        User fromUser = userService.getUser(comment.getCreatedUserId());
        List<User> sendToUsers = getSendToUsers(issue, notifiedUserIds,
                this.commentMailAddNotifySendCondition);
        // The notified list shown in the mail merges the users the comment already notified with
        // the new ids, so the template lists everyone notified so far.
        List<Integer> tmpUserIds = mergeStillNotifiedAndAppend(comment, notifiedUserIds);
        List<User> notifiedUsers = userService.getUsers(tmpUserIds);
        String renderedHtmlContent = renderForHtmlMail(comment.getContent(),
                space, project, fromUser);
        super.sendIssueMail(fromUser, sendToUsers,
                commentMailNotifiedTemplatePath, notifiedUsers, issue, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            context.put("subject", StringUtil.chopContent(comment.getContent(), 10));
            context.put("comment", comment);
            context.put("owner", fromUser);
            context.put("issue", issue);
            context.put("user", sendToUser);
            context.put("choppedContent", chopCommentContent(comment));
            context.put("postCommentAddress", createReplyTo(space, sendToUser, issue));
            if (space.getLicence().isAttribute()) {
                setupAttributeContext(issue, context, LocaleUtil.createLocaleContext(space, sendToUser).getLocale());
            }
            context.put("notifiedUsers", notifiedUsers);
            // Unlike the other comment mail, this one enables HTML whenever the recipient prefers
            // it, without checking that the rendered content is non-null.
            if (isEnableHtmlUser(sendToUser)) {
                context.put("enableHtmlMail", true);
                context.put("renderedContent", renderedHtmlContent);
                context.put("changeLog4Html", convertChangeLogForHtmlMail(
                        comment.getChangelog(), space, sendToUser, project.getId()));
            }
            return context;
        }, true);
    }

    /**
     * Mails the new assignee of an issue, and only that user. If the assignee has no membership
     * row in the issue's project, a warning is logged and nothing is sent. If
     * setAssignerMailSendCondition rejects the membership, nothing is sent either.
     */
    @Override
    public void sendSetAssignerMail(final Issue issue, Integer[] notifiedUserIds) {
        fillIssueAttribute(issue);
        final Project project = issue.getProject();
        final Space space = spaceDao.getSpace(project.getSpaceId());
        final User fromUser = issue.getUpdatedUser();
        List<User> notifiedUsers = getNotifyUsers(notifiedUserIds);
        final User assigner = userService.getUser(issue.getAssignerId());
        final ProjectUserDto projectUserDto = projectUserDtoDao
                .findByUserAndProject(assigner.getId(), issue.getProjectId());
        if (projectUserDto == null) {
            log.warn("[BLG-12955]project id:" + issue.getProjectId() + " assigner id:" + assigner.getId());
            return;
        }
        if (!setAssignerMailSendCondition.passesCondition(projectUserDto)) {
            return;
        }
        final String renderedHtmlContent = renderForHtmlMail(
                issue.getDescription(), space, project, fromUser);
        // The recipient is always the assignee, so the context sets assigner and no separate user
        // key.
        super.sendIssueMail(fromUser, Arrays.asList(assigner),
                setAssignerTemplatePath, notifiedUsers, issue, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            context.put("issue", issue);
            context.put("owner", fromUser);
            context.put("assigner", assigner);
            context.put("postCommentAddress", createReplyTo(space, sendToUser, issue));
            if (space.getLicence().isAttribute()) {
                setupAttributeContext(issue, context, LocaleUtil.createLocaleContext(space, sendToUser).getLocale());
            }
            context.put("notifiedUsers", notifiedUsers);
            if (isEnableHtmlUser(sendToUser) && renderedHtmlContent != null) {
                context.put("enableHtmlMail", true);
                context.put("renderedContent", renderedHtmlContent);
            }
            return context;
        }, true);
    }

    /**
     * Welcome mail for a new user. The password argument goes into the context as given. On a
     * trial licence, the days from now to the trial expiry date, as counted by
     * DateUtil.daysBetween, are added for the template.
     */
    @Override
    public void sendCreateUserMail(final User user, final User owner,
            final String password) {
        final Space space = spaceService.getSpace(user.getSpaceId());
        super.sendNoIconMail(Arrays.asList(user), createUserMailTemplatePath, space, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            context.put("user", user);
            context.put("owner", owner);
            context.put("password", password);
            if (space.getLicence().isTrial()) {
                int days = DateUtil.daysBetween(commonDao.getNow(),
                        space.getLicence().getTrialExpiryDate());
                context.put("trialRemainingDays", new Integer(days));
            }
            context.put("enableHtmlMail", true);
            return context;
        });
    }

    /**
     * Mails a new wiki page to the users chosen by createPageMailSendCondition. The creator is
     * removed by id, so authors never get mail about their own page. The subject is the page name
     * cut by chopContent with a limit of 20.
     */
    @Override
    public void sendCreatePageMail(Page page) {
        final Project project = projectService.getProject(page.getProjectId());
        final Space space = spaceDao.getSpace(project.getSpaceId());
        fillPageAttribute(page);

        final User fromUser = userService.getUser(page.getCreatedUserId());
        List<User> sendToUsers = getSendToUsers(project,
                this.createPageMailSendCondition).stream()
                .filter(user -> !user.getId().equals(fromUser.getId()))
                .collect(Collectors.toList());

        final String choppedSubject = StringUtil.chopContent(page.getName(), 20);

        final String renderedHtmlContent = renderForHtmlMail(page.getContent(),
                space, project, fromUser);
        super.sendWikiMail(fromUser, sendToUsers,
                createPageMailTemplatePath, page, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            context.put("subject", choppedSubject);
            context.put("page", page);
            context.put("project", project);
            context.put("owner", fromUser);
            context.put("user", sendToUser);
            if (isEnableHtmlUser(sendToUser)) {
                context.put("enableHtmlMail", true);
                context.put("renderedContent", renderedHtmlContent);
            }
            return context;
        }, false);
    }

    /**
     * Mails a page edit with a diff of the old and new page. The creator is not excluded here; the
     * last updater is, by id. The Revision is computed once for all recipients, and only its text
     * form depends on locale.
     */
    @Override
    public void sendUpdatePageMail(Page oldPage, Page page) {
        final Project project = projectService.getProject(page.getProjectId());
        final Space space = spaceDao.getSpace(project.getSpaceId());
        fillPageAttribute(page);

        final User fromUser = userService.getUser(page.getUpdatedUserId());
        List<User> sendToUsers = getSendToUsers(project,
                this.updatePageMailSendCondition).stream()
                .filter(user -> !user.getId().equals(fromUser.getId()))
                .collect(Collectors.toList());

        final String choppedSubject = StringUtil.chopContent(page.getName(), 20);
        // diff text is built once per locale
        final Map<Locale, String> diffCache = new HashMap<>();
        final Revision diffRevision = MailServiceUtil.makeDiffRevision(oldPage, page);
        super.sendWikiMail(fromUser, sendToUsers,
                updatePageMailTemplatePath, page, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            context.put("subject", choppedSubject);
            context.put("page", page);
            context.put("project", project);
            context.put("owner", fromUser);
            context.put("user", sendToUser);
            String diff = "";
            final Locale locale = LocaleUtil.createLocaleContext(space, sendToUser).getLocale();
            if (diffCache.containsKey(locale)) {
                diff = diffCache.get(locale);
            } else {
                diff = MailServiceUtil.makeDiffString(diffRevision, locale);
                diffCache.put(locale, diff);
            }
            context.put("diff", diff);
            // HTML recipients also get the Revision object itself, so the template can lay out the
            // diff without the text version.
            if (isEnableHtmlUser(sendToUser)) {
                context.put("enableHtmlMail", true);
                context.put("diffRevision", diffRevision);
            }
            return context;
        }, true);
    }

    /**
     * Mails the owner that the space was deleted. buildOwnerMail takes the recipient from the
     * space, and failures become BacklogRuntimeException.
     */
    @Override
    public void sendDeleteSpaceMail(Space space) {
        VelocityContext context = createVelocityContext(space, space.getOwner());
        context.put("owner", space.getOwner());
        try {
            Mail mail = buildOwnerMail(deleteSpaceMailTemplatePath, space, context);
            sendMailsFast(Arrays.asList(mail), null);
        } catch (MailBuildException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException(
                    "err.sendmail", new Object[]{
                            getTextProvider()
                                    .getText(
                                            "err.sendmail.deleteSpace")});
        }
    }

    /**
     * Mails the owner that deletion was requested. Licence details and the latest billing are
     * added only when that billing has not yet expired and the domain is not overseas.
     */
    @Override
    public void sendDeleteSpaceRequestedMail(Space space) {
        VelocityContext context = createVelocityContext(space,
                space.getOwner());
        context.put("owner", space.getOwner());
        Billing latestBilling = billingDao.getLatestBilling(space.getId());
        boolean isNotExpired = false;
        // Without any billing, isNotExpired stays false. Example: a billing that expires after now
        // makes it true; one that expired earlier leaves it false.
        if (latestBilling != null) {
            isNotExpired = latestBilling.getExpiredOn().after(
                    commonDao.getNow());
        }
        if (isNotExpired && !Backlog.isOverseas(getBacklogContext().getDomainName())) {
            Licence licence = licenceDao.findBySpaceId(space.getId());
            LicenceType licenceType = licence.getLicenceType();
            if (licenceType == null) {
                licenceType = licenceTypeDao.getLicenceType(
                        licence.getLicenceTypeId(), space.getServiceType());
                licence.setLicenceType(licenceType);
            }
            context.put("licence", licence);
            context.put("licenceType", licenceType);
            context.put("latestBilling", latestBilling);
        }
        // The payment method is added only when the licence has one. The template therefore has to
        // cope with a missing payment key.
        if (space.getLicence().getPayment() != null) {
            context.put("payment",
                    Payment.valueOf(space.getLicence().getPayment()));
        }
        try {
            Mail mail = buildOwnerMail(deleteSpaceRequestedMailTemplatePath, space, context);
            sendMailsFast(Arrays.asList(mail), null);
        } catch (MailBuildException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException(
                    "err.sendmail", new Object[]{
                            getTextProvider()
                                    .getText(
                                            "err.sendmail.deleteSpaceRequested")});
        }
    }

    /**
     * Operator notice for a space deletion, with the exit survey answers, the licence, the licence
     * type and the current time.
     */
    @Override
    public void sendDeleteSpaceNoticeMail(Space space,
            DeleteSpaceEnquete enquete) {
        VelocityContext context = createVelocityContext(space, null);
        List<SpaceField> spaceFields = enquete.list();
        for(SpaceField spaceField : spaceFields){
        	if(spaceField.getValue()!=null && spaceField.getValue().length() > 0){
        		// Every CRLF, lone CR or lone LF in an answer becomes one space. CRLF is tried
        		// first, so "a\r\nb\nc" becomes "a b c" and not "a  b c". This change is made on
        		// the SpaceField objects returned by enquete.list().
        		spaceField.setValue(spaceField.getValue().replaceAll("\\r\\n|\\r|\\n", " "));
        	}
        }

        Licence licence = space.getLicence();
        if (licence == null) {
            licence = licenceDao.findBySpaceId(space.getId());
            space.setLicence(licence);
        }
        LicenceType licenceType = licence.getLicenceType();
        if (licenceType == null) {
            licenceType = licenceTypeDao.getLicenceType(
                    licence.getLicenceTypeId(), space.getServiceType());
            licence.setLicenceType(licenceType);
        }

        Billing latestBilling = billingDao.getLatestBilling(space.getId());
        boolean isNotExpired = false;
        if (latestBilling != null) {
            isNotExpired = latestBilling.getExpiredOn().after(
                    commonDao.getNow());
        }
        // The isNotExpired key is put only when it is true and the domain is not overseas. In
        // every other case the template sees no key at all, rather than false.
        if (isNotExpired && !Backlog.isOverseas(getBacklogContext().getDomainName())) {
            context.put("isNotExpired", isNotExpired);
        }
        context.put("licence", licence);
        context.put("licenceType", licenceType);
        context.put("spaceFields", spaceFields);
        context.put("now", commonDao.getNow());
        try {
            Mail mail = buildMail(deleteSpaceNoticeMailTemplatePath, null,
                    null, context);
            sendMailsFast(Arrays.asList(mail), null);
        } catch (MailBuildException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException(
                    "err.sendmail", new Object[]{getTextProvider().getText(
                                    "err.sendmail.deleteSpaceRequestedNotice")});
        }
    }

    /**
     * Mails the owner that a trial became a paid licence. The billing is computed by
     * getTrialToFeeBilling from the licence start date, the freshly resolved type and the payment
     * method. For the China bank payment method, the invoice number is added from the latest
     * billing.
     */
    @Override
    public void sendActivateLicenceMail(final Space space) {
        final Licence licence = space.getLicence();
        LicenceType licenceType = licenceTypeDao.getLicenceType(
                licence.getLicenceTypeId(), space.getServiceType());
        licence.setLicenceType(licenceType);
        final Payment payment = Payment.valueOf(licence.getPayment());
        final BillingInfo billingInfo = licenceCalculateService
                .getTrialToFeeBilling(licence.getStartedOn(), licenceType,
                        payment);
        final User user = userService.getUser(space.getOwnerId());
        try {
            super.sendNoIconMail(Arrays.asList(user), activateLicenceMailTemplatePath, space, sendToUser -> {
                VelocityContext context = createVelocityContext(space, sendToUser);
                context.put("owner", user);
                context.put("billingInfo", billingInfo);
                context.put("initialBilling",
                        billingInfo.createInitialBilling());
                context.put("payment", payment);
                context.put("contact", space.getSpaceContact());
                context.put("user", sendToUser);
                if (payment.isBankingForChina()) {
                    Billing billing = billingDao
                            .getLatestBilling(space.getId());
                    context.put("invoiceNumber",
                            BillingUtil.toBankingIdentifier(billing));
                }
                if (isEnableHtmlUser(sendToUser)) {
                    context.put("enableHtmlMail", true);
                }
                return context;
            });
        } catch (MailBuildException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException(
                    "err.sendmail", new Object[]{getTextProvider()
                            .getText("err.sendmail.activateLicence")});
        }
    }

    /**
     * Operator notice for licence activation. The licence and its type are loaded and stored back
     * on the space only when missing, as in the other notice mails.
     */
    @Override
    public void sendActivateLicenceNoticeMail(Space space, String remarks) {
        Licence licence = space.getLicence();
        if (licence == null) {
            licence = licenceDao.findBySpaceId(space.getId());
            space.setLicence(licence);
        }
        LicenceType licenceType = licence.getLicenceType();
        if (licenceType == null) {
            licenceType = licenceTypeDao.getLicenceType(
                    licence.getLicenceTypeId(), space.getServiceType());
            licence.setLicenceType(licenceType);
        }
        VelocityContext context = createVelocityContext(space, null);
        context.put("licence", licence);
        context.put("licenceType", licenceType);
        context.put("remarks", remarks);
        sendNoticeMail(activateLicenceNoticeMailTemplatePath, context,
                "err.sendmail.activateLicenceNotice");
    }

    /**
     * Mails the owner about a requested change of payment method. The old and new methods are read
     * from the request's from and to values with Payment.valueOf.
     */
    @Override
    public void sendChangePaymentMail(final Space space,
            final PaymentChangeRequest request) {
        Licence licence = space.getLicence();
        if (licence == null) {
            licence = licenceDao.findBySpaceId(space.getId());
            space.setLicence(licence);
        }
        LicenceType licenceType = licence.getLicenceType();
        if (licenceType == null) {
            licenceType = licenceTypeDao.getLicenceType(
                    licence.getLicenceTypeId(), space.getServiceType());
            licence.setLicenceType(licenceType);
        }
        // These copies give the lambda effectively final values. The TextProvider is fetched
        // before the try so that the catch block can build its message with it.
        final LicenceType finalLicenceType = licenceType;
        final TextProvider textProvider = getTextProvider();
        final User user = userService.getUser(space.getOwnerId());
        try {
            super.sendNoIconMail(Arrays.asList(user), changePaymentMailTemplatePath, space, sendToUser -> {
                VelocityContext context = createVelocityContext(space, sendToUser);
                context.put("owner", space.getOwner());
                context.put("user", sendToUser);
                context.put("paymentChangeRequest", request);
                context.put("oldPayment",
                        Payment.valueOf(request.getFromPayment()));
                context.put("newPayment",
                        Payment.valueOf(request.getToPayment()));
                context.put("licenceType", finalLicenceType);
                if (isEnableHtmlUser(sendToUser)) {
                    context.put("enableHtmlMail", true);
                }
                return context;
            });
        } catch (MailBuildException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException(
                    "err.sendmail", new Object[]{
                            textProvider.getText("err.sendmail.changePayment")});
        }
    }

    /**
     * Operator notice for a payment method change. Its context carries the request and both
     * payment methods, with no recipient user.
     */
    @Override
    public void sendChangePaymentNoticeMail(Space space,
            PaymentChangeRequest request) {
        VelocityContext context = createVelocityContext(space, null);
        context.put("paymentChangeRequest", request);
        context.put("oldPayment", Payment.valueOf(request.getFromPayment()));
        context.put("newPayment", Payment.valueOf(request.getToPayment()));
        sendNoticeMail(changePaymentNoticeMailTemplatePath, context,
                "err.sendmail.changePaymentNotice");
    }

    /**
     * Operator notice for an unexpected error. The full stack trace is printed into a string and
     * sent together with the Throwable and the Method that was running.
     */
    @Override
    public void sendErrorNoticeMail(Space space, Method method, Throwable t) {
        VelocityContext context = createVelocityContext(space, null);

        StringWriter writer = null;
        PrintWriter printWriter = null;
        try {
            writer = new StringWriter();
            printWriter = new PrintWriter(writer);
            t.printStackTrace(printWriter);
            writer.flush();
            printWriter.flush();
            context.put("throwable", t);
            context.put("stackTrace", writer.toString());
            context.put("method", method);
            sendNoticeMail(errorNoticeMailTemplatePath, context,
                    "err.sendmail.errorNotice");
        } finally {
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(printWriter);
        }
    }

    /**
     * Mails the owner the result of an IPN message. The context carries the raw params and the
     * result map. The owner is loaded by id and is also the recipient user of the context.
     */
    @Override
    public void sendIPNMail(Space space, IPNParams params,
            Map<String, Object> result) {
        User user = userService.getUser(space.getOwnerId());
        VelocityContext context = createVelocityContext(space, user);
        context.put("owner", user);
        context.put("params", params);
        context.put("result", result);
        try {
            Mail mail = buildOwnerMail(ipnMailTemplatePath, space, context);
            sendMailsFast(Arrays.asList(mail), null);
        } catch (MailBuildException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException(
                    "err.sendmail", new Object[]{getTextProvider().getText(
                                    "err.sendmail.ipn")});
        }
    }

    /**
     * Operator notice for an IPN message, with the same params plus free-form remarks.
     */
    @Override
    public void sendIPNNoticeMail(Space space, IPNParams params, String remarks) {
        User user = userService.getUser(space.getOwnerId());
        VelocityContext context = createVelocityContext(space, user);
        context.put("owner", user);
        context.put("params", params);
        context.put("remarks", remarks);
        sendNoticeMail(ipnNoticeMailTemplatePath, context,
                "err.sendmail.ipnNotice");
    }

    /**
     * Mails one bulk update of several issues in a project as a single mail per recipient.
     * Recipients are filtered with endIssueMailSendCondition over the project and all the issues,
     * and no notified users are passed.
     */
    @Override
    public void sendUpdateMultiIssueMail(Integer spaceId, Integer projectId, List<Issue> issues, final Changelog changelog, final User updatedUser) {
        final Space space = spaceDao.getSpace(spaceId);
        final Project project = projectService
                .getProject(projectId);
        // issues must not be empty: get(0) throws IndexOutOfBoundsException on an empty list. Only
        // the first issue gets fillIssueAttribute and serves as the mail's issue; all of them go
        // to the template as issueList.
        Issue firstIssue = issues.get(0);
        fillIssueAttribute(firstIssue);
        User fromUser = updatedUser;
        List<User> sendToUsers = getSendToUsers(project, issues, this.endIssueMailSendCondition);

        // The bulk comment is the new value of the changelog's comment property, or the empty
        // string when there is none. That string is rendered once for HTML recipients.
        String comment = changelog.hasProperty("comment") ? changelog.getProperty("comment").getNewValue() : "";
        String renderedHtmlContent = renderForHtmlMail(comment,
                space, project, fromUser);

        super.sendIssueMail(fromUser, sendToUsers, updateMultiIssueMailTemplatePath, null, firstIssue, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            // The plain comment key is set only for non-empty text. HTML recipients still get
            // renderedContent and the unconverted changelog even when it is empty.
            if (!StringUtils.isEmpty(comment)) {
                context.put("comment", comment);
            }
            context.put("project", project);
            context.put("projectKey",firstIssue.getProject().getKey());
            context.put("owner", updatedUser);
            context.put("issueList", issues);
            context.put("user", sendToUser);
            context.put("change", changelog);
            if (isEnableHtmlUser(sendToUser)) {
                context.put("enableHtmlMail", true);
                context.put("renderedContent", renderedHtmlContent);
                context.put("changeLog4Html", changelog);
            }
            return context;
        }, true);
    }

    /**
     * Bulk version of the end-issue mail. It matches sendUpdateMultiIssueMail except for the
     * template.
     */
    @Override
    public void sendEndMultiIssueMail(Integer spaceId, Integer projectId, List<Issue> issues, final Changelog changelog, final User updatedUser) {
        final Space space = spaceDao.getSpace(spaceId);
        final Project project = projectService
                .getProject(projectId);
        Issue firstIssue = issues.get(0);
        fillIssueAttribute(firstIssue);
        User fromUser = updatedUser;
        List<User> sendToUsers = getSendToUsers(project, issues, this.endIssueMailSendCondition);

        String comment = changelog.hasProperty("comment") ? changelog.getProperty("comment").getNewValue() : "";
        String renderedHtmlContent = renderForHtmlMail(comment,
                space, project, fromUser);

        super.sendIssueMail(fromUser, sendToUsers, endMultiIssueMailTemplatePath, null, firstIssue, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            if (!StringUtils.isEmpty(comment)) {
                context.put("comment", comment);
            }
            context.put("project", project);
            context.put("projectKey",firstIssue.getProject().getKey());
            context.put("owner", updatedUser);
            context.put("issueList", issues);
            context.put("user", sendToUser);
            context.put("change", changelog);
            if (isEnableHtmlUser(sendToUser)) {
                context.put("enableHtmlMail", true);
                context.put("renderedContent", renderedHtmlContent);
                context.put("changeLog4Html", changelog);
            }
            return context;
        }, true);
    }

    /**
     * Bulk comment mail. Recipients are filtered with commentMailSendCondition instead of the end
     * condition.
     */
    @Override
    public void sendCommentMultiIssueMail(Integer spaceId, Integer projectId, List<Issue> issues, Changelog changelog, final User updatedUser) {
        final Space space = spaceDao.getSpace(spaceId);
        final Project project = projectService
                .getProject(projectId);
        Issue firstIssue = issues.get(0);
        fillIssueAttribute(firstIssue);
        User fromUser = updatedUser;
        List<User> sendToUsers = getSendToUsers(project, issues, this.commentMailSendCondition);

        String comment = changelog.hasProperty("comment") ? changelog.getProperty("comment").getNewValue() : "";
        String renderedHtmlContent = renderForHtmlMail(comment,
                space, project, fromUser);

        super.sendIssueMail(fromUser, sendToUsers, multiCommentMailTemplatePath, null, firstIssue, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            if (!StringUtils.isEmpty(comment)) {
                context.put("comment", comment);
            }
            context.put("project", project);
            context.put("projectKey",firstIssue.getProject().getKey());
            context.put("owner", updatedUser);
            context.put("issueList", issues);
            context.put("user", sendToUser);
            context.put("change", changelog);
            if (isEnableHtmlUser(sendToUser)) {
                context.put("enableHtmlMail", true);
                context.put("renderedContent", renderedHtmlContent);
                context.put("changeLog4Html", changelog);
            }
            return context;
        }, true);
    }

    /**
     * Bulk assignment mail sent only to the new assignee. The assignee's membership in the first
     * issue's project must pass setAssignerMailSendCondition, or the method returns without
     * sending.
     */
    @Override
    public void sendSetAssignerMultiIssueMail(Integer spaceId, Integer projectId, List<Issue> issues, final Changelog changelog, final Integer assignerId, final User updatedUser) {
        final Space space = spaceDao.getSpace(spaceId);
        final Project project = projectService
                .getProject(projectId);
        Issue firstIssue = issues.get(0);
        fillIssueAttribute(firstIssue);
        final User assigner = userService.getUser(assignerId);
        final ProjectUserDto projectUserDto = projectUserDtoDao
                .findByUserAndProject(assigner.getId(), firstIssue.getProjectId());
        if (!setAssignerMailSendCondition.passesCondition(projectUserDto)) {
            return;
        }

        User fromUser = updatedUser;
        String comment = changelog.hasProperty("comment") ? changelog.getProperty("comment").getNewValue() : "";
        String renderedHtmlContent = renderForHtmlMail(comment,
                space, project, fromUser);

        super.sendIssueMail(fromUser, Arrays.asList(assigner), setAssignerMultiIssueTemplatePath, null, firstIssue, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            if (!StringUtils.isEmpty(comment)) {
                context.put("comment", comment);
            }
            context.put("project", project);
            context.put("projectKey",firstIssue.getProject().getKey());
            context.put("owner", updatedUser);
            context.put("issueList", issues);
            context.put("user", sendToUser);
            context.put("change", changelog);
            if (isEnableHtmlUser(sendToUser)) {
                context.put("enableHtmlMail", true);
                context.put("renderedContent", renderedHtmlContent);
                context.put("changeLog4Html", changelog);
            }
            return context;
        }, true);
    }

    /**
     * Collects the ids to notify about a new pull request. The assignee is added unless the
     * creator assigned it to themselves, and the explicit notified ids follow. Example: creator 1,
     * assignee 2, notified [2, 3] gives {2, 3}. The HashSet drops the duplicate, and its order is
     * not defined.
     */
    @Override
    public void sendAddPullRequestMail(PullRequest pullRequest,
            Integer[] notifiedUserIds) {
        Set<Integer> set = new HashSet<>();
        if (pullRequest.getAssignerId() != null
                && !Objects.equals(pullRequest.getCreatedUserId(), pullRequest.getAssignerId())) {
            set.add(pullRequest.getAssignerId());
        }
        if (!ArrayUtils.isEmpty(notifiedUserIds)) {
            set.addAll(Arrays.asList(notifiedUserIds));
        }

        sendPullRequestMail(pullRequest, null, null,
                set.toArray(new Integer[set.size()]), PullRequestMailType.ADDED);
    }

    /**
     * Picks the mail type for an edit. A status change to MERGED gives MERGED, a change to CLOSED
     * gives CLOSED, and anything else, including no status change, gives UPDATED.
     */
    @Override
    public void sendUpdatePullRequestMail(PullRequest pullRequest,
            PullRequest original, PullRequestComment comment,
            Integer[] notifiedUserIds) {
        PullRequestMailType type = PullRequestMailType.UPDATED;
        if (!Objects.equals(original.getStatusId(), pullRequest.getStatusId())) {
            if (Objects.equals(pullRequest.getStatusId(),
                    Integer.valueOf(PullRequest.PullRequestStatus.MERGED.getId()))) {
                type = PullRequestMailType.MERGED;
            } else if (Objects.equals(pullRequest.getStatusId(),
                    Integer.valueOf(PullRequest.PullRequestStatus.CLOSED.getId()))) {
                type = PullRequestMailType.CLOSED;
            }
        }

        // The assignee is notified only when the assignee actually changed and the updater did not
        // assign the pull request to themselves. Example: assignee 4 to 7 by user 7 adds nothing,
        // and by user 5 adds 7.
        Set<Integer> set = new HashSet<>();
        if (pullRequest.getAssignerId() != null
                && !Objects.equals(pullRequest.getAssignerId(), original.getAssignerId())
                && !Objects.equals(pullRequest.getUpdatedUserId(), pullRequest.getAssignerId())) {
            set.add(pullRequest.getAssignerId());
        }
        if (!ArrayUtils.isEmpty(notifiedUserIds)) {
            set.addAll(Arrays.asList(notifiedUserIds));
        }

        sendPullRequestMail(pullRequest, original, comment,
                set.toArray(new Integer[set.size()]), type);
    }

    /**
     * Notified ids are passed on unchanged, so they may be null or empty. The comment must be
     * non-null, because the COMMENTED sender is its author.
     */
    @Override
    public void sendCommentPullRequestMail(PullRequest pullRequest,
            PullRequestComment comment, Integer[] notifiedUserIds) {
        sendPullRequestMail(pullRequest, null, comment, notifiedUserIds,
                PullRequestMailType.COMMENTED);
    }

    /**
     * Mail types for pull requests, each tied to the same upper-case string that reaches the
     * template as type. ASSIGNED is never passed in; sendPullRequestMail picks it inside the
     * lambda.
     */
    private enum PullRequestMailType {
        ADDED("ADDED"), MERGED("MERGED"), CLOSED("CLOSED"), UPDATED("UPDATED"), COMMENTED("COMMENTED"), ASSIGNED("ASSIGNED");

        private String type;

        PullRequestMailType(String type) {
            this.type = type;
        }

        String getType() {
            return type;
        }
    }

    /**
     * Shared sender for every pull request mail. After fillPullRequest, it checks that each
     * dependency it will use was loaded: the linked issue (only when an issue id is set), the
     * project, the repository, the assignee (only when an assignee id is set) and the comment
     * author. Any missing one is logged and ends the call with no mail.
     */
    private void sendPullRequestMail(PullRequest pullRequest,
            PullRequest original, PullRequestComment comment,
            Integer[] notifiedUserIds, final PullRequestMailType type) {
        fillPullRequest(pullRequest);
        if (pullRequest.getIssueId() != null
                && (pullRequest.getIssue() == null || pullRequest.getIssue()
                        .getId() == null)) {
            log.error("failed getting the dependent issue. [pullRequest ID = "
                    + pullRequest.getId() + ", issue ID="
                    + pullRequest.getIssueId() + "]");
            return;
        }
        if (pullRequest.getProject() == null
                || pullRequest.getProject().getId() == null) {
            log.error("failed getting the project. [pullRequest ID = "
                    + pullRequest.getId() + ", project ID="
                    + pullRequest.getProjectId() + "]");
            return;
        }
        if (pullRequest.getRepository() == null
                || pullRequest.getRepository().getId() == null) {
            log.error("failed getting the repository. [pullRequest ID = "
                    + pullRequest.getId() + ", repository ID="
                    + pullRequest.getRepositoryId() + "]");
            return;
        }
        if (pullRequest.getAssignerId() != null
                && (pullRequest.getAssigner() == null || pullRequest
                        .getAssigner().getId() == null)) {
            log.error("failed getting the assigner. [pullRequest ID = "
                    + pullRequest.getId() + ", assigner ID="
                    + pullRequest.getAssignerId() + "]");
            return;
        }
        fillPullRequestComment(comment);
        if (comment != null
                && (comment.getCreatedUser() == null || comment
                        .getCreatedUser().getId() == null)) {
            log.error("failed getting the comment. [pullRequest ID = "
                    + pullRequest.getId() + ", commented user ID="
                    + comment.getCreatedUserId() + "]");
            return;
        }
        final Project project = pullRequest.getProject();
        final Space space = spaceDao.getSpace(project.getSpaceId());
        final User createdUser = userService.getUser(pullRequest
                .getCreatedUserId());
        final User updatedUser = userService.getUser(pullRequest
                .getUpdatedUserId());

        // The sender is the creator for ADDED and the comment author for COMMENTED, which
        // therefore requires a non-null comment. MERGED, CLOSED and UPDATED use the last updater.
        final User fromUser;
        if (type.equals(PullRequestMailType.ADDED)) {
            fromUser = createdUser;
        } else if (type.equals(PullRequestMailType.COMMENTED)) {
            fromUser = comment.getCreatedUser();
        } else {
            fromUser = updatedUser;
        }
        List<User> sendToUsers = getSendToUsers(pullRequest, notifiedUserIds,
                this.pullRequestMailSendCondition);
        List<User> notifiedUsers = getNotifyUsers(notifiedUserIds);

        final String choppedContent = chopPullRequestCommentContent(comment);

        final String choppedDescription = chopPullRequestDescription(pullRequest);

        // New pull requests render their description. All other types render the comment text, or
        // the empty string when there is no comment, so renderForHtmlMail always gets a value.
        String content = "";
        if (type == PullRequestMailType.ADDED) {
            content = pullRequest.getDescription();
        } else {
            if (comment != null) {
                content = comment.getContent();
            }
        }
        String renderedHtmlContent = renderForHtmlMail(content, space, project,
                fromUser);
        super.sendPullRequestMail(fromUser, sendToUsers,
                pullRequestMailTemplatePath, notifiedUsers, pullRequest, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            if (comment != null) {
                context.put("comment", comment);
                context.put("choppedContent", choppedContent);
            }
            context.put("from", fromUser);
            context.put("pullRequest", pullRequest);
            context.put("project", project);
            context.put("createdUser", createdUser);
            context.put("updatedUser", updatedUser);
            context.put("user", sendToUser);
            context.put("notifiedUsers", notifiedUsers);
            context.put("choppedDescription", choppedDescription);
            // Example: the assignee changes from 5 to 7 in an UPDATED mail. Recipient 7 sees type
            // ASSIGNED and every other recipient sees UPDATED. UPDATED reads original here, so it
            // must only be sent with a non-null original.
            boolean isAssigner = false;
            if (type.equals(PullRequestMailType.UPDATED)) {
                if (Objects.equals(pullRequest.getAssignerId(), sendToUser.getId())) {
                    isAssigner = !Objects.equals(pullRequest.getAssignerId(),
                            original.getAssignerId());
                }
            }
            context.put("type",
                    isAssigner && type.equals(PullRequestMailType.UPDATED) ? PullRequestMailType.ASSIGNED
                            .getType() : type.getType());
            if (isEnableHtmlUser(sendToUser)) {
                context.put("enableHtmlMail", true);
                context.put("renderedContent", renderedHtmlContent);
            }
            return context;
        });
    }

    /**
     * Sends the overdue summary for one project to the users chosen by summaryMailSendCondition,
     * with the space owner as sender. The counts are passed apart from the lists. The consumer
     * goes straight to sendProjectMail, which decides what it receives.
     */
    @Override
    public void sendSummaryMail(Space space, Project project, List<OverdueIssueDto> limitTodayIssues,
            int countOfLimitTodayIssues, List<OverdueIssueDto> limitOverIssues,
            int countOfLimitOverIssues, Consumer<Integer> consumer) {
        User fromUser = space.getOwner();
        List<User> sendToUsers = getSendToUsers(project, summaryMailSendCondition);

        super.sendProjectMail(sendToUsers, summaryMailTemplatePath, space, project,
                sendToUser -> {
                VelocityContext context = createVelocityContext(space, sendToUser);
                context.put("owner", fromUser);
                context.put("limitTodayIssues", limitTodayIssues);
                context.put("countOfLimitTodayIssues", countOfLimitTodayIssues);
                context.put("limitOverIssues", limitOverIssues);
                context.put("countOfLimitOverIssues", countOfLimitOverIssues);
                context.put("today", ClockWrapper.now());
                context.put("project", project);
                context.put("user", sendToUser);
                if (isEnableHtmlUser(sendToUser)) {
                    context.put("enableHtmlMail", true);
                }
                return context;
            }, consumer);
    }

    /**
     * Sends a star award mail to the awarded user, who is reloaded by id, with the space owner as
     * sender.
     */
    @Override
    public void sendStarMail(Space space, Project project, StarMail starMail, Consumer<Integer> consumer) {
        User fromUser = space.getOwner();
        User user = userService.getUser(starMail.getToAward().getId());
        List<User> iconUser = new ArrayList<>();
        // Walks every project, URL group and presenter in the star mail and collects each
        // presenter. The base class receives them as icon users, and duplicates are kept because
        // this is a plain list.
        starMail.getStarMailProjects().forEach(
                starMailProject -> starMailProject.getStarMailUrlGroups().forEach(
                        starMailUrlGroup -> starMailUrlGroup.getPresenters().forEach(
                                presenter -> iconUser.add(presenter.getPresenter())
                        )
                )
        );
        super.sendStarMail(fromUser, Arrays.asList(user), starMailTemplatePath, space, iconUser,
                sendToUser -> {
                    VelocityContext context = createVelocityContext(space, sendToUser);
                    context.put("owner", fromUser);
                    context.put("user", sendToUser);
                    context.put("starMail", starMail);
                    if (isEnableHtmlUser(sendToUser)) {
                        context.put("enableHtmlMail", true);
                    }
                    return context;
                }, consumer);
    }

    /**
     * Renders raw text to HTML for mail with the engine chosen by decideTextFormattingRule. Links
     * resolve against the space URL and asset base path. The projects the sender belongs to are
     * passed as existProjects, and the current project id and key are set when a project is given.
     */
    private String renderForHtmlMail(String raw, Space space, Project project,
            User fromUser) {
        String textFormattingRule = decideTextFormattingRule(space, project);
        TextRenderingEngine engine = textRenderingEngineFactory
                .getEngine(textFormattingRule);
        BacklogFilterContext ctx = new BacklogFilterContext();
        ctx.setBasePath(spaceService.getSpaceUrl(space));
        ctx.setAssetBasePath(assetSupport.getAssetBasePath());
        ctx.setParam("existProjects",
                projectService.findByUserId(fromUser.getId()));
        if (project != null) {
            ctx.setCurrentProjectId(project.getId());
            ctx.setCurrentProjectKey(project.getKey());
        }
        try {
            // Markdown gets its mail-specific entry point, which also needs a context built for
            // this space. Every other engine uses plain render.
            if (engine instanceof MarkdownTextRenderingEngine) {
                BacklogContext backlogContext = new BacklogContextImpl();
                backlogContext.initialize(space);
                return ((MarkdownTextRenderingEngine) engine)
                    .renderForMail(raw, backlogContext, ctx);
            }
        	return engine.render(raw, ctx);
        } catch (Throwable ex) {
            log.error(ex.getMessage(), ex);
            return StringEscapeUtils.escapeHtml4(raw);
        }
    }

    /**
     * The project's rule wins, then the space's, then emptyTextFormattingRule. Example: with the
     * project rule unset and the space rule set, the space rule is used. Only null counts as
     * unset, so an empty string set on the project still wins.
     */
    private String decideTextFormattingRule(Space space, Project project) {
        String projectTextFormattingRule = project.getTextFormattingRule();
        if (projectTextFormattingRule != null) {
            return projectTextFormattingRule;
        }
        String spaceTextFormattingRule = space.getTextFormattingRule();
        if (spaceTextFormattingRule != null) {
            return spaceTextFormattingRule;
        }
        return this.emptyTextFormattingRule;
    }

    /**
     * Rewrites a comment changelog for HTML mail in the recipient's locale. A null changelog
     * passes through as null. Status, priority and resolution names are converted to their id
     * strings, and an unknown name becomes the empty string.
     */
    private Changelog convertChangeLogForHtmlMail(Changelog changelog,
            Space space, User sendToUser, Integer projectId) {
        if (changelog == null) {
            return null;
        }

        LocaleContext context = LocaleUtil.createLocaleContext(space,
                sendToUser);
        TextProvider textProvider = TextProviderUtil.getTextProvider(context
                .getLocale());
        ChangelogConverter converter = new ChangelogConverter(textProvider);
        converter.addConverter("status",
                new ChangelogConverter.StatusConverter(textProvider) {
                    @Override
                    public Status getStatus(String value) {
                        return statusService.getStatusByName(value);
                    }

                    @Override
                    public String convert(String value) {
                        Status status = getStatus(value);
                        if (status == null) {
                            return "";
                        }
                        return status.getId().toString();
                    }
                });
        converter.addConverter("priority",
                new ChangelogConverter.PriorityConverter(textProvider) {
                    @Override
                    public String convert(String value) {
                        Priority priority = Priority.nameOf(value);
                        if (priority == null) {
                            return "";
                        }
                        return priority.getId().toString();
                    }
                });
        converter.addConverter("resolution",
                new ChangelogConverter.ResolutionConverter(textProvider) {
                    @Override
                    public String convert(String value) {
                        Resolution resolution = Resolution.nameOf(value);
                        if (resolution == null) {
                            return "";
                        }
                        return resolution.getId().toString();
                    }
                });
        // Commit entries show the revision cut to its first 10 characters. A commit from another
        // project, or with no current project, adds " ( KEY )". In the same project, git adds the
        // branch or tag and the repository, svn adds the key, and any other repository type adds
        // nothing.
        converter.addConverter("commit",
                new ChangelogConverter.CommitConverter(projectId) {
            @Override
            public Project getProject(Integer projectId) {
                return projectService.getProject(projectId);
            }

            @Override
            protected String convert(ChangelogProperty property) {
                CommitInfo commitInfo = property.getCommitInfo();
                String ret = commitInfo.getRevision();
                // Example: a 40-character revision keeps its first 10 characters, and a
                // 7-character revision is left as it is.
                if (ret.length() > 10) {
                    ret = ret.substring(0, 10);
                }
                String projectKey = getProject(commitInfo.getProjectId()).getKey();
                if (projectId == null || projectId.intValue() != commitInfo.getProjectId().intValue()) {
                    ret = ret + " ( " + projectKey + " )";
                } else if ("git".equals(commitInfo.getRepoType())) {
                    ret = ret + " ( " + commitInfo.getBranchOrTagName()
                                + " at " + commitInfo.getRepoName()
                                + " ( " + projectKey + " ) )";
                } else if ("svn".equals(commitInfo.getRepoType())) {
                    ret = ret + " ( " + projectKey + " )";
                }
                return ret;
            }
        });
        return converter.convertForMail(changelog);
    }

    /**
     * Uses the same template as sendCreateUserMail but puts no password and no trial day count in
     * the context. HTML is always enabled.
     */
    @Override
    public void sendCreateUserMailForAdUsers(final User user, final User owner) {
        final Space space = spaceService.getSpace(user.getSpaceId());
        super.sendNoIconMail(Arrays.asList(user), createUserMailTemplatePath, space, sendToUser -> {
            VelocityContext context = createVelocityContext(space, sendToUser);
            context.put("user", user);
            context.put("owner", owner);
            context.put("enableHtmlMail", true);
            return context;
        });
    }
}
