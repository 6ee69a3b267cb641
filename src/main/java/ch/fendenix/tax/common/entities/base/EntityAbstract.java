package ch.fendenix.tax.common.entities.base;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/**
 * Base class of all JPA entities handled by the generic DAOs (GenericDao, DaoBeanAbstract). It maps
 * no columns of its own; each entity declares its id and fields.
 */
@MappedSuperclass
public abstract class EntityAbstract implements Serializable {

	private static final long serialVersionUID = 1L;
}
