/*
 * Holds the contact details of a space: a name with its kana reading, a contact person with post
 * and position, gender as an Integer code, and mail, phone, postal and web details.
 * SpaceContactChangelog.fromSpaceContact copies every field here except id. Any field added to
 * this class must also be added there, or it will be left out of the changelog.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the space_contact table.
 */
public class SpaceContact extends Entity implements Identity, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "space_contact";

	private Integer id;
	private Integer spaceId;
	private String name;
	private String kana;
	private String person;
	private String post;
	private String position;
	/**
	 * An Integer code that this class does not interpret, null when unset.
	 */
	private Integer gender;
	private String mailAddress;
	private String tel;
	/**
	 * zipcode, prefName and address are separate strings rather than one address line.
	 */
	private String zipcode;
	private String prefName;
	private String address;
	private String url;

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

}
