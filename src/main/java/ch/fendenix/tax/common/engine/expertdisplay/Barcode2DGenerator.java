package ch.fendenix.tax.common.engine.expertdisplay;

import java.io.Serializable;

/**
 * Produces the content of a 2D barcode from the data model of a request. Implementations are handed
 * through the session facades, hence serializable, and may be named in the model (attribute
 * "generator" of e-barcode2d-container), then they need a public no-argument constructor.
 */
public interface Barcode2DGenerator extends Serializable {

	byte[] generateData(ExpertDisplayModel.RequestContext requestContext);

	byte[] generateId(ExpertDisplayModel.RequestContext requestContext);

	byte getContentType();
}
