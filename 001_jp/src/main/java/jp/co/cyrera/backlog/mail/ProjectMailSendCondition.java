/*
 * Contract for deciding whether mail may go to a user, judged either from the user alone or from a
 * project user's settings.
 */
package jp.co.cyrera.backlog.mail;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.User;

public interface ProjectMailSendCondition {

    /**
     * @param user
     * @return 条件を満たす場合は<code>true</code>
     */
    public boolean passesCondition(User user);

    public boolean passesCondition(ProjectUserDto projectUserDto);


}
