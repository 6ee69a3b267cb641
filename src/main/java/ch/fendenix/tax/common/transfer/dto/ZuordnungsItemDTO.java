package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;

/**
 * A mapping entry of the taxpayer's data.
 */
public class ZuordnungsItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
