/*
 * Stand-in for the Obligation (bond) DTO of the tax administration's ICTax valoren web service:
 * tax value and interest in percent.
 */
package ch.fendenix.stvbe.valoren.transfer.dto;

import java.math.BigDecimal;

import org.checkerframework.checker.nullness.qual.Nullable;

public class Obligation extends Valor {

	private static final long serialVersionUID = 1L;

	private @Nullable BigDecimal steuerwertInProzent = null;

	private @Nullable BigDecimal zinsInProzent = null;

	public @Nullable BigDecimal getSteuerwertInProzent() {
		return steuerwertInProzent;
	}

	public void setSteuerwertInProzent(@Nullable BigDecimal value) {
		this.steuerwertInProzent = value;
	}

	public @Nullable BigDecimal getZinsInProzent() {
		return zinsInProzent;
	}

	public void setZinsInProzent(@Nullable BigDecimal value) {
		this.zinsInProzent = value;
	}
}
