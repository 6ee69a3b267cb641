package ch.fendenix.tax.common.integration;

import java.io.Serializable;

/**
 * Identifikation einer Steuer-Session.
 */
public interface DvbTaxIdentification extends Serializable {

	/**
	 * Flag Demo
	 *
	 * @return the boolean
	 */
	boolean isDemoMode();

	/**
	 * Jahr.
	 *
	 * @return the jahr
	 */
	int getSteuerjahr();

	/**
	 * Redeclared so clone is public and callable through the interface. Object.clone is protected.
	 * Implementations may still throw CloneNotSupportedException.
	 */
	Object clone() throws CloneNotSupportedException;
}
