/*
 * Stand-in for the SucheValoren request of the tax administration's ICTax valoren web service: a
 * search by name pattern ('*' matches any text), optional type and tax year, with a maximum
 * number of records.
 */
package ch.fendenix.stvbe.valoren.transfer.dto;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

public class SucheValoren implements Serializable {

	private static final long serialVersionUID = 1L;

	private int steuerjahr;

	private int maxAnzahlRecords;

	private @Nullable String bezeichnung;

	/**
	 * Null searches all types.
	 */
	private @Nullable ValorTyp typ;

	public int getSteuerjahr() {
		return steuerjahr;
	}

	public void setSteuerjahr(int value) {
		this.steuerjahr = value;
	}

	public int getMaxAnzahlRecords() {
		return maxAnzahlRecords;
	}

	public void setMaxAnzahlRecords(int value) {
		this.maxAnzahlRecords = value;
	}

	public @Nullable String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(@Nullable String value) {
		this.bezeichnung = value;
	}

	public @Nullable ValorTyp getTyp() {
		return typ;
	}

	public void setTyp(@Nullable ValorTyp value) {
		this.typ = value;
	}
}
