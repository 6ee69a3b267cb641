/*
 * Stand-in for the ValorenSucheResultat of the tax administration's ICTax valoren web service: the
 * list of valoren a search returned.
 */
package ch.fendenix.stvbe.valoren.transfer.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValorenSucheResultat implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<Valor> valoren = new ArrayList<>();

	/**
	 * The live list: callers add to it.
	 */
	public List<Valor> getValoren() {
		return valoren;
	}
}
