/*
 * Stand-in for the Valor DTO of the tax administration's ICTax valoren web service: the fields
 * shared by all valor kinds (the project's integration.valoren.Valor mirrors it).
 */
package ch.fendenix.stvbe.valoren.transfer.dto;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class Valor implements Serializable {

	private static final long serialVersionUID = 1L;

	private int steuerjahr;

	private int valorennummer;

	private @Nullable String bezeichnung = null;

	private @Nullable Validity validitaet = null;

	public int getSteuerjahr() {
		return steuerjahr;
	}

	public void setSteuerjahr(int value) {
		this.steuerjahr = value;
	}

	public int getValorennummer() {
		return valorennummer;
	}

	public void setValorennummer(int value) {
		this.valorennummer = value;
	}

	public @Nullable String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(@Nullable String value) {
		this.bezeichnung = value;
	}

	public @Nullable Validity getValiditaet() {
		return validitaet;
	}

	public void setValiditaet(@Nullable Validity value) {
		this.validitaet = value;
	}
}
