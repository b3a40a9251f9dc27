/*
 * Mutable bean for one party_user row. The TABLE constant names the table the row maps to, and
 * both IDs may be null until set.
 */
package jp.co.cyrera.backlog.dto;

/**
 * party_user の 1 行 (グループ ID とユーザー ID の組)。
 */
public class PartyIdUserIdDto {

    public static final String TABLE = "party_user";

    private Integer partyId;

    private Integer userId;

    public Integer getPartyId() {
        return partyId;
    }

    public void setPartyId(Integer partyId) {
        this.partyId = partyId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
}
