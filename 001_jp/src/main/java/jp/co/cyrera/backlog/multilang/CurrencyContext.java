/*
 * Formats integer price column values for display, switching on the overseas flag. When it is set,
 * the code, label, divisor, format and label position come from the ServiceType; otherwise the
 * code is "YEN", the divisor is 1, and the label and format come from TextProvider keys. Every
 * display path passes through toDisplayPrice and then through NumberTool with the chosen pattern.
 */
package jp.co.cyrera.backlog.multilang;

import com.opensymphony.xwork.TextProvider;

import java.io.Serializable;

import jp.co.cyrera.backlog.entity.ServiceType;

import org.apache.velocity.tools.generic.NumberTool;

public class CurrencyContext implements Serializable {

	private static final long serialVersionUID = -7302043365519369367L;

	private boolean overseas;
	private ServiceType serviceType;
	private TextProvider provider;
	private NumberTool numberTool;
	
	public CurrencyContext(boolean isOverseas, ServiceType serviceType, TextProvider provider) {
		this.overseas = isOverseas;
		this.serviceType = serviceType;
		this.provider = provider;
		this.numberTool = new NumberTool();
	}
	
	public String getCurrencyCode() {
		return overseas ? serviceType.getCurrencyCode() : "YEN";
	}

	/**
	 * Get the currency label.
	 */
	public String getCurrencyLabel() {
		return overseas ? serviceType.getCurrencyUnit() : provider.getText("lbl.price");
	}
	
	/**
	 * カラム値を表示用の価格に変換する時の除数
	 */
	public int getCurrencyUnitAmount() {
		return overseas ? serviceType.getCurrencyUnitAmount() : 1;
	}

	public String formatPrice(int price) {
		return formatPrice(price, getFormat());
	}

	public String formatPrice(int price, String format) {
		String val = toDisplayPriceString(price, format);
		String currencyLabel = getCurrencyLabel();
		// Domestic prices always put the label after the value, and only an overseas service type
		// can put it first, joined by a single space.
		if (overseas && serviceType.isCurrencyUnitHead()) {
			return currencyLabel + ' ' + val;
		} else {
			return val + ' ' + currencyLabel;
		}
	}

	public String toPriceString(int price) {
		// This skips the format pattern, so a divided price prints as Java's double text: 1250
		// with divisor 100 gives "12.5".
		return String.valueOf(toDisplayPrice(price));
	}
	
	public String toDisplayPriceString(int value) {
		return toDisplayPriceString(value, getFormat());
	}

	public String toDisplayPriceString(int value, String format) {
		final Number price = toDisplayPrice(value);
		return numberTool.format(format, price);
	}

	private Number toDisplayPrice(int value) {
		if (overseas) {
			final int unitAmount = serviceType.getCurrencyUnitAmount();
			// A divisor of zero throws instead of dividing, and negative divisors are not checked.
			if (unitAmount == 0) {
				throw new IllegalStateException("Currency unit amount must be greater than zero");
			} else if (unitAmount == 1) {
				return value;
			} else {
				return (double) value / serviceType.getCurrencyUnitAmount();
			}
		} else {
			return value;
		}
	}

	/**
	 * Get the currency format.
	 */
	private String getFormat() {
		return overseas ? serviceType.getCurrencyFormat() : provider.getText("format.currency");
	}

}
