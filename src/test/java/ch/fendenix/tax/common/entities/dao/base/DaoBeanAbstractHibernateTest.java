/*
 * Runs a minimal DaoBeanAbstract subclass against Hibernate and an in-memory H2 database. Before
 * each test a new session factory with create-drop schema, one EntityManager and a KontoDao over
 * it are made, and all are closed afterwards, so every test starts with an empty table. tx runs
 * work inside a transaction and then clears the persistence context, so reads after it come from
 * the database rather than cached instances.
 */
package ch.fendenix.tax.common.entities.dao.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.entities.base.EntityAbstract;
import ch.fendenix.tax.common.transfer.failure.EntityNotFoundException;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A DaoBeanAbstract subclass on Hibernate (JPA 2.2) with an in-memory H2 database.
 */
class DaoBeanAbstractHibernateTest {

	@Entity
	public static class Konto extends EntityAbstract {
		private static final long serialVersionUID = 1L;

		@Id
		private Long id;
		private String bezeichnung;

		/**
		 * No-argument constructor for Hibernate to create instances when loading rows.
		 */
		protected Konto() {
		}

		Konto(Long id, String bezeichnung) {
			this.id = id;
			this.bezeichnung = bezeichnung;
		}
	}

	/**
	 * Supplies only the entity class and the EntityManager; the operations under test come from
	 * DaoBeanAbstract.
	 */
	static class KontoDao extends DaoBeanAbstract<Konto, Long> {
		private final EntityManager em;

		KontoDao(EntityManager em) {
			super(Konto.class);
			this.em = em;
		}

		@Override
		public EntityManager getEntityManager() {
			return em;
		}
	}

	private SessionFactory factory;
	private EntityManager em;
	private KontoDao dao;

	@BeforeEach
	void open() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and
		// create-drop builds the Konto table and drops it when the factory closes.
		factory = new Configuration()
			.addAnnotatedClass(Konto.class)
			.setProperty("hibernate.connection.url", "jdbc:h2:mem:daobean;DB_CLOSE_DELAY=-1")
			.setProperty("hibernate.hbm2ddl.auto", "create-drop")
			.buildSessionFactory();
		em = factory.createEntityManager();
		dao = new KontoDao(em);
	}

	@AfterEach
	void close() {
		em.close();
		factory.close();
	}

	private void tx(Consumer<KontoDao> work) {
		em.getTransaction().begin();
		work.accept(dao);
		em.getTransaction().commit();
		// Detaches everything so a later find reads what was committed instead of the instance
		// still held.
		em.clear();
	}

	@Test
	void persistFindListMergeRemove() {
		tx(d -> {
			d.persist(new Konto(1L, "Lohnkonto"));
			d.persist(new Konto(2L, "Sparkonto"));
			d.persist(new Konto(3L, "Depot"));
		});
		assertEquals("Sparkonto", dao.find(2L).bezeichnung);
		assertTrue(dao.exist(3L));
		// From ids 1 to 3, list(1, 5) skips one row and returns 2 and 3, and list(0, 1) returns
		// one row; ids are sorted as row order is not fixed.
		assertEquals(List.of(2L, 3L), dao.list(1, 5).stream().map(k -> k.id).sorted().collect(Collectors.toList()));
		assertEquals(1, dao.list(0, 1).size());

		// A new instance with existing id 2 is merged and overwrites that row.
		tx(d -> d.merge(new Konto(2L, "Sparkonto Plus")));
		assertEquals("Sparkonto Plus", dao.find(2L).bezeichnung);

		tx(d -> d.remove(1L));
		assertFalse(dao.exist(1L));
		assertEquals(2, dao.list(0, 10).size());
	}

	@Test
	void findOfMissingKeyThrowsWhileSearchReturnsNull() {
		// find and remove throw for an unknown key, while search returns null.
		assertThrows(EntityNotFoundException.class, () -> dao.find(99L));
		assertNull(dao.search(99L));
		assertThrows(EntityNotFoundException.class, () -> dao.remove(99L));
	}
}
