package ch.fendenix.tax.common.entities.dao.base;

import ch.fendenix.tax.common.entities.base.EntityAbstract;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * Diese Klasse stellt die grundlegenden Methoden fuer DB persistenz Access dar, welche sicher in
 * jedem sinnvollen entity gebraucht werden.
 */
public interface GenericDao<E extends EntityAbstract, PK> {
	E persist(E entity);

	/**
	 * Callers should continue with the returned instance. In DaoBeanAbstract this is the result of
	 * EntityManager.merge.
	 */
	E merge(E entity);

	void remove(PK primaryKey);

	E search(PK primaryKey);

	/**
	 * In DaoBeanAbstract, find throws on a missing key while search returns null.
	 */
	E find(PK primaryKey);

	List<E> list(int startPosition, int pageSize);

	boolean exist(PK primaryKey);

	EntityManager getEntityManager();

}
