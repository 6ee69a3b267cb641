/*
 * Abstract, serializable base holding the fields shared by Aktie, Derivate and Obligation: tax
 * year, Valorennummer, bezeichnung, currency code, a Vst flag, a Validity and a country.
 * Subclasses add their own fields, and each declares its own serialVersionUID.
 */
package ch.fendenix.tax.common.integration.valoren;

import java.io.Serializable;

import javax.annotation.Nullable;

public abstract class Valor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both int fields read 0 until their setters run, and neither setter checks the range of its
	 * value.
	 */
	private int steuerjahr;

	private int valorennummer;

	/**
	 * Holds the name that findValorenByName is documented to search by.
	 */
	@Nullable
	private String bezeichnung = null;

	@Nullable
	private String waehrungsCode = null;

	/**
	 * A Boolean wrapper, so null means unset and callers must check for null before unboxing.
	 */
	@Nullable
	private Boolean vstUnterliegend = null;

	@Nullable
	private Validity validitaet = null;

	@Nullable
	private String country = null;

	public int getSteuerjahr() {
		return steuerjahr;
	}

	public void setSteuerjahr(int value) {
		this.steuerjahr = value;
	}

	public int getValorennummer() {
		return valorennummer;
	}

	public void setValorennummer(final int valorennummer) {
		this.valorennummer = valorennummer;
	}

	@Nullable
	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(@Nullable String value) {
		this.bezeichnung = value;
	}

	@Nullable
	public String getWaehrungsCode() {
		return waehrungsCode;
	}

	public void setWaehrungsCode(@Nullable String value) {
		this.waehrungsCode = value;
	}

	@Nullable
	public Boolean isVstUnterliegend() {
		return vstUnterliegend;
	}

	public void setVstUnterliegend(@Nullable Boolean value) {
		this.vstUnterliegend = value;
	}

	@Nullable
	public Validity getValiditaet() {
		return validitaet;
	}

	public void setValiditaet(@Nullable Validity value) {
		this.validitaet = value;
	}

	@Nullable
	public String getCountry() {
		return country;
	}

	public void setCountry(@Nullable String value) {
		this.country = value;
	}
}
