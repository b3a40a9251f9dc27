/*
 * Declares the lifecycle of a space: lookup by id, key or owner; creation from an order or from a
 * space and its owner; URL building and updates; licence, plan, payment and contact changes, most
 * paired with a can-change check; deletion, deletion requests and inactivation. The account-aware
 * update is the only member that declares CyreraAccountException.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.account.client.core.CyreraAccountException;
import jp.co.cyrera.backlog.dto.DeleteSpaceEnquete;
import jp.co.cyrera.backlog.dto.licence.AdditionalInfo;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceContact;
import jp.co.cyrera.backlog.entity.SpaceOrder;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.support.account.CyreraAccountSupport;

public interface SpaceService {

	/**
	 * The resource locator is set through the interface itself, so every implementation has to
	 * accept one.
	 */
	public void setSpaceResourceLocatorService(SpaceResourceLocatorService spaceResourceLocatorService);

	public List<Space> getSpaces();

	public Space getSpace(Integer spaceId);

	public Space getSpaceByKey(String key);

	/**
	 * There are two creation paths: from a SpaceOrder, where registerSpace also returns the Space
	 * and takes a deleteOrder flag, or from a Space and an owner, with a flag for the setup notice
	 * mail.
	 */
	public void createSpace(SpaceOrder spaceOrder);

	public Space registerSpace(SpaceOrder spaceOrder, boolean deleteOrder);

	public void createSpace(Space space, User owner, boolean sendSetupNoticeMail);

	public boolean existSpace(String key);

	public String getSpaceUrl(Space space);

	public String getSpacePreviewUrl(Space space);

	public void updateSpace(Space space);

	public Space getSpaceByOwnerId(Integer ownerId);

	public boolean canChangeLicenceTo(Space space, LicenceType licenceType);

	public void changeLicence(Space space, Licence licence, SpaceContact spaceContact, AdditionalInfo info);

	public void changePlan(Space space, Licence licence, AdditionalInfo info);

	public boolean canChangePaymentTo(Space space, Integer payment);

	public void changeSpaceContact(Space space, SpaceContact spaceContact);

	public void deleteSpace(Space space, DeleteSpaceEnquete enquete);

	public void requestDeleteSpace(Space space, DeleteSpaceEnquete enquete);

	public void activateLicence(Space space, Licence licence, SpaceContact spaceContact, AdditionalInfo info);

	/**
	 * changePayment and changePaymentImmediately both take a target payment and a content string;
	 * only the immediate form also takes a SpaceContact.
	 */
	public void changePayment(Space space, Integer toPayment, String content);

	public void changePaymentImmediately(Space space, Integer toPayment, String content,SpaceContact spaceContact);

	public void inactivate(Space space);

	public void updateSpaceWithCyreraAccount(Space space, CyreraAccountSupport cyreraAccountSupport, boolean cyreraAccountUnuseToUse, boolean cyreraAccountUseToUnuse) throws CyreraAccountException;
}
