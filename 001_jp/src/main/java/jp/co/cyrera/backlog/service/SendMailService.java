/*
 * Declares every outgoing mail the application sends: space setup, licence and payment changes,
 * contact changes, issue, page, user and pull request notices, space deletion, error and payment
 * notifications, and summary and star digests. Most notices name their recipients through an
 * Integer[] of user ids. The Notice variants take a PayPal express checkout id or other billing
 * data beside the Space. The digest methods take a Consumer<Integer> that the sender can invoke.
 */
package jp.co.cyrera.backlog.service;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import jp.co.cyrera.backlog.dto.DeleteSpaceEnquete;
import jp.co.cyrera.backlog.dto.summarymail.OverdueIssueDto;
import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PaymentChangeRequest;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceField;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.support.paypal.IPNParams;
import jp.co.cyrera.backlog.support.star.StarMail;

public interface SendMailService {
    void sendAddSpaceMail(Space space);

    void sendSetupMail(Space space);

    void sendSetupNoticeMail(String spaceKey);

    /**
     * Besides the space, this notice takes the PayPal checkout id and the space's field list.
     */
    void sendAddSpaceNoticeMail(Space space, String paypalExpressCheckoutId, List<SpaceField> spaceFieldList);

    void sendChangeLicenceMail(Space space, LicenceType oldLicenceType, LicenceType newLicenceType);

    void sendChangeLicenceFreeToFeeMail(Space space);

    /**
     * The licence notice has two overloads. The longer one adds the old and new LicenceType.
     */
    void sendChangeLicenceNoticeMail(Space space, String paypalExpressCheckoutId);

    void sendChangeLicenceNoticeMail(Space space, LicenceType oldLicenceType, LicenceType newLicenceType, String paypalExpressCheckoutId);

    void sendChangeContactMail(Space space);

    void sendChangeContactNoticeMail(Space space);

    /**
     * The issue mails take the recipients as an Integer[] of user ids. The end and comment
     * variants add a Comment.
     */
    void sendAddIssueMail(Issue issue, Integer[] notifiedUserIds);

    void sendEndIssueMail(Issue issue, Integer[] notifiedUserIds);

    void sendEndIssueMailWithComment(Issue issue, Comment comment, Integer[] notifiedUserIds);

    void sendCommentMail(Issue issue, Comment comment, Integer[] notifiedUserIds);

    /**
     * Unlike sendCommentMail, this takes no Issue, only the comment and the recipients.
     */
    void sendCommentMailNotified(Comment comment, Integer[] notifiedUserIds);

    void sendPasswordReminderMail(User user);

    void sendSetAssignerMail(Issue issue, Integer[] notifiedUserIds);

    void sendCreatePageMail(Page page);

    void sendUpdatePageMail(Page oldPage, Page page);

    /**
     * This takes a plain-text password argument. The AD-user variant at the end of the interface
     * takes none.
     */
    void sendCreateUserMail(User user, User createdUser, String password);

    void sendDeleteSpaceMail(Space space);

    void sendDeleteSpaceRequestedMail(Space space);

    void sendDeleteSpaceNoticeMail(Space space, DeleteSpaceEnquete enquete);

    void sendActivateLicenceMail(Space space);

    void sendActivateLicenceNoticeMail(Space space, String paypalExpressCheckoutId);

    void sendChangePaymentMail(Space space, PaymentChangeRequest paymentChangeRequest);

    void sendChangePaymentNoticeMail(Space space, PaymentChangeRequest paymentChangeRequest);

    /**
     * Takes the reflective Method and the Throwable, so an error mail can name the service method
     * that failed.
     */
    void sendErrorNoticeMail(Space space, Method serviceMethod, Throwable exception);

    /**
     * The IPN mail takes the PayPal IPN parameters plus an untyped Map<String, Object>.
     */
    void sendIPNMail(Space space, IPNParams ipnParams, Map<String, Object> map);

    void sendIPNNoticeMail(Space space, IPNParams ipnParams, String paypalExpressCheckoutId);

    /**
     * The multi-issue mails take a boxed space id and project id rather than entities, a shared
     * Changelog, and the updating user.
     */
    void sendUpdateMultiIssueMail(Integer spaceId, Integer projectId, List<Issue> issues, Changelog changelog, User updateUser);

    void sendEndMultiIssueMail(Integer spaceId, Integer projectId, List<Issue> issues, Changelog changelog, User updateUser);

    void sendCommentMultiIssueMail(Integer spaceId, Integer projectId, List<Issue> issues, Changelog changelog, User updateUser);

    /**
     * Only the assigner variant adds an assignerId.
     */
    void sendSetAssignerMultiIssueMail(Integer spaceId, Integer projectId, List<Issue> issues, Changelog changelog, Integer assignerId, User updateUser);

    void sendAddPullRequestMail(PullRequest pullRequest, Integer[] userIds);

    /**
     * original is the pull request before the update, and addedComment is the comment that came
     * with it.
     */
    void sendUpdatePullRequestMail(PullRequest pullRequest, PullRequest original, PullRequestComment addedComment, Integer[] userIds);

    void sendCommentPullRequestMail(PullRequest pullRequest, PullRequestComment comment, Integer[] notifiedUserIds);

    /**
     * The sendStartCallback receives an Integer. The counts are passed separately from the issue
     * lists, so they can differ from the list sizes.
     */
    void sendSummaryMail(Space space, Project project, List<OverdueIssueDto> limitTodayIssues,
                         int countOfLimitTodayIssues, List<OverdueIssueDto> limitOverIssues,
                         int countOfLimitOverIssues, Consumer<Integer> sendStartCallback);
    void sendStarMail(Space space, Project project, StarMail starMail, Consumer<Integer> sendStartCallback);

    /**
     * Returns void, so any preparation must happen on the given Issue itself.
     */
    void prepareIssueToSend(Issue issue);

    void sendCreateUserMailForAdUsers(User user, User createdUser);
}
