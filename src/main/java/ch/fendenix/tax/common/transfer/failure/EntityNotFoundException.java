package ch.fendenix.tax.common.transfer.failure;

/**
 * Unchecked: no entity of the given class is stored under the primary key.
 */
public class EntityNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EntityNotFoundException(Class<?> entityClass, Object primaryKey) {
		super(entityClass.getSimpleName() + " not found: " + primaryKey);
	}
}
