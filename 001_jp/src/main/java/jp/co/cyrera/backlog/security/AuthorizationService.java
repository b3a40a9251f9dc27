/*
 * Declares the permission checks asked before data is shown or changed. Each method answers yes or
 * no for a user against a space, project, issue, attachment, wiki, repository or similar item.
 * Items are passed either as entities or as ids, so implementations must load what they need
 * themselves. Every check but one takes the User first, and isProjectLeader also has a Party form.
 */
package jp.co.cyrera.backlog.security;

import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Attribute;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageAttachment;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;

public interface AuthorizationService {

	boolean isSpaceOwner(User user);
	boolean isAdmin(User user, Space space);
	boolean canEditSpace(User user, Space space);
	boolean canEditLicence(User user, Space space);
	boolean canEditSpaceContact(User user, Space space);
	boolean canDeleteSpace(User user, Space space);
	
	boolean canReadProject(User user,Integer projectId);
	boolean canCreateProject(User user,Space space);
	boolean canEditProject(User user,Integer projectId);

	/**
	 * Two forms of one check, naming the target user by numeric id or by login id.
	 */
	boolean canReadUser(User user, Integer userId);
	boolean canReadUser(User user, String loginId);
	boolean canCreateUser(User user);
	boolean canEditUser(User user, Integer userId);

	boolean canReadIssue(User user,Integer issueId);
	boolean canCreateIssue(User user,Integer projectId);
	boolean canEditIssue(User user,Integer issueId);
	boolean canCreateComment(User user, Integer issueId);
	boolean canEditComment(User user, Integer commentId);

	/**
	 * Read checks for attachments, components, versions, attributes, issue types and pull-request
	 * attachments take the loaded entity, while their create and edit checks take ids.
	 */
	boolean canReadAttachment(User user, Attachment attachment);
	boolean canCreateAttachment(User user,Integer projectId);
	/**
	 * This overload also names the issue that the attachment goes onto.
	 */
	boolean canCreateAttachment(User user,Integer projectId,Integer issueId);
	boolean canEditAttachment(User user,Integer attachmentId);

	boolean canReadPageAttachment(User user, PageAttachment pageAttachment);
	boolean canCreatePageAttachment(User user,Integer projectId,Integer pageId);
	boolean canEditPageAttachment(User user,Integer pageAttachmentId);

	boolean canReadComponent(User user,Component component);
	boolean canCreateComponent(User user,Integer projectId);
	boolean canEditComponent(User user,Integer componentId);

	boolean canCreateVersion(User user,Integer projectId);
	boolean canReadVersion(User user,Version version);
	boolean canEditVersion(User user,Integer versionId);
	boolean canReadAttribute(User user,Attribute attribute);
	boolean canCreateAttribute(User user,Integer projectId);
	boolean canEditAttribute(User user,Integer attributeId);
	boolean canCreateListAttributeItem(User user,Integer attributeId);

	boolean canReadWiki(User user, Integer projectId);
	boolean canCreateWiki(User user, Integer projectId);
	/**
	 * Wiki editing is judged on the page itself as well as its project, while reading and creating
	 * take only the project id.
	 */
	boolean canEditWiki(User user, Integer projectId, Page page);

	boolean canCreateRemoteAddress(User user,Integer spaceId);

	boolean canCreateParty(User user);
	boolean canEditParty(User user, Integer partyId);

	boolean canEditProfile(User user);

	/**
	 * Subversion, shared file, Git, mail-posting, theme and webhook checks take a Project entity
	 * rather than an id.
	 */
	boolean canReadSubversion(User user, Project project);
	boolean canEditSubversion(User user,Project project);

	boolean canReadSharedFile(User user, Project project);
	boolean canCreateSharedFile(User user, Project project);
	boolean canEditSharedFile(User user, Project project);

	boolean canReadIssueType(User user,IssueType issueType);
	boolean canCreateIssueType(User user,Integer projectId);
	boolean canEditIssueType(User user,Integer issueTypeId);

	boolean canEditPayment(User user, Space space);

	boolean canEditGit(User user,Project project);
	boolean canReadGit(User user, Project project);

	boolean canEditPullRequest(User user,Integer projectId);
	boolean canReadPullRequest(User user,Integer projectId);

	boolean canCreatePullRequestAttachment(User user,Integer projectId);
	boolean canReadPullRequestAttachment(User user, PullRequestAttachment pullRequestAttachment);

	boolean canEditSshKey(User user);
	boolean canDeleteSshKey(User user,Integer sshKeyId);

	boolean canEditIssuePostMail(User user,Project project);
	
	boolean canEditProjectTheme(User user,Project project);

	boolean isProjectLeader(User user,Integer projectId);
	/**
	 * Leadership can be asked for a user, for a user through the IgnoreParty form, or for a Party
	 * directly; canEditProjectLeader works on a Project entity instead.
	 */
	boolean isProjectLeaderIgnoreParty(User user,Integer projectId);
	boolean isProjectLeader(Party party,Integer projectId);
	boolean canEditProjectLeader(User user, Project project);

	/**
	 * Two forms of one check, with or without a specific project.
	 */
	boolean canCreateUserByProjectLeader(User user,Integer projectId);
	boolean canCreateUserByProjectLeader(User user);

	/**
	 * Unlike most checks, this one takes the Space as well as the project id.
	 */
	boolean canDeleteIssue(User user, Space space, Integer projectId);

	boolean canEditWebhook(User user, Project project);

	boolean canReadUserIcon(User user, Integer userId);

}
