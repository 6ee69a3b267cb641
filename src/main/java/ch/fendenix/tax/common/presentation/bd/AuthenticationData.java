package ch.fendenix.tax.common.presentation.bd;

import java.io.Serializable;

/**
 * The credentials of a login through {@link TmoSession#login(AuthenticationData)}, handed unchanged
 * to the session facade of the application server, which alone reads and checks them.
 */
public class AuthenticationData implements Serializable {

	private static final long serialVersionUID = 1L;
}
