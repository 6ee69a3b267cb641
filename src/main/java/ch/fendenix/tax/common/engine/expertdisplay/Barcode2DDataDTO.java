package ch.fendenix.tax.common.engine.expertdisplay;

import java.io.Serializable;

/**
 * The content of a 2D barcode as a {@link Barcode2DGenerator} produced it: the data bytes, the id of the
 * barcode file (at least 4 bytes for the DVB scan header) and the content type.
 */
public class Barcode2DDataDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] data;

	private final byte[] id;

	private final byte contentType;

	public Barcode2DDataDTO(final byte[] data, final byte[] id, final byte contentType) {
		this.data = data;
		this.id = id;
		this.contentType = contentType;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getId() {
		return id;
	}

	public byte getContentType() {
		return contentType;
	}
}
