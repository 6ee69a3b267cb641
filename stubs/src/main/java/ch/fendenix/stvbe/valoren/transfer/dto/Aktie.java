/*
 * Stand-in for the Aktie (share) DTO of the tax administration's ICTax valoren web service: tax
 * value and dividends per share.
 */
package ch.fendenix.stvbe.valoren.transfer.dto;

import java.math.BigDecimal;

import org.checkerframework.checker.nullness.qual.Nullable;

public class Aktie extends Valor {

	private static final long serialVersionUID = 1L;

	private @Nullable BigDecimal steuerwertProStk = null;

	// Dividendenbetrag pro Stk in CHF
	private @Nullable BigDecimal dividendeProStkCHF = null;

	// Dividendenbetrag pro Stk in Fremdwaehrung
	private @Nullable BigDecimal dividendeProStkFW = null;

	public @Nullable BigDecimal getSteuerwertProStk() {
		return steuerwertProStk;
	}

	public void setSteuerwertProStk(@Nullable BigDecimal value) {
		this.steuerwertProStk = value;
	}

	public @Nullable BigDecimal getDividendeProStkCHF() {
		return dividendeProStkCHF;
	}

	public void setDividendeProStkCHF(@Nullable BigDecimal value) {
		this.dividendeProStkCHF = value;
	}

	public @Nullable BigDecimal getDividendeProStkFW() {
		return dividendeProStkFW;
	}

	public void setDividendeProStkFW(@Nullable BigDecimal value) {
		this.dividendeProStkFW = value;
	}
}
