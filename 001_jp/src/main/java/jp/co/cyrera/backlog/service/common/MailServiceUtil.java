/*
 * Builds pieces of notification mail: the name used in list headers, List-Id and List-Unsubscribe
 * values, local parts built from creation time and keys, and a readable diff of two wiki page
 * versions. On the diff path, makeDiffRevision splits each page's content into lines and diffs
 * them with jrcs. makeDiffString then walks the Revision with DiffPageVisitor, using localized
 * labels from a TextProvider. containsSendable checks an issue list against a mail condition. All
 * members are static, and the private constructor blocks instances.
 */
package jp.co.cyrera.backlog.service.common;

import com.opensymphony.xwork.TextProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.MimeUtility;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.mail.IssueMailSendCondition;
import jp.co.cyrera.backlog.util.TextProviderUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.suigeneris.jrcs.diff.AddDelta;
import org.suigeneris.jrcs.diff.ChangeDelta;
import org.suigeneris.jrcs.diff.Chunk;
import org.suigeneris.jrcs.diff.DeleteDelta;
import org.suigeneris.jrcs.diff.Diff;
import org.suigeneris.jrcs.diff.DifferentiationFailedException;
import org.suigeneris.jrcs.diff.Revision;
import org.suigeneris.jrcs.diff.RevisionVisitor;

/**
 * メール操作用のUtilクラスです。
 *
 */
public class MailServiceUtil {

    private static Log LOGGER = LogFactory.getLog(MailServiceUtil.class);

    private MailServiceUtil() {

    }

    /**
     * Xマークを生成します。
     *
     * @param space スペース
     * @return Xマーク
     */
    public final static String createXMLName(final Space space) {
        // Yields "Backlog-" plus the space key; a space key "DEMO" gives "Backlog-DEMO".
        final StringBuilder sb = new StringBuilder();
        sb.append("Backlog-");
        sb.append(space.getKey());
        return sb.toString();
    }

    /**
     * Xマークを生成します。
     *
     * @param space スペース
     * @param project プロジェクト
     * @return Xマーク
     */
    public final static String createXMLName(final Space space,
                                             final Project project) {
        // Adds a hyphen and the project key, so space "DEMO" and project "APP" give
        // "Backlog-DEMO-APP".
        final StringBuilder sb = new StringBuilder();
        sb.append("Backlog-");
        sb.append(space.getKey());
        sb.append("-");
        sb.append(project.getKey());
        return sb.toString();
    }

    /**
     * Builds a quoted phrase and an angle-bracket id made of the project key plus the host of
     * spaceUrl, then MIME-encodes the header. With space DEMO, project APP and host h, the text
     * before encoding is "Backlog-DEMO-APP" <APP.h>. A malformed URL or an encoding failure is
     * logged, and null is returned.
     */
    public static String createListId(final Space space, final Project project,
                                      final String spaceUrl) {
        String phrase = createXMLName(space, project);
        try {
            String listId = project.getKey() + "."
                    + new URL(spaceUrl).getHost();
            String header = "\"" + phrase + "\" <" + listId + ">";
            return MimeUtility.encodeText(header);
        } catch (IOException e) {
            LOGGER.warn(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same as the project form, but the id is only the host; failures also return null.
     */
    public static String createListId(final Space space, final String spaceUrl) {
        String phrase = createXMLName(space);
        try {
            String listId = new URL(spaceUrl).getHost();
            String header = "\"" + phrase + "\" <" + listId + ">";
            return MimeUtility.encodeText(header);
        } catch (IOException e) {
            LOGGER.warn(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Points at the project's mail settings path under spaceUrl, and returns null after logging if
     * encoding fails.
     */
    public final static String createListUnsubscribe(final Project project,
            final String spaceUrl) {
        String header = "<" + spaceUrl + "/settings/mail/" + project.getKey()
                + ">";
        try {
            return MimeUtility.encodeText(header);
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn(e.getMessage(), e);
        }
        return null;
    }

    public final static String createListUnsubscribe(final String spaceUrl) {
        String header = "<" + spaceUrl + "/EditMail.action>";
        try {
            return MimeUtility.encodeText(header);
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Joins the formatted creation time, space key, project key and issue key id with dots.
     */
    public final static String createLocalPartForIssue(final Space space, final Issue issue) {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyyMMddhhmmss").format(issue
                .getCreated()));
        sb.append(".");
        sb.append(space.getKey());
        sb.append(".");
        sb.append(issue.getProject().getKey());
        sb.append(".");
        sb.append(issue.getKeyId());
        return sb.toString();
    }

    /**
     * The layout is time.space.project.wiki-pageId, with time formatted as yyyyMMddHHmmss.
     */
    public final static String createLocalPartForPage(final Space space,
                                                      final Project project, final Page page) {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(page.getCreated()));
        sb.append(".");
        sb.append(space.getKey());
        sb.append(".");
        sb.append(project.getKey());
        sb.append(".");
        sb.append("wiki");
        sb.append("-");
        sb.append(page.getId());
        return sb.toString();
    }

    /**
     * Same layout as the page form, with "pullreq-" and the pull request id.
     */
    public final static String createLocalPartForPullRequest(final Space space,
                                                             final Project project, final PullRequest pullreq) {
        final StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(pullreq.getCreated()));
        sb.append(".");
        sb.append(space.getKey());
        sb.append(".");
        sb.append(project.getKey());
        sb.append(".");
        sb.append("pullreq");
        sb.append("-");
        sb.append(pullreq.getId());
        return sb.toString();
    }

    public static String makeDiffString(final Revision revision, final Locale locale) {
        final TextProvider textProvider = TextProviderUtil.getTextProvider(locale);

        RevisionVisitor visitor = new DiffPageVisitor(textProvider);
        revision.accept(visitor);

        String diff = visitor.toString();
        if (StringUtils.isEmpty(diff)) {
            // An empty diff text, as when the revision has no deltas, is replaced by the localized
            // no-change label.
            diff = textProvider.getText("lbl.sendmail.service.diff.nochange");
        }

        return diff;
    }

    public static Revision makeDiffRevision(Page oldPage, Page page) {
        Revision rev = null;
        try {
            final String[] oldContent = toContentArray(oldPage);
            final String[] newContent = toContentArray(page);
            // A diff failure is logged and rethrown unchecked, so callers get no null revision.
            rev = Diff.diff(oldContent, newContent);
            return rev;
        } catch (DifferentiationFailedException e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private static String[] toContentArray(final Page page) {
        // A null page or null content counts as empty text, so a first version is diffed against
        // nothing.
        String content = (page == null || page.getContent() == null) ? "" : page.getContent();
        return Diff.stringToArray(content);
    }

    /**
     * Wiki メール作成用の diff 文字列生成クラス。
     *
     */
    private static class DiffPageVisitor implements RevisionVisitor {

        /**
         * Collects the whole diff text across the visits; toString returns it.
         */
        private StringBuilder sb;

        private TextProvider textProvider;

        public DiffPageVisitor(final TextProvider textProvider) {
            this.textProvider = textProvider;
            sb = new StringBuilder();
        }

        @Override
        public void visit(final AddDelta delta) {
            // Line numbers are shown one-based: anchor 0 of the revised chunk prints as 1, placed
            // between the two localized label parts.
            sb.append(textProvider.getText("lbl.sendmail.service.diff.add.1") + (delta.getRevised().anchor() + 1)
                    + textProvider.getText("lbl.sendmail.service.diff.add.2"));
            append(delta.getRevised(), "+ ");
            sb.append("\n");
        }

        @SuppressWarnings("rawtypes")
        private void append(final Chunk chunk, final String mark) {
            // Each line of the chunk goes on its own output line after the mark, so a two-line
            // chunk with mark "+ " adds two lines starting with "+ ".
            for (Object o : chunk.chunk()) {
                sb.append(mark);
                sb.append(o);
                sb.append("\n");
            }
        }

        @Override
        public void visit(final ChangeDelta delta) {
            // Prints the old lines with "- ", then the localized arrow label, then the new lines
            // with "+ ".
            sb.append(textProvider.getText("lbl.sendmail.service.diff.modify.1") + (delta.getRevised().anchor() + 1)
                    + textProvider.getText("lbl.sendmail.service.diff.modify.2"));
            append(delta.getOriginal(), "- ");
            sb.append(textProvider.getText("lbl.sendmail.service.diff.arrow"));
            append(delta.getRevised(), "+ ");
            sb.append("\n");

        }

        @Override
        public void visit(DeleteDelta delta) {
            // The position printed comes from the revised chunk, the place where the deleted lines
            // stood.
            sb.append(textProvider.getText("lbl.sendmail.service.diff.delete.1") + (delta.getRevised().anchor() + 1)
                    + textProvider.getText("lbl.sendmail.service.diff.delete.2"));
            append(delta.getOriginal(), "- ");
            sb.append("\n");
        }

        @Override
        public void visit(Revision rev) {
            // The revision node itself adds no text; only its deltas write output.
            return;
        }

        @Override
        public String toString() {
            return sb.toString();
        }

    }

    /**
     * メール通知設定に適合した課題が、渡された課題リストからあるかどうか判定します。
     *
     * @param condition
     * @param user
     * @param issueList
     * @return メール通知設定に適合した課題があるかどうか
     */
    public static boolean containsSendable(
            final IssueMailSendCondition condition,
            final ProjectUserDto user,
            final List<Issue> issueList) {
        // Stops at the first issue that passes the condition; an empty list gives false.
        for (Issue issue : issueList) {
            if (condition.passesCondition(user, issue)) {
                return true;
            }
        }
        return false;
    }
}
