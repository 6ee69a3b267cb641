/*
 * Marker type for hint parameters; extending Serializable lets hints that carry them serialize.
 */
package ch.fendenix.tax.common.engine.persistence;

import java.io.Serializable;

public interface PersistenceParam extends Serializable {

}
