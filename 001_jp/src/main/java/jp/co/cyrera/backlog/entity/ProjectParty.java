/*
 * Links one party to one project by their ids with a leader flag, and can carry the loaded Party
 * that party_RELNO and party_RELKEYS are named after.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the project_party table.
 */
public class ProjectParty extends Entity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "project_party";

	public static final int party_RELNO = 0;
	public static final String party_RELKEYS = "PARTY_ID:ID";

	private Integer projectId;
	private Integer partyId;
	/**
	 * A primitive boolean, false unless set, so it is never null.
	 */
	private boolean projectLeader;
	private Party party;

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getPartyId() {
		return partyId;
	}

	public void setPartyId(Integer partyId) {
		this.partyId = partyId;
	}

	public boolean isProjectLeader() {
		return projectLeader;
	}

	public void setProjectLeader(boolean projectLeader) {
		this.projectLeader = projectLeader;
	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}

}
