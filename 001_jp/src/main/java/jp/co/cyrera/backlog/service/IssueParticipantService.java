/*
 * Declares two overloads that return a List of User from project user DTOs and an Issue; the
 * second also takes a List of Integer comment ids.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;

public interface IssueParticipantService {

    List<User> collectParticipants(List<ProjectUserDto> projectUserDtos, Issue issue);

    List<User> collectParticipants(List<ProjectUserDto> projectUserDtos, Issue issue, List<Integer> commentIds);

}
