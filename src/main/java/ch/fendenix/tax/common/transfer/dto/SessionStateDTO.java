package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;

/**
 * The state of a tax session: whether the user has accepted the usage conditions and whether
 * data was imported.
 */
public class SessionStateDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int state;

	public SessionStateDTO(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
