package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;

/**
 * A security (Valor) as it is stored in the master data.
 */
public class ValorDatabaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
