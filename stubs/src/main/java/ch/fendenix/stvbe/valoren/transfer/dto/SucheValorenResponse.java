/*
 * Stand-in for the SucheValorenResponse of the tax administration's ICTax valoren web service: the
 * hits (at most the requested maximum), their total count and whether more were found.
 */
package ch.fendenix.stvbe.valoren.transfer.dto;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

public class SucheValorenResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean hasMoreResults;

	private int totalResults;

	private @Nullable ValorenSucheResultat valorenSucheResultat;

	public boolean isHasMoreResults() {
		return hasMoreResults;
	}

	public void setHasMoreResults(boolean value) {
		this.hasMoreResults = value;
	}

	public int getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(int value) {
		this.totalResults = value;
	}

	public @Nullable ValorenSucheResultat getValorenSucheResultat() {
		return valorenSucheResultat;
	}

	public void setValorenSucheResultat(@Nullable ValorenSucheResultat value) {
		this.valorenSucheResultat = value;
	}
}
