package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;

/**
 * A receipt (Beleg) attached to a tax session.
 */
public class BelegDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
