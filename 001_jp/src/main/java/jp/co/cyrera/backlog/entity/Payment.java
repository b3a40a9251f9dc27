/*
 * Defines eleven fixed payment plans as shared constants, each with an id, a Japanese display
 * name, a billed month count and an availability flag, and computes totals and expiry dates from
 * them. Lookups by id go through the payments array, whose position must equal id minus one. Kind
 * checks such as isPaypal compare references with the constants, and the constructors are private,
 * so no other instances are built here.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.cyrera.backlog.util.TextProviderUtil;

public class Payment implements Serializable {
	private static final long serialVersionUID = 1624473910403992166L;

	/**
	 * The one-month credit transfer plan. calculateExpireDate returns null for it.
	 */
	public static final Payment PAYMENT_CREDIT_TRANSFER = new Payment(1, "口座振替", 1);
	public static final Payment PAYMENT_BANK_TRANSFER_3 = new Payment(2, "銀行振込み/3ヶ月分", 3);
	public static final Payment PAYMENT_BANK_TRANSFER_6 = new Payment(3, "銀行振込み/6ヶ月分", 6);
	public static final Payment PAYMENT_BANK_TRANSFER_12 = new Payment(4, "銀行振込み/12ヶ月分", 12);
	public static final Payment PAYMENT_PAYPAL_MONTHLY = new Payment(5, "Paypal 月払い", 1);
	public static final Payment PAYMENT_PAYPAL_YEARLY = new Payment(6, "Paypal 年払い", 12);
	/**
	 * The two credit card plans are the only ones built with available false. The three-argument
	 * constructor sets the flag to true.
	 */
	public static final Payment PAYMENT_CREDIT_CARD_MONTHLY = new Payment(7, "クレジットカード 月払い", 1, false);
	public static final Payment PAYMENT_CREDIT_CARD_YEARLY = new Payment(8, "クレジットカード 年払い", 12, false);
	public static final Payment PAYMENT_BANK_TRANSFER_3_CN = new Payment(9, "中国向け銀行振込み/3ヶ月分", 3);
	public static final Payment PAYMENT_BANK_TRANSFER_6_CN = new Payment(10, "中国向け銀行振込み/6ヶ月分", 6);
	public static final Payment PAYMENT_BANK_TRANSFER_12_CN = new Payment(11, "中国向け銀行振込み/12ヶ月分", 12);

	/**
	 * Order matters. valueOf returns payments[id - 1], and values(ServiceType) slices by index
	 * ranges 0 to 4 and 4 to 8, so reordering or inserting entries changes what every caller gets.
	 */
	private static final Payment[] payments = {
			Payment.PAYMENT_CREDIT_TRANSFER,
			Payment.PAYMENT_BANK_TRANSFER_3,
			Payment.PAYMENT_BANK_TRANSFER_6,
			Payment.PAYMENT_BANK_TRANSFER_12,
			Payment.PAYMENT_PAYPAL_MONTHLY,
			Payment.PAYMENT_PAYPAL_YEARLY,
			Payment.PAYMENT_CREDIT_CARD_MONTHLY,
			Payment.PAYMENT_CREDIT_CARD_YEARLY,
			Payment.PAYMENT_BANK_TRANSFER_3_CN,
			Payment.PAYMENT_BANK_TRANSFER_6_CN,
			Payment.PAYMENT_BANK_TRANSFER_12_CN};

	private final int id;
	private final String name;
	private final int month;
	private final boolean available;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getMonth() {
		return month;
	}

	public boolean isAvailable() {
		return available;
	}

	private Payment(int id, String name, int month) {
		this(id, name, month, true);
	}

	private Payment(int id, String name, int month, boolean available) {
		this.id = id;
		this.name = name;
		this.month = month;
		this.available = available;
	}

	/**
	 * Accepts 1 to 11. For example, valueOf(5) returns PAYMENT_PAYPAL_MONTHLY, while 0 or 12
	 * throws IllegalArgumentException.
	 */
	final public static Payment valueOf(int id) {
		if (id < 1 || id > payments.length)
			throw new IllegalArgumentException("id is invalid. [" + id + "]");

		return payments[id - 1];
	}

	/**
	 * Hands out a copy, so callers cannot reorder the shared array.
	 */
	final static Payment[] values() {
		return Arrays.copyOf(payments, payments.length);
	}

	/**
	 * A null service type, or one with a null id, yields ids 1 to 4: credit transfer and the
	 * domestic bank transfers. A China service type yields the two credit card plans and the three
	 * China bank transfers. Any other type yields ids 5 to 8: PayPal and credit card, monthly and
	 * yearly.
	 */
	final public static Payment[] values(ServiceType serviceType) {
		if (serviceType == null || serviceType.getId() == null)
			return Arrays.copyOfRange(payments, 0, 4);

		if (serviceType.isChina()) {
			return Arrays.asList(PAYMENT_CREDIT_CARD_MONTHLY, PAYMENT_CREDIT_CARD_YEARLY,
					PAYMENT_BANK_TRANSFER_3_CN, PAYMENT_BANK_TRANSFER_6_CN, PAYMENT_BANK_TRANSFER_12_CN)
					.toArray(new Payment[0]);
		}

		return Arrays.copyOfRange(payments, 4, 8);
	}

	/**
	 * Looks up text key lbl.payment.<id> for the locale, and falls back to an empty string.
	 */
	public String getLocalizedLabel(Locale locale) {
		return TextProviderUtil.getTextProvider(locale).getText("lbl.payment." + getId(), "");
	}

	/**
	 * Multiplies price by month. For 12-month PayPal, credit card or China bank plans it takes 10%
	 * off, using integer division so the discount rounds down. initialCosts is then added without
	 * discount. For example, price 1000 on PAYMENT_CREDIT_CARD_YEARLY gives 12000 − 1200 = 10800,
	 * plus initialCosts 3000 = 13800. PAYMENT_BANK_TRANSFER_12 gets no discount and gives 12000 +
	 * 3000.
	 */
	final public int calculateTotalCosts(int initialCosts, int price) {
		int ret = price * month;
		if (month == 12 && (isPaypal() || isCreditCard() || isBankingForChina())) {
			ret -= ret / 10;
		}

		return ret + initialCosts;
	}

	final public Date calculateExpireDate(Date startedOn) {
		return isCreditTransfer() ? null : getExpireDate(startedOn, month);
	}

	public boolean isCreditTransfer() {
		return this == PAYMENT_CREDIT_TRANSFER;
	}

	public boolean isPaypal() {
		return this == PAYMENT_PAYPAL_MONTHLY
				|| this == PAYMENT_PAYPAL_YEARLY;
	}

	public boolean isCreditCard() {
		return this == PAYMENT_CREDIT_CARD_MONTHLY
				|| this == PAYMENT_CREDIT_CARD_YEARLY;
	}

	public boolean isBankingForChina() {
		return this == PAYMENT_BANK_TRANSFER_3_CN
				|| this == PAYMENT_BANK_TRANSFER_6_CN
				|| this == PAYMENT_BANK_TRANSFER_12_CN;
	}

	/**
	 * Equality rests on id alone.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Payment)) {
			return false;
		}

		Payment castObj = (Payment) obj;
		return castObj.getId() == this.id;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id=").append(id);
		sb.append(",");
		sb.append("name=").append(name);
		sb.append(",");
		sb.append("month=").append(month);

		return sb.toString();
	}

	/**
	 * Moves month − 1 months forward from startedOn, then jumps to the last day of that month,
	 * keeping the time of day and using the default time zone. For example, a start of March 15
	 * with month 3 becomes May 15 and then May 31. With month 1 the result is the end of the start
	 * month.
	 */
	final Date getExpireDate(Date startedOn, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startedOn);
		calendar.add(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

		return calendar.getTime();
	}

}
