package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;

/**
 * A security (Valor) as the administration deploys it for a tax year.
 */
public class ValorDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
