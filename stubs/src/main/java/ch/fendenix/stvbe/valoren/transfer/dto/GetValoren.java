/*
 * Stand-in for the GetValoren request of the tax administration's ICTax valoren web service: the
 * valoren with the given numbers in one tax year.
 */
package ch.fendenix.stvbe.valoren.transfer.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetValoren implements Serializable {

	private static final long serialVersionUID = 1L;

	private int steuerjahr;

	private final ArrayList<Integer> valorenNummer = new ArrayList<>();

	public int getSteuerjahr() {
		return steuerjahr;
	}

	public void setSteuerjahr(int value) {
		this.steuerjahr = value;
	}

	/**
	 * The live list: callers add the wanted numbers to it.
	 */
	public List<Integer> getValorenNummer() {
		return valorenNummer;
	}
}
