/*
 * Extends Valor with five nullable fields kept through plain getter and setter pairs that do no
 * checking or conversion: a Steuerwert per Stk, a dividend date, the dividend per Stk in CHF and
 * in foreign currency, and a sign string. All of them start as null, so callers must test each
 * getter's result before use.
 */
package ch.fendenix.tax.common.integration.valoren;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.annotation.Nullable;

public class Aktie extends Valor implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private BigDecimal steuerwertProStk = null;

	@Nullable
	private Date dividendentermin = null;

	// Dividendenbetrag pro Stk in CHF
	@Nullable
	private BigDecimal dividendeProStkCHF = null;

	// Dividendenbetrag pro Stk in Fremdwaehrung
	@Nullable
	private BigDecimal dividendeProStkFW = null;

	@Nullable
	private String sign = null;

	@Nullable
	public BigDecimal getSteuerwertProStk() {
		return steuerwertProStk;
	}

	public void setSteuerwertProStk(@Nullable BigDecimal value) {
		this.steuerwertProStk = value;
	}

	@Nullable
	public Date getDividendentermin() {
		return dividendentermin;
	}

	/**
	 * Keeps the passed Date reference itself, so a caller who later mutates that Date object also
	 * changes what getDividendentermin returns.
	 */
	public void setDividendentermin(@Nullable Date value) {
		this.dividendentermin = value;
	}

	@Nullable
	public BigDecimal getDividendeProStkCHF() {
		return dividendeProStkCHF;
	}

	public void setDividendeProStkCHF(@Nullable BigDecimal value) {
		this.dividendeProStkCHF = value;
	}

	@Nullable
	public BigDecimal getDividendeProStkFW() {
		return dividendeProStkFW;
	}

	public void setDividendeProStkFW(@Nullable BigDecimal value) {
		this.dividendeProStkFW = value;
	}

	@Nullable
	public String getSign() {
		return sign;
	}

	public void setSign(@Nullable String value) {
		this.sign = value;
	}
}
