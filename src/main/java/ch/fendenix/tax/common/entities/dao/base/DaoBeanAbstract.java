/*
 * Implements the generic DAO operations on a JPA EntityManager that each subclass supplies through
 * getEntityManager. The entity class given to the constructor drives lookups and list queries.
 * find throws EntityNotFoundException when nothing matches, while search returns null and exist
 * returns false. remove looks the entity up through find, so removing an absent key throws too.
 */
package ch.fendenix.tax.common.entities.dao.base;

import ch.fendenix.tax.common.entities.base.EntityAbstract;
import ch.fendenix.tax.common.transfer.failure.EntityNotFoundException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/** Diese Abstract Klasse wird fuer Standardmassig implementierter Dao Methoden verwendet.
 *
 * */
public abstract class DaoBeanAbstract<E extends EntityAbstract, PK> implements GenericDao<E, PK> {
	/**
	 * Both EntityManager.find and the list query use this class, so it decides which entity type
	 * every read targets.
	 */
	private final Class<? extends E> entityClass;
	public DaoBeanAbstract(Class<? extends E> entityClass) {
		this.entityClass = entityClass;
	}
	@Override
	public E persist(E entity) {
		getEntityManager().persist(entity);
		return entity;
	}

	@Override
	public E merge(E entity) {
		E entityMerged = getEntityManager().merge(entity);
		return entityMerged;
	}

	@Override
	public void remove(PK primaryKey) {
		getEntityManager().remove(find(primaryKey));
	}

	@Override
	public E find(PK primaryKey) {
		E result = getEntityManager().find(entityClass, primaryKey);
		if (result == null){
			throw new EntityNotFoundException(entityClass, primaryKey);
		}
		return result;
	}

	@Override
	public E search(PK primaryKey) {
		return getEntityManager().find(entityClass, primaryKey);
	}

	@Override
	public List<E> list(int startPosition, int pageSize) {
		// startPosition is the zero-based first row and pageSize the row cap, so (20, 10) returns
		// at most rows 20 to 29.
		return getEntityManager().createQuery("from " + entityClass.getName()).setFirstResult(startPosition)
			.setMaxResults(pageSize).getResultList();
	}

	@Override
	public boolean exist(PK primaryKey) {
		return getEntityManager().find(entityClass, primaryKey) != null;
	}

	@Override
	public abstract EntityManager getEntityManager();

	protected E getSingleResult(Query q) {
		// The limit stays set on the caller's Query; an empty result yields null, where
		// Query.getSingleResult would throw.
		q.setMaxResults(1);
		@SuppressWarnings("unchecked")
		List<E> results = q.getResultList();

		if (results.isEmpty()) {
			return null;
		}
		return results.get(0);
	}
}
