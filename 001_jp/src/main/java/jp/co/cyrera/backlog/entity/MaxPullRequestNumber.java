package jp.co.cyrera.backlog.entity;

/**
 * Represents a resource of the MAX_PULL_REQUEST_NUMBER table.
 */
public class MaxPullRequestNumber extends Entity {

	private static final long serialVersionUID = -111771656577671889L;

	/**
	 * Both fields are boxed Integers and stay null until set; nothing here keeps maxNumber
	 * non-negative.
	 */
	public static final String TABLE = "max_pull_request_number";

	/**
	 * Repository ID.
	 */
	private Integer repositoryId;

	/**
	 * Max Pull Request Number.
	 */
	private Integer maxNumber;

	/**
	 * @return the repositoryId
	 */
	public Integer getRepositoryId() {
		return repositoryId;
	}

	/**
	 * @param repositoryId
	 *            the repositoryId to set
	 */
	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	/**
	 * @return the maxNumber
	 */
	public Integer getMaxNumber() {
		return maxNumber;
	}

	/**
	 * @param maxNumber
	 *            the maxNumber to set
	 */
	public void setMaxNumber(Integer maxNumber) {
		this.maxNumber = maxNumber;
	}
}
