package jp.co.cyrera.backlog.dto;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "licence")
@XmlType(propOrder = { "spaceKey", "licencedName", "userLimit", "expireDate", "subversion", "sharedFile", "git" })
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenceKeyDto implements Serializable {

	private static final long serialVersionUID = -8699828078609093239L;

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public String getLicencedName() {
		return licencedName;
	}

	public void setLicencedName(String licencedName) {
		this.licencedName = licencedName;
	}
	
	public Integer getUserLimit() {
		return userLimit;
	}

	public void setUserLimit(Integer userLimit) {
		this.userLimit = userLimit;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	public Boolean getSubversion() {
		return subversion;
	}

	public void setSubversion(Boolean subversion) {
		this.subversion = subversion;
	}

	public Boolean getSharedFile() {
		return sharedFile;
	}

	public void setSharedFile(Boolean sharedFile) {
		this.sharedFile = sharedFile;
	}

	public Boolean getGit() {
		return git;
	}

	public void setGit(Boolean git) {
		this.git = git;
	}

	public boolean isEmpty() {
		return !(spaceKey != null && (licencedName != null && userLimit != null));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("spaceKey=").append(spaceKey);
		sb.append(",");
		sb.append("userLimit=").append(userLimit);
		sb.append(",");
		sb.append("licencedName=").append(licencedName);
		sb.append(",");
		sb.append("expireDate=").append(expireDate);
		sb.append(",");
		sb.append("subversion=").append(subversion);
		sb.append(",");
		sb.append("sharedFile=").append(sharedFile);
		sb.append(",");
		sb.append("git=").append(git);
		return sb.toString();
	}
	
	// fields

	private String spaceKey;
	private String licencedName;
	private Integer userLimit = 0;
	@XmlJavaTypeAdapter(CustomDateAdapter.class)
	private Date expireDate;
	private Boolean subversion;
	private Boolean sharedFile;
	private Boolean git;
}
