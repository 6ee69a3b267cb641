package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;

/**
 * The state of the system as the application server keeps it.
 */
public class SystemStateDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
