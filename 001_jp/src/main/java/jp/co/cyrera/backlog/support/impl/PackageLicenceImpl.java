/*
 * Holds the fields of a package licence as a serializable bean: space key, licensee name, user
 * limit, expiry date and three feature flags. isEmpty checks that the required fields are present,
 * and toString renders most fields as comma-separated key=value pairs.
 */
package jp.co.cyrera.backlog.support.impl;

import java.io.Serializable;
import java.util.Date;

import jp.co.cyrera.backlog.support.PackageLicence;

public class PackageLicenceImpl implements PackageLicence, Serializable {

	private static final long serialVersionUID = -1054892392198238750L;

	private String spaceKey;

	private String licencedName;

	private Integer userLimit;

	private Date expireDate;

	/**
	 * The feature flags are Boolean objects and may be null, so a caller that unboxes them must
	 * handle null first.
	 */
	private Boolean subversion;

	private Boolean sharedFile;

	private Boolean git;

	public String getLicencedName() {
		return licencedName;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public Integer getUserLimit() {
		return userLimit;
	}

	public Boolean getSharedFile() {
		return sharedFile;
	}

	public Boolean getSubversion() {
		return subversion;
	}

	public Boolean getGit() {
		return git;
	}

	public void setLicencedName(String licencedName) {
		this.licencedName = licencedName;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public void setUserLimit(Integer userLimit) {
		this.userLimit = userLimit;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	public void setSharedFile(Boolean sharedFile) {
		this.sharedFile = sharedFile;
	}

	public void setSubversion(Boolean subversion) {
		this.subversion = subversion;
	}

	public void setGit(Boolean git) {
		this.git = git;
	}

	/**
	 * Only spaceKey, licencedName and userLimit are checked. A licence with those three set is not
	 * empty, even if it has no expireDate and no flags.
	 */
	public boolean isEmpty() {
		return spaceKey == null || licencedName == null || userLimit == null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// expireDate is not part of this text.
		sb.append("spaceKey=").append(spaceKey);
		sb.append(",");
		sb.append("userLimit=").append(userLimit);
		sb.append(",");
		sb.append("licencedName=").append(licencedName);
		sb.append(",");
		sb.append("subversion=").append(subversion);
		sb.append(",");
		sb.append("sharedFile=").append(sharedFile);
		sb.append(",");
		sb.append("git=").append(git);
		return sb.toString();
	}

}
