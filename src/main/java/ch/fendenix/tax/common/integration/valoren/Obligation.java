/*
 * Extends Valor with the same percentage, emission-year and date fields as Derivate, plus an issue
 * date, each a nullable reference that starts at null and is set through accessors that do no
 * checking. The Einmalverzinsung flag differs: it is a primitive boolean, so it is never null and
 * reads as false until set.
 */
package ch.fendenix.tax.common.integration.valoren;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.annotation.Nullable;

public class Obligation extends Valor implements Serializable {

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
	private Date issueDate = null;

	@Nullable
	private Date zinstermin = null;

	/**
	 * Defaults to false, so an Obligation whose flag was never set cannot be told apart from one
	 * that was explicitly set to false.
	 */
	private boolean einmalverzinsung = false;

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
	public Date getIssueDate() {
		return issueDate;
	}

	/**
	 * Stores the Date reference as given, so mutating that object afterwards changes the stored
	 * issue date too.
	 */
	public void setIssueDate(@Nullable Date value) {
		this.issueDate = value;
	}

	@Nullable
	public Date getZinstermin() {
		return zinstermin;
	}

	public void setZinstermin(@Nullable Date value) {
		this.zinstermin = value;
	}

	public boolean isEinmalverzinsung() {
		return einmalverzinsung;
	}

	public void setEinmalverzinsung(boolean value) {
		this.einmalverzinsung = value;
	}
}
