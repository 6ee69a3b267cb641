package ch.fendenix.tax.common.presentation.common;

/**
 * The display model a form belongs to.
 */
public enum Mode {
	WIZARD, EXPERT
}
