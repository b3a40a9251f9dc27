/*
 * Converts Git branches, with any linked pull request, to JSON in the locale current at
 * construction. Each branch carries its update time twice: as ISO 8601 under "updated", and
 * formatted with the caller-supplied pattern under localized.updated. Pull request status names
 * are looked up from text keys built from the status id. The list method maps each branch through
 * the single-branch method and keeps the input order.
 */
package jp.co.cyrera.backlog.util.json;

import com.opensymphony.xwork.TextProvider;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.dto.git.GitBranch;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;

import org.apache.velocity.tools.generic.DateTool;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

public class GitBranchConverter {
    /**
     * Read once at construction; supplies the pull request status labels.
     */
    private final TextProvider textProvider;
    private DateFormatUtil dateFormatUtil;
    private String dateFormat;

    /**
     * The locale and text provider are read once here from the current context, so later changes
     * to that context do not affect this instance.
     */
    public GitBranchConverter(String dateFormat) {
        LocaleContext locale = LocaleUtil.getCurrentLocaleContext();
        this.textProvider = TextProviderUtil.getTextProvider();
        this.dateFormatUtil = new DateFormatUtil(new DateTool(), locale);
        this.dateFormat = dateFormat;
    }

    public Json convertGitBranch(GitBranch branch) {
        Json json = json(
                property("branchName", branch.getBranchName()),
                property("revision", branch.getRevision()),
                property("pullRequest", convertPullRequest(branch.getPullRequest())),
                property("updated", dateFormatUtil.toIso8601Format(branch.getUpdated(), true)),
                property("localized", json(
                        property("updated", dateFormatUtil.format(this.dateFormat, branch.getUpdated()))
                ))
        );
        return json;
    }

    /**
     * A null pull request yields null, so a branch without one gets a null pullRequest property.
     * For example, status id 1 is named by the text key "lbl.git.pullRequest.status.1".
     */
    public Json convertPullRequest(PullRequest pullRequest) {
        if (pullRequest == null) {
            return null;
        }
        return json(
                property("id", pullRequest.getId()),
                property("number", pullRequest.getNumber()),
                property("summary", pullRequest.getSummary()),
                property("status", json(
                        property("id", pullRequest.getStatusId()),
                        property("name", textProvider.getText("lbl.git.pullRequest.status." + pullRequest.getStatusId())))));
    }

    /**
     * An empty list gives an empty array.
     */
    public JsonArray<Json> convertGitBranchList(List<GitBranch> branchList) {
        List<Json> jsonList = branchList.stream()
                .map(this::convertGitBranch)
                .collect(Collectors.toList());
        return array(jsonList);
    }
}
