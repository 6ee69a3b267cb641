/*
 * Exercises DAOBase and SQLCall against a named in-memory H2 database rebuilt before each test
 * with a person table, a konto table pointing at person, and a before-delete trigger on person.
 * PersonDao obtains each SQLCall from getSQLCall, binds values with add calls in placeholder
 * order, runs it, reads columns with get calls in select order, and closes it through
 * try-with-resources; the DAO's connection is closed after each test. The tests cover a full row
 * round trip, how delete and insert failures map to exceptions, and addNumber binding.
 */
package ch.fendenix.tax.common.integration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.fendenix.tax.common.integration.util.failure.IntegrityConstraintException;
import ch.fendenix.tax.common.integration.util.failure.StorageException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.h2.api.Trigger;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * DAOBase and SQLCall against an in-memory H2 database, written as the server module writes its DAOs.
 */
class DAOBaseSqlCallTest {

	/**
	 * A record compares by value, so assertEquals checks a whole row at once.
	 */
	record Person(String name, boolean aktiv, BigDecimal saldo) {
	}

	static class PersonDao extends DAOBase {

		PersonDao(DataSource ds) {
			super(ds);
		}

		int insert(int id, String name, boolean aktiv, BigDecimal saldo) {
			try (SQLCall call = getSQLCall("insert into person (id, name, aktiv, saldo) values (?, ?, ?, ?)")) {
				// Add calls take no index and must follow the order of the ? placeholders.
				call.addInt(id);
				call.addString(name);
				call.addBoolean(aktiv);
				call.addBigDecimal(saldo);
				return call.executeUpdate();
			}
		}

		Person find(int id) {
			try (SQLCall call = getSQLCall("select name, aktiv, saldo from person where id = ?")) {
				call.addInt(id);
				call.executeSelect();
				// Getters read name, aktiv and saldo in select order; null when no row matches.
				return call.next() ? new Person(call.getString(), call.getBoolean(), call.getBigDecimal()) : null;
			}
		}

		int rename(int id, String name, boolean aktiv) {
			try (SQLCall call = getSQLCall("update person set name = ?, aktiv = ? where id = ?")) {
				call.addString(name);
				call.addBoolean(aktiv);
				// The id is bound last because its placeholder comes third.
				call.addInt(id);
				return call.executeUpdate();
			}
		}

		int delete(Object id) throws IntegrityConstraintException {
			try (SQLCall call = getSQLCall("delete from person where id = ?")) {
				// addObject accepts any value, which lets a test pass a string where an int is
				// expected.
				call.addObject(id);
				return call.executeDelete();
			}
		}
	}

	/**
	 * Refuses the delete of a person that an account still names, with the standard SQLState 23000
	 * (H2 itself reports a foreign key violation as 23503).
	 */
	public static class RefuseReferencedPerson implements Trigger {
		@Override
		public void fire(Connection con, Object[] oldRow, Object[] newRow) throws SQLException {
			try (PreparedStatement ps = con.prepareStatement("select 1 from konto where person_id = ?")) {
				// oldRow[0] is the id, the first column of person.
				ps.setObject(1, oldRow[0]);
				if (ps.executeQuery().next()) {
					// A remaining konto row aborts the delete with SQLState 23000.
					throw new SQLException("person is still referenced", "23000");
				}
			}
		}
	}

	private JdbcDataSource ds;
	private PersonDao dao;

	@BeforeEach
	void createTables() throws Exception {
		ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the database after this setup connection closes, so the DAO's
		// own connection sees the tables.
		ds.setURL("jdbc:h2:mem:daobase;DB_CLOSE_DELAY=-1");
		try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
			// The database outlives each test, so everything is dropped first.
			st.execute("drop all objects");
			st.execute("create table person (id int primary key, name varchar(40), aktiv char(1), saldo decimal(12,2))");
			st.execute("create table konto (id int primary key, person_id int references person(id))");
			// H2 creates the trigger from its class name, which is why the trigger class is public
			// and static.
			st.execute("create trigger refuse_referenced before delete on person for each row call \""
				+ RefuseReferencedPerson.class.getName() + "\"");
		}
		dao = new PersonDao(ds);
	}

	@AfterEach
	void close() {
		dao.closeConnection();
	}

	@Test
	void insertSelectUpdateDelete() throws Exception {
		// The name goes in with spaces and comes back without them, so SQLCall trims strings on
		// one of the two sides.
		assertEquals(1, dao.insert(1, " Anna ", true, new BigDecimal("100.50")));
		assertEquals(new Person("Anna", true, new BigDecimal("100.50")), dao.find(1));
		// booleans are kept as the strings "1" / "0"
		assertEquals("1", rawAktiv(1));

		assertEquals(1, dao.rename(1, "Berta", false));
		assertEquals(new Person("Berta", false, new BigDecimal("100.50")), dao.find(1));
		assertEquals("0", rawAktiv(1));

		// A repeated delete finds no row and returns 0 instead of failing.
		assertEquals(1, dao.delete(1));
		assertNull(dao.find(1));
		assertEquals(0, dao.delete(1));
	}

	@Test
	void deleteOfReferencedRowIsAnIntegrityConstraintOtherFailuresAreStorageExceptions() throws Exception {
		dao.insert(1, "Anna", true, BigDecimal.ONE);
		try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
			st.execute("insert into konto values (10, 1)");
		}
		// The trigger's SQLState 23000 surfaces as IntegrityConstraintException and the row stays.
		assertThrows(IntegrityConstraintException.class, () -> dao.delete(1));
		assertEquals("Anna", dao.find(1).name());

		// A value that cannot be converted to the id column, and a second insert with id 1, both
		// end as StorageException.
		assertThrows(StorageException.class, () -> dao.delete("keine Zahl"));
		assertThrows(StorageException.class, () -> dao.insert(1, "doppelt", false, BigDecimal.ONE));
	}

	@Test
	void addNumberBindsAShortAndABigDecimalWithTheirValues() {
		// The test obtains the call from the DAO directly, as the two share a package.
		try (SQLCall call = dao.getSQLCall("insert into person (id, name, aktiv, saldo) values (?, ?, ?, ?)")) {
			// A Short fills the int id and a BigDecimal 12.50 fills saldo, read back equal at
			// scale 2.
			call.addNumber(Short.valueOf((short) 2));
			call.addString("Anna");
			call.addBoolean(true);
			call.addNumber(new BigDecimal("12.50"));
			call.executeUpdate();
		}
		assertEquals(new Person("Anna", true, new BigDecimal("12.50")), dao.find(2));
	}

	private String rawAktiv(int id) throws Exception {
		// Reads the stored column text directly, bypassing SQLCall's boolean conversion.
		try (Connection con = ds.getConnection(); Statement st = con.createStatement();
			ResultSet rs = st.executeQuery("select aktiv from person where id = " + id)) {
			rs.next();
			return rs.getString(1);
		}
	}
}
