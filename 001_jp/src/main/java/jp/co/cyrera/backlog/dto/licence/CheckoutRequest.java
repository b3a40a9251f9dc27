/*
 * Holds the fixed name and description of a recurring payment, plus an optional one-time payment
 * that stays null until setOnetimePayment builds it.
 */
package jp.co.cyrera.backlog.dto.licence;

/**
 * PayPal の定期支払い (プラン名と説明) と、プラン変更の差額などの一回限りの支払い (なければ null)。
 */
public class CheckoutRequest {

	private final String name;

	private final String description;

	/**
	 * This is the only mutable field, and each call to setOnetimePayment replaces it with a new
	 * object.
	 */
	private OnetimePayment onetimePayment;

	public CheckoutRequest(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public OnetimePayment getOnetimePayment() {
		return onetimePayment;
	}

	/**
	 * The nested constructor is package-private, so code outside this package can get a one-time
	 * payment only through this method.
	 */
	public void setOnetimePayment(String name, String description, int amount) {
		this.onetimePayment = new OnetimePayment(name, description, amount);
	}

	/**
	 * 一回限りの支払い。
	 */
	public static class OnetimePayment {

		private final String name;

		private final String description;

		/**
		 * Plain int with no range check, kept exactly as the caller passed it.
		 */
		private final int amount;

		OnetimePayment(String name, String description, int amount) {
			this.name = name;
			this.description = description;
			this.amount = amount;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public int getAmount() {
			return amount;
		}
	}
}
