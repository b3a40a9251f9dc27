/*
 * Describes one service variant: its name, a target string, a path prefix, how money amounts are
 * shown, and a default licence type id. Unlike most classes here it does not extend Entity. It
 * therefore has none of Entity's inherited fields, such as the creation time, and implements
 * Serializable itself. isChina and isTaiwan test target against exact lowercase strings.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

/**
 * Entity for the service_type table.
 */
public class ServiceType implements Identity, Namable, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "service_type";

	private Integer id;
	private String name;
	private String target;
	private String prefixPath;
	private String currencyCode;
	private String currencyUnit;
	private Integer currencyUnitAmount;
	/**
	 * A primitive, so it defaults to false when never set, while the other fields default to null.
	 */
	private boolean currencyUnitHead;
	private String currencyFormat;
	private Integer defaultLicenceTypeId;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getPrefixPath() {
		return prefixPath;
	}

	public void setPrefixPath(String prefixPath) {
		this.prefixPath = prefixPath;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getCurrencyUnit() {
		return currencyUnit;
	}

	public void setCurrencyUnit(String currencyUnit) {
		this.currencyUnit = currencyUnit;
	}

	public Integer getCurrencyUnitAmount() {
		return currencyUnitAmount;
	}

	public void setCurrencyUnitAmount(Integer currencyUnitAmount) {
		this.currencyUnitAmount = currencyUnitAmount;
	}

	public boolean isCurrencyUnitHead() {
		return currencyUnitHead;
	}

	public void setCurrencyUnitHead(boolean currencyUnitHead) {
		this.currencyUnitHead = currencyUnitHead;
	}

	public String getCurrencyFormat() {
		return currencyFormat;
	}

	public void setCurrencyFormat(String currencyFormat) {
		this.currencyFormat = currencyFormat;
	}

	public Integer getDefaultLicenceTypeId() {
		return defaultLicenceTypeId;
	}

	public void setDefaultLicenceTypeId(Integer defaultLicenceTypeId) {
		this.defaultLicenceTypeId = defaultLicenceTypeId;
	}

	/** 中国向けサービス */
	public boolean isChina() {
		// The match is exact and case-sensitive, so "zh_CN" or a null target gives false. Calling
		// equals on the literal also means a null target needs no separate check.
		return "zh_cn".equals(target);
	}

	/** 台湾向けサービス */
	public boolean isTaiwan() {
		return "zh_tw".equals(target);
	}

}
