package jp.co.cyrera.backlog.service.wiki;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.impl.BaseService;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.UserSessionUtil;
import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * BLG-999のような課題キーをリンクするフィルタ
 */
public class LinkIssueFilter extends BaseService implements Filter {
    private static final Pattern pattern =
        Pattern.compile("(?:(?<![/A-Z0-9a-z\\_])([A-Z0-9\\_]+-[1-9][0-9]*)|\\[\\[([A-Z0-9\\_]+-[1-9][0-9]*)\\]\\])");
    private static final String  urlRegex     = "https?://[-\\w:@&?=+,.!/~*'%$_;#\\(\\)]+";
    private static final Pattern urlPattern   = Pattern.compile("(" + urlRegex + ")");

    private ProjectService projectService;

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    @Override
    public CharSequence render(CharSequence text, FilterContext filterContext) {
        // マッチするところが見つからない場合はそのまま返却
        if (!pattern.matcher(text).find()) { return text; }

        BacklogFilterContext ctx = (BacklogFilterContext) filterContext;

        // 存在するプロジェクトの一覧
        List<Project> projects = (List<Project>) filterContext.getParam("existProjects");

        if (null == projects) {
            S2Container container = SingletonS2ContainerFactory.getContainer();
            UserSession userSession = UserSessionUtil.getUserSession(container);
            if (null != userSession) {
                User user = userSession.getUser();
                if (null != user) {
                    projects = this.projectService.findByUserId(user.getId());
                }
            }
        }

        String existProjects = getExistProjects(projects);

        if (null == existProjects) { return text; }

        /*
         * すべてのフォーマットをマッチさせる
         *  正規表現例：(?:(?<![/A-Z0-9\_])((?:BLG|STK)-[1-9][0-9]*)|\[\[((?:BLG|STK)-[1-9][0-9]*)\]\])
         */
        StringBuilder buf = new StringBuilder(300);
        buf.append("(?:(?<![/A-Z0-9\\_])((?:");
        buf.append(existProjects);
        buf.append(")-[1-9][0-9]*)|\\[\\[((?:");
        buf.append(existProjects);
        buf.append(")-[1-9][0-9]*)\\]\\])");

        if (log.isDebugEnabled()) log.debug("正規表現 : " + buf.toString());

        Pattern existProjectPattern = Pattern.compile(buf.toString());
        String replacement = "<a href=\"" + ctx.getBasePath() + "/view/" + "$1$2" + "\">$1$2</a>";
        Matcher tagMatcher = urlPattern.matcher(text);

        String[] txts = text.toString().split(urlRegex);

        StringBuilder resultBuf = new StringBuilder();
        int i = 0;
        while (tagMatcher.find()) {
            String url = tagMatcher.group(1);
            if(i < txts.length) {
                resultBuf.append(existProjectPattern.matcher(txts[i]).replaceAll(replacement));
            }
            resultBuf.append(url);
            i++;
        }
        if (i < txts.length) {
            resultBuf.append(existProjectPattern.matcher(txts[i]).replaceAll(replacement));
        }
        return resultBuf.toString();
    }

    private final String getExistProjects(List<Project> projects) {

        if (projects == null || projects.size() == 0) { return null; }

        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < projects.size(); i++) {
            Project project = projects.get(i);
            buf.append(Pattern.quote(project.getKey()));
            if (i < projects.size() - 1) {
                buf.append("|");
            }
        }

        return buf.toString();
    }
}
