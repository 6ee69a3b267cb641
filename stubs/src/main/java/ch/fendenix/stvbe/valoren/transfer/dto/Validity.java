/*
 * Stand-in for the Validity enum of the tax administration's ICTax valoren web service: whether
 * the published figures of a valor are provisional or final.
 */
package ch.fendenix.stvbe.valoren.transfer.dto;

public enum Validity {
	PROVISIONAL,
	DEFINITIVE
}
