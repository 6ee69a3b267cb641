package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;

/**
 * A system event sent by the application server: type 1 reloads the engines, 2 the resources,
 * 3 the system state.
 */
public class SystemEventDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int type;

	public SystemEventDTO(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
