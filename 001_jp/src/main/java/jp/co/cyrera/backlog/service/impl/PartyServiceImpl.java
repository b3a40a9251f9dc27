/*
 * Manages groups of users within a space. It lists, creates, updates and reorders them, changes
 * their membership and deletes them. Membership is stored as party-user rows. When a user leaves a
 * group, or a whole group is deleted, the code first asks ProjectService which projects the user
 * belongs to only through that group. After the removal it clears that user's project activity
 * notifications and calls deleteNotProjectUser for each of those projects. The lookup has to
 * happen before the removal, since afterwards the membership through the group is gone. Reordering
 * rewrites every group in the space, and the read methods build maps from each group to its user
 * ids, in getParties order.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.dao.PartyDao;
import jp.co.cyrera.backlog.dao.PartyIdUserIdDao;
import jp.co.cyrera.backlog.dao.PartyUserDao;
import jp.co.cyrera.backlog.dao.ProjectPartyDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.dto.PartyIdUserIdDto;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.PartyUser;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectParty;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.PartyService;
import jp.co.cyrera.backlog.service.ProjectActivityNotifyService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.util.DisplayOrderUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PartyServiceImpl extends BaseService implements PartyService {

    private PartyDao partyDao;
    private PartyUserDao partyUserDao;
    private UserDao userDao;
    private PartyIdUserIdDao partyIdUserIdDao;
    private ProjectPartyDao projectPartyDao;
    private ProjectService projectService;
    private ProjectActivityNotifyService projectActivityNotifyService;

    public void setPartyDao(PartyDao groupDao) {
        this.partyDao = groupDao;
    }

    public void setPartyUserDao(PartyUserDao partyUserDao) {
        this.partyUserDao = partyUserDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setPartyIdUserIdDao(PartyIdUserIdDao partyIdUserIdDao) {
        this.partyIdUserIdDao = partyIdUserIdDao;
    }

    public void setProjectPartyDao(ProjectPartyDao projectPartyDao) {
        this.projectPartyDao = projectPartyDao;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setProjectActivityNotifyService(ProjectActivityNotifyService projectActivityNotifyService) {
        this.projectActivityNotifyService = projectActivityNotifyService;
    }

    /**
     * @see jp.co.cyrera.backlog.service.PartyService#getParties(java.lang.Integer)
     */
    @Override
    public List<Party> getParties(Integer spaceId) {
        return partyDao.getPartyBySpaceId(spaceId);
    }

    /**
     * @see jp.co.cyrera.backlog.service.PartyService#getPartyIds(java.lang.Integer)
     */
    @Override
    public Integer[] getPartyIds(Integer userId) {
        // Yields one id per party-user row, in DAO order.
        List<PartyUser> partyUsers = partyUserDao.findByUserId(userId);

        return partyUsers.stream()
                         .map(partyUser -> partyUser.getPartyId())
                         .toArray(Integer[]::new);
    }

    /**
     * @see jp.co.cyrera.backlog.service.PartyService#getParty(java.lang.Integer)
     */
    @Override
    public Party getParty(Integer id) {
        return partyDao.getParty(id);
    }

    /**
     * @see jp.co.cyrera.backlog.service.PartyService#createParty(jp.co.cyrera.backlog.entity.Party, java.lang.Integer[])
     */
    @Override
    public void createParty(Party party, Integer[] userIds) {
        // Inserted first because addUsers uses party.getId() for the membership rows.
        partyDao.insert(party);
        addUsers(party, userIds);
    }

    /**
     * @see jp.co.cyrera.backlog.service.PartyService#updateParty(jp.co.cyrera.backlog.entity.Party)
     */
    @Override
    public void updateParty(Party party) {
        partyDao.update(party);
    }

    /**
     * グループ情報を更新すると共に追加したユーザーをグループに所属させる。
     *
     * @param party 変更するグループ
     * @param userIds 新規追加するユーザーID
     */
    @Override
    public void updatePartyWithAdditionalUserIds(Party party, Integer[] userIds) {
        updateParty(party);
        // Only adds members; existing members not listed in userIds stay in the group.
        addUsers(party, userIds);
    }

    /**
     * @see jp.co.cyrera.backlog.service.PartyService#deleteParty(jp.co.cyrera.backlog.entity.Party)
     */
    @Override
    public void deleteParty(Party party) {
        // 対象プロジェクト取得
        List<Project> projects = projectService.findProjectsByPartyIds(new Integer[] { party.getId() });

        // Partyを削除することによりProjectから削除されるユーザー一覧を取得する際の処理。
        // ここではユーザーごとに、このPartyのみを通じて所属しているプロジェクト一覧を削除前に取得しておく。
        List<Pair<Integer, List<Integer>>> leavedProjects = partyUserDao.findByPartyId(party.getId()).stream()
                                                                        .map(partyUser -> Pair.of(partyUser.getUserId(),
                                                                                                  projectService.findProjectsFromOnlyAGroupByUserId(partyUser.getUserId(),
                                                                                                                                                    party.getId())
                                                                                                                .stream()
                                                                                                                .map(Project::getId)
                                                                                                                .collect(Collectors.toList()))
                                                                        )
                                                                        .collect(Collectors.toList());

        // The project list and the per-user "only through this group" project lists above are
        // taken before this delete, since they cannot be derived once the group is gone.
        partyDao.delete(party);

        // ここではPartyから削除されたユーザー一覧を取得し、その人を通知データから削除する。
        leavedProjects.stream()
                      .forEach(t -> t.getRight().stream().forEach(projectId -> projectActivityNotifyService.deleteProjectUserActivityNotify(projectId, t.getLeft())));

        // Every project linked to the deleted group is cleaned of users who no longer belong to it
        // by any route.
        projects.stream()
                .map(Project::getId)
                .forEach(projectService::deleteNotProjectUser);
    }

    /**
     * @see jp.co.cyrera.backlog.service.PartyService#moveUp(java.lang.Integer)
     */
    @Override
    public void moveUp(Integer id) {
        Party party = getParty(id);

        List<Party> parties = getParties(party.getSpaceId());
        // Rows are written only when the util reports a change, and then every group in the space
        // is updated, one row at a time.
        if (DisplayOrderUtil.moveUp(parties, id)) {
            updateParties(parties);
        }
    }

    /**
     * @see jp.co.cyrera.backlog.service.PartyService#moveDown(java.lang.Integer)
     */
    @Override
    public void moveDown(Integer id) {
        Party party = getParty(id);

        List<Party> parties = getParties(party.getSpaceId());
        if (DisplayOrderUtil.moveDown(parties, id)) {
            updateParties(parties);
        }
    }

    /**
     * @param parties
     *          更新するグループ一覧
     */
    private void updateParties(List<Party> parties) {
        for (Party party : parties) {
            partyDao.update(party);
        }
    }

    /**
     * @see jp.co.cyrera.backlog.service.PartyService#getUsersByPartyId(java.lang.Integer)
     */
    @Override
    public List<PartyUser> getUsersByPartyId(Integer id) {
        return partyUserDao.findByPartyId(id);
    }

    /**
     * @see jp.co.cyrera.backlog.service.PartyService#removeUser(java.lang.Integer, java.lang.Integer)
     */
    @Override
    public void removeUser(Integer partyId, Integer userId) {
        // When several rows match, only the first is deleted.
        List<PartyUser> partyUsers = partyUserDao.find(partyId, userId);
        PartyUser partyUser = partyUsers.isEmpty() ? null : partyUsers.get(0);
        // Looked up before the delete, for the same reason as in deleteParty.
        List<Project> projects = projectService.findProjectsFromOnlyAGroupByUserId(userId, partyId);

        // If the user is not in the group, nothing changes, even though the project lookup has
        // already run.
        if (partyUser == null) {
            return;
        }
        partyUserDao.delete(partyUser);

        projects.stream()
                .map(Project::getId)
                .forEach(projectId -> {
                    // Notifications are cleared for each project the user reached only through
                    // this group, and the project then drops users who are no longer members.
                    projectActivityNotifyService.deleteProjectUserActivityNotify(projectId, userId);
                    projectService.deleteNotProjectUser(projectId);
                });
    }

    /**
     * @see jp.co.cyrera.backlog.service.PartyService#updateUserParties(java.lang.Integer[], java.lang.Integer)
     */
    @Override
    public void updateUserParties(Integer[] partyIds, Integer userId) {
        List<Integer> newPartyIdList = Arrays.asList(partyIds);
        List<Integer> oldPartyIdList = Arrays.asList(getPartyIds(userId));

        // CollectionUtils.subtract gives the difference between the lists. For example, new [1, 2]
        // and old [2, 3] give toAdd [1] and toDelete [3], and group 2 is left untouched.
        List<Integer> toAdd = (List<Integer>)CollectionUtils.subtract(newPartyIdList, oldPartyIdList);
        List<Integer> toDelete = (List<Integer>)CollectionUtils.subtract(oldPartyIdList, newPartyIdList);

        for (int partyId : toAdd) {
            // Unlike addUsers, this inserts the row without checking that the user exists or is
            // available.
            addUser(partyId, userId);
        }

        for (int partyId : toDelete) {
            // Each removal goes through removeUser, so notification and project membership cleanup
            // happen here as well.
            removeUser(partyId, userId);
        }
    }

    private void addUser(Integer partyId, Integer userId) {
        PartyUser partyUser = new PartyUser();
        partyUser.setPartyId(partyId);
        partyUser.setUserId(userId);
        partyUserDao.insert(partyUser);
    }

    /**
     * グループにユーザーを紐付けます。
     *
     * @param party ユーザーを紐付けるグループ
     * @param userIds 紐付けるユーザーID
     */
    private final void addUsers(Party party, Integer[] userIds) {
        // A null or empty array adds nobody.
        if (userIds == null || userIds.length == 0) {
            return;
        }
        for (Integer userId : userIds) {
            // Users are looked up within the group's space; unknown or unavailable ids are skipped
            // without error.
            User user = userDao.getUser(party.getSpaceId(), userId);
            if (user != null && user.isAvailable()) {
                PartyUser partyUser = new PartyUser();
                partyUser.setPartyId(party.getId());
                partyUser.setUserId(userId);
                partyUserDao.insert(partyUser);
            }
        }
    }

    @Override
    public List<PartyUser> getPartiesByUserId(Integer userId) {
        return partyUserDao.findByUserId(userId);
    }

    /**
     * @see jp.co.cyrera.backlog.service.PartyService#getUserIdsBySpaceId(java.lang.Integer)
     */
    @Override
    public Map<Party, List<Integer>> getUserIdsBySpaceId(Integer spaceId) {
        List<Party> parties = getParties(spaceId);
        // With no groups, the empty map is returned before any member query.
        if (CollectionUtils.isEmpty(parties)) {
            return Collections.emptyMap();
        }

        // LinkedHashMap keeps the map in getParties order.
        Map<Party, List<Integer>> map = new LinkedHashMap<Party, List<Integer>>();
        List<Integer> partyIds = parties.stream().map(party -> party.getId()).collect(Collectors.toList());
        // A single query fetches the members of all groups in the space.
        List<PartyIdUserIdDto> partyUsers = getUserIdsByPartyIds(partyIds);
        for (Party party : parties) {
            // The full member list is scanned once per group; a group with no members maps to an
            // empty list.
            List<Integer> userIds = partyUsers.stream()
                                              .filter(t -> t.getPartyId().equals(party.getId()))
                                              .map(t -> t.getUserId())
                                              .collect(Collectors.toList());

            map.put(party, userIds);
        }
        return map;
    }

    @Override
    public Map<Party, List<Integer>> filterByUserIds(Integer spaceId, List<Integer> userIds) {
        Map<Party, List<Integer>> results = new LinkedHashMap<>();

        // Keeps only the listed users in each group. For example, group A {1, 2} and group B {3}
        // filtered by [2] give A → [2], and B is left out.
        getUserIdsBySpaceId(spaceId).forEach((party, userIdsInParty) -> {
            List<Integer> partyUserIds = userIdsInParty.stream()
                                                       .filter(userIdInParty -> userIds.contains(userIdInParty))
                                                       .collect(Collectors.toList());

            if (partyUserIds.size() > 0) {
                results.put(party, partyUserIds);
            }
        });

        return results;
    }

    private List<PartyIdUserIdDto> getUserIdsByPartyIds(List<Integer> ids) {
        // A null or empty id list skips the DAO query.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        return partyIdUserIdDao.findByPartyIds(ids);
    }

    /**
     * @see jp.co.cyrera.backlog.service.PartyService#findProjectPartyByProjectIds(java.util.List)
     */
    @Override
    public List<ProjectParty> findProjectPartyByProjectIds(List<Integer> projectIds) {
        return projectPartyDao.findByProjectIds(projectIds);
    }
}
