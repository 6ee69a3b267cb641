/*
 * Stand-in for the ValorTyp enum of the tax administration's ICTax valoren web service (the
 * service's own client library cannot be had here). Only the types the callers search by.
 */
package ch.fendenix.stvbe.valoren.transfer.dto;

public enum ValorTyp {
	AKTIE,
	OBLIGATION
}
