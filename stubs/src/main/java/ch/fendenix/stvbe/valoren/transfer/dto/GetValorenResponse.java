/*
 * Stand-in for the GetValorenResponse of the tax administration's ICTax valoren web service: every
 * valor found for the requested numbers.
 */
package ch.fendenix.stvbe.valoren.transfer.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetValorenResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<Valor> valoren = new ArrayList<>();

	/**
	 * The live list: callers add to it.
	 */
	public List<Valor> getValoren() {
		return valoren;
	}
}
