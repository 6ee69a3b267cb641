/*
 * Gives data access subclasses one shared JDBC connection, obtained either from a DataSource or
 * from a Connection passed in directly. New connections are wrapped in a JAMon monitoring proxy.
 * getSQLCall reuses the held connection while it is open and otherwise opens and stores a new one.
 * closeConnection releases it, and finalize closes one left open.
 */
package ch.fendenix.tax.common.integration.util;

import ch.fendenix.tax.common.integration.util.failure.StorageException;

import com.jamonapi.proxy.MonProxyFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DAOBase {
	
	private static final Logger LOG = LoggerFactory.getLogger(DAOBase.class);
	
	private DataSource ds;
	/**
	 * Held connection shared by getSQLCall and closeConnection; null until first use or after
	 * closing.
	 */
	private Connection con;

	public DAOBase(DataSource ds) {
		setDataSource(ds);
	}
	
	protected DAOBase(){
		
	}

	public DAOBase(Connection con) {
		setConnection(con);
	}

	protected void setConnection(Connection con) {
		this.con = con;
	}

	protected void setDataSource(DataSource ds) {
		this.ds = ds;
	}

	@SuppressFBWarnings(
		value = { "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING" },
		justification = "Kann nicht von aussen aufgerufen werden"
	)
	protected SQLCall getSQLCall(String statement) {
		try {
			if (con != null && !con.isClosed()) {
				return new SQLCall(con, statement);
			}
			else {
				// Replaces a missing or closed connection and keeps it, so later calls share it
				// until closeConnection.
				con = MonProxyFactory.monitor(ds.getConnection());
				return new SQLCall(con, statement);

			}
		}
		catch (SQLException e) {
			throw new StorageException("SQL Exception while fetching the database connection", e);
		}
	}

	/**
	 * Unlike getSQLCall, a newly opened connection is returned without being stored, so the caller
	 * must close it; on SQLException null is returned instead of an exception.
	 */
	protected Connection getConnection() {
		if (con != null) {
			return con;
		}
		try {
			return MonProxyFactory.monitor(ds.getConnection());
		} catch (SQLException e) {
			LOG.error("Could not get connection", e);
			return null;
		}
	}

	protected void closeConnection() {
		try {
			// Only closes when a DataSource is set, so a connection passed through the Connection
			// constructor stays open for its supplier.
			if (con != null && ds != null) {
				con.close();
				con = null;
			}
		} catch (SQLException e) {
			LOG.error("Could not close connection", e);


		}
	}

	/**
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
	
		if(con != null && !con.isClosed()){
			LOG.warn(this + ": Closing a connection for you. Please ensure to close them yourself!");
			closeConnection();
		}
		super.finalize();
	}

	protected DataSource getDataSource() {
		return ds;

	}

}
