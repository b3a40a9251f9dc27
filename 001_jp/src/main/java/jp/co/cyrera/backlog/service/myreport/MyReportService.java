package jp.co.cyrera.backlog.service.myreport;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.myreport.MyReportTaskDto;
import jp.co.cyrera.backlog.dto.myreport.StarActivityDto;
import jp.co.cyrera.backlog.dto.myreport.StarPresenterDto;
import jp.co.cyrera.backlog.entity.MyReportMessage;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;

/**
 * myreport service interface.
 */
public interface MyReportService {

    /**
     * Send myreport mail.
     */
    void sendMyReportMail();

    /**
     * Get myreport users by space id.
     *
     * @param spaceId the space id.
     * @return the users.
     */
    List<User> getMyReportUsersBySpaceId(Integer spaceId);

    /**
     * Get task that user's working on this week.
     *
     * @param user       the user working.
     * @param projectIds    the project ids.
     * @param today  today.
     * @param locale     the locale context.
     * @return list my report task dto
     */
    List<MyReportTaskDto> getThisWeekTask(User user, Integer[] projectIds, Date today, LocaleContext locale);

    /**
     * Count 3 weeks closing issue of assigner.
     *
     * @param projectIds     the project ids for get data.
     * @param assignerId the receiver id
     * @param today        start date on calculating.
     * @return map of week and number of closed issues
     */
    Map<Integer, Integer> count3WeeksClosedIssuesOfAssigner(Integer[] projectIds, Integer assignerId, Date today);

    /**
     * Count 3 weeks star and award(medal).
     *
     * @param projectIds     the project ids
     * @param awardId the receiver id
     * @param today        start date calculating
     * @return map of week and number of star
     */
    Map<Integer, Integer> count3WeeksStarOfAward(Integer[] projectIds, Integer awardId, Date today);

    /**
     * Get last week's most star presenters.
     *
     * @param projectIds     the project ids
     * @param awardId receiver id
     * @param today        start date calculating
     * @return list of star presenter dto
     */

    List<StarPresenterDto> getLastWeekMostStarPresenter(Integer[] projectIds, Integer awardId, Date today);

    /**
     * Get star activity.
     *
     * @param projectIds     the project ids
     * @param today        start date calculating
     * @param user receiver
     * @param space      the space
     * @return star activity dto
     */
    StarActivityDto getMostStarActivity(Integer[] projectIds, Date today, User user, Space space);

    /**
     * Create medal icon.
     *
     * @param activity   activity dto
     * @param medalImage medal image
     */
    void createMedalIcon(StarActivityDto activity, File medalImage);

    /**
     * Create presenter icon.
     *
     * @param presenter      star presenter dto
     * @param presenterImage presenter image
     */
    void createPresenterIcon(StarPresenterDto presenter, File presenterImage);

    /**
     * Create issue graph image.
     *
     * @param dataset    data set
     * @param graphImage graph image
     * @param locale     the locale context
     */
    void createIssueGraphImage(final Map<Integer, Integer> dataset, final File graphImage, LocaleContext locale);

    /**
     * Create star graph image.
     *
     * @param dataset    data set
     * @param graphImage graph image
     * @param locale     the locale context
     */
    void createStarGraphImage(final Map<Integer, Integer> dataset, final File graphImage, LocaleContext locale);

    /**
     * Get myreport message.
     *
     * @param language the language.
     * @return myreport message.
     */
    MyReportMessage getMessage(String language);
}
