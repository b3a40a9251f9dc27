/*
 * Keeps a snapshot of a space's contact details, with the same fields as SpaceContact plus
 * changedOn. fromSpaceContact fills the snapshot from a contact so that the earlier state survives
 * in its own row. The snapshot keeps its own id. changedOn is never touched by the copy, so the
 * caller must set it.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Date;

/**
 * Entity for the space_contact_changelog table.
 */
public class SpaceContactChangelog extends Entity implements Identity, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "space_contact_changelog";

	private Integer id;
	private Integer spaceId;
	private String name;
	private String kana;
	private String person;
	private String post;
	private String position;
	private Integer gender;
	private String mailAddress;
	private String tel;
	private String zipcode;
	private String prefName;
	private String address;
	private String url;
	/**
	 * Not set by fromSpaceContact; it stays null unless the caller fills it.
	 */
	private Date changedOn;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKana() {
		return kana;
	}

	public void setKana(String kana) {
		this.kana = kana;
	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public String getPost() {
		return post;
	}

	public void setPost(String post) {
		this.post = post;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Integer getGender() {
		return gender;
	}

	public void setGender(Integer gender) {
		this.gender = gender;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getPrefName() {
		return prefName;
	}

	public void setPrefName(String prefName) {
		this.prefName = prefName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Date getChangedOn() {
		return changedOn;
	}

	public void setChangedOn(Date changedOn) {
		this.changedOn = changedOn;
	}

	/**
	 * 変更前の連絡先の内容を写します。
	 */
	public void fromSpaceContact(SpaceContact contact) {
		// Copies the values one field at a time through the getters and leaves this object's id
		// and changedOn alone. A null contact throws NullPointerException at this first read. The
		// copied values are shared references, and String and Integer values cannot change.
		this.spaceId = contact.getSpaceId();
		this.name = contact.getName();
		this.kana = contact.getKana();
		this.person = contact.getPerson();
		this.post = contact.getPost();
		this.position = contact.getPosition();
		this.gender = contact.getGender();
		this.mailAddress = contact.getMailAddress();
		this.tel = contact.getTel();
		this.zipcode = contact.getZipcode();
		this.prefName = contact.getPrefName();
		this.address = contact.getAddress();
		// This is the last copy. A field added to both classes needs its own line here, or the
		// changelog row keeps null for it.
		this.url = contact.getUrl();
	}

}
