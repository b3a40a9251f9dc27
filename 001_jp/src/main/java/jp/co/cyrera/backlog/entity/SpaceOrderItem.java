/*
 * Collects what one space order carries: space settings, contact, owner user, licence, remarks, a
 * trial flag, extra fields and a confirm password, in a form SpaceOrder turns into XML. The space,
 * contact and owner setters store fresh copies that hold only chosen fields. Later changes to the
 * caller's objects therefore do not reach the order, and fields that are not copied, such as ids,
 * are dropped. getSpaceField both looks up entries in spaceFields and creates missing ones.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SpaceOrderItem implements Serializable {
	private static final long serialVersionUID = -6133505819303840939L;

	private Space space;

	private SpaceContact spaceContact;

	private User ownerUser;

	private Licence licence;

	private String remarks;

	/**
	 * A new item counts as a trial unless setTrial(false) is called.
	 */
	private boolean trial = true;

	private List<SpaceField> spaceFields = new ArrayList<SpaceField>();

	private String confirmPassword;

	/**
	 * Passing null throws NullPointerException on the first getter call, as it does in the contact
	 * and owner setters.
	 */
	public void setSpace(Space space) {
		this.space = new Space();
		this.space.setKey(space.getKey());
		this.space.setName(space.getName());
		// Copies the converted language returned by getLang, not the raw stored value.
		this.space.setLang(space.getLang());
		this.space.setTimezone(space.getTimezone());
		this.space.setReportSendTime(space.getReportSendTime());
		// serviceTypeId is copied only together with a non-null serviceType, so an id set without
		// its object is lost.
		if (space.getServiceType() != null) {
			this.space.setServiceTypeId(space.getServiceTypeId());
			this.space.setServiceType(space.getServiceType());
		}
		this.space.setTextFormattingRule(space.getTextFormattingRule());
	}

	public Space getSpace() {
		return this.space;
	}

	public SpaceContact getSpaceContact() {
		return spaceContact;
	}

	public void setSpaceContact(SpaceContact spaceContact) {
		this.spaceContact = new SpaceContact();
		this.spaceContact.setName(spaceContact.getName());
		this.spaceContact.setKana(spaceContact.getKana());
		this.spaceContact.setPerson(spaceContact.getPerson());
		this.spaceContact.setMailAddress(spaceContact.getMailAddress());
		this.spaceContact.setTel(spaceContact.getTel());
		this.spaceContact.setZipcode(spaceContact.getZipcode());
		this.spaceContact.setPrefName(spaceContact.getPrefName());
		this.spaceContact.setAddress(spaceContact.getAddress());
		this.spaceContact.setUrl(spaceContact.getUrl());
	}

	public void setOwnerUser(User ownerUser) {
		this.ownerUser = new User();
		this.ownerUser.setUserId(ownerUser.getUserId());
		this.ownerUser.setName(ownerUser.getName());
		this.ownerUser.setMailAddress(ownerUser.getMailAddress());
		this.ownerUser.setPassword(ownerUser.getPassword());
	}

	public User getOwnerUser() {
		return this.ownerUser;
	}

	public Licence getLicence() {
		return licence;
	}

	public void setLicence(Licence licence) {
		// Unlike the setters above, this one keeps the licence as given instead of copying it.
		this.licence = licence;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public boolean isTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	public List<SpaceField> getSpaceFields() {
		return spaceFields;
	}

	public void setSpaceFields(List<SpaceField> spaceFields) {
		this.spaceFields = spaceFields;
	}

	/**
	 * Returns the first field whose key matches. If none matches, a new empty field with that key
	 * is appended and returned, so a repeated call with the same key returns the same object. A
	 * null key throws NullPointerException.
	 */
	public SpaceField getSpaceField(String key) {
		for (SpaceField f : getSpaceFields()) {
			if (key.equals(f.getFieldKey())) {
				return f;
			}
		}
		SpaceField spaceField = new SpaceField();
		spaceField.setFieldKey(key);
		spaceFields.add(spaceField);
		return spaceField;
	}

	public void setConfirmPassword(String password) {
		this.confirmPassword = password;
	}

	public String getConfirmPassword() {
		return this.confirmPassword;
	}
}
