/*
 * Extends Valor with rate, year and date fields: Steuerwert and Zins as percentages, an emission
 * year, repayment and Zins dates, and an Einmalverzinsung flag. Every field is a nullable wrapper
 * or reference that starts as null and is read and written only through accessors that do no
 * checking.
 */
package ch.fendenix.tax.common.integration.valoren;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.annotation.Nullable;

public class Derivate extends Valor implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private BigDecimal steuerwertInProzent = null;

	@Nullable
	private BigDecimal zinsInProzent = null;

	@Nullable
	private Short emissionsJahr = null;

	@Nullable
	private Date datumRueckzahlung = null;

	@Nullable
	private Date zinstermin = null;

	@Nullable
	private Boolean einmalverzinsung = null;

	@Nullable
	public BigDecimal getSteuerwertInProzent() {
		return steuerwertInProzent;
	}

	public void setSteuerwertInProzent(@Nullable BigDecimal value) {
		this.steuerwertInProzent = value;
	}

	@Nullable
	public BigDecimal getZinsInProzent() {
		return zinsInProzent;
	}

	public void setZinsInProzent(@Nullable BigDecimal value) {
		this.zinsInProzent = value;
	}

	@Nullable
	public Short getEmissionsJahr() {
		return emissionsJahr;
	}

	public void setEmissionsJahr(@Nullable Short value) {
		this.emissionsJahr = value;
	}

	@Nullable
	public Date getDatumRueckzahlung() {
		return datumRueckzahlung;
	}

	public void setDatumRueckzahlung(@Nullable Date value) {
		this.datumRueckzahlung = value;
	}

	@Nullable
	public Date getZinstermin() {
		return zinstermin;
	}

	public void setZinstermin(@Nullable Date value) {
		this.zinstermin = value;
	}

	/**
	 * Returns a Boolean rather than a boolean, so null means the flag was never set; using the
	 * result directly in a condition unboxes it and throws NullPointerException when it is null.
	 */
	@Nullable
	public Boolean isEinmalverzinsung() {
		return einmalverzinsung;
	}

	public void setEinmalverzinsung(@Nullable Boolean value) {
		this.einmalverzinsung = value;
	}
}
