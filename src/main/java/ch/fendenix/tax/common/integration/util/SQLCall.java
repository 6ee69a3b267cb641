/*
 * Wraps one JDBC PreparedStatement, prepared from a SQL string on a connection the caller
 * supplies, with typed methods that bind parameters, run the statement and read the result rows. A
 * single counter, currentPosition, serves both sides. Each add call binds at the next placeholder
 * index, and after executeSelect or next each positional get call reads the next column. Calls
 * must therefore follow placeholder order, then column order. Every bound value is also recorded
 * in a list that dumpSql renders into error messages. Most SQLExceptions first release the result
 * set and statement through cleanup and are then rethrown as StorageException.
 */
package ch.fendenix.tax.common.integration.util;

import ch.fendenix.tax.common.integration.util.failure.IntegrityConstraintException;
import ch.fendenix.tax.common.integration.util.failure.StorageException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Closeable;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class encapsulates all SQL Access
 *
 */
public class SQLCall implements Closeable {

	private static final Logger LOG = LoggerFactory.getLogger(SQLCall.class);

	/**
	 * Used only in error and log messages; the statement itself is prepared once, in the
	 * constructor.
	 */
	private final @NonNull String sql;
	/**
	 * Log-only record of every bound value in binding order, read by dumpSql; binary values are
	 * stored as short descriptive strings instead of their content.
	 */
	private final @NonNull List<Object> params = new ArrayList<>(20);
	private final @NonNull PreparedStatement stmt;
	private final @NonNull Connection sqlConnection;
	/**
	 * Set by executeSelect and cleared by cleanup after a successful close; every getter asserts
	 * it is non-null, so reads before executeSelect fail that assertion when assertions are
	 * enabled.
	 */
	private @Nullable ResultSet result = null;
	/**
	 * 1-based JDBC index shared by binding and reading: each add or positional get post-increments
	 * it, and executeSelect and next reset it to 1. For example, after three parameters are bound
	 * it is 4; executeSelect sets it back to 1, so getString then getInt read columns 1 and 2.
	 */
	private int currentPosition = 1;

	/**
	 * Prepares the statement at once. If preparing fails, the connection passed in is closed
	 * before StorageException is thrown, so the caller must not reuse it.
	 */
	@SuppressWarnings("PMD.CloseResource")
	@SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
	public SQLCall(@NonNull final Connection sqlConnection, @NonNull final String statement) {
		this.sqlConnection = sqlConnection;
		try {
			sql = statement;
			stmt = sqlConnection.prepareStatement(statement);
		} catch (SQLException se) {
			try {
				sqlConnection.close();
			} catch (SQLException se2) {
				// The close failure is only logged, so the StorageException below still carries
				// the original prepare failure as its cause.
				LOG.error("failed to close SQL connection @{}", statement, se2);
			}
			throw new StorageException("could not create statement:" + statement, se);
		}
	}

	/**
	 * Records the value for the log before binding; null is bound through setNull, which needs an
	 * explicit SQL type, here VARCHAR.
	 */
	public void addString(@Nullable final String value) {
		try {
			params.add(value);
			if (value != null) {
				// The index is post-incremented while the argument is evaluated, before setString
				// runs, so when setString throws, currentPosition-1 in the message is the failed
				// placeholder: a failure on the first parameter reports position 1.
				stmt.setString(currentPosition++, value);
			} else {
				stmt.setNull(currentPosition++, java.sql.Types.VARCHAR);
			}
		} catch (SQLException se) {
			// cleanup closes the result set and statement before the rethrow, so after any binding
			// failure this SQLCall cannot run its statement.
			cleanup();
			throw new StorageException("exception while setting string at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	/**
	 * Primitive variant: the value is boxed only for the log list, and there is no null case.
	 */
	public void addInt(final int value) {
		try {
			params.add(Integer.valueOf(value));
			stmt.setInt(currentPosition++, value);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while setting string at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	/**
	 * Null becomes SQL NULL typed INTEGER; otherwise the unboxed value is bound as in addInt.
	 */
	public void addInteger(@Nullable final Integer value) {
		try {
			params.add(value);
			if (value != null) {
				stmt.setInt(currentPosition++, value.intValue());
			} else {
				stmt.setNull(currentPosition++, java.sql.Types.INTEGER);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while setting string at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	/**
	 * Null becomes SQL NULL typed BIGINT, the JDBC type for Java long.
	 */
	public void addLong(@Nullable final Long value) {
		try {
			params.add(value);
			if (value != null) {
				stmt.setLong(currentPosition++, value.longValue());
			} else {
				stmt.setNull(currentPosition++, java.sql.Types.BIGINT);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while setting string at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	/**
	 * Null becomes SQL NULL typed DOUBLE.
	 */
	public void addDoubleObject(@Nullable final Double value) {
		try {
			params.add(value);
			if (value != null) {
				stmt.setDouble(currentPosition++, value.doubleValue());
			} else {
				stmt.setNull(currentPosition++, java.sql.Types.DOUBLE);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while setting string at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	/**
	 * Null becomes SQL NULL typed FLOAT.
	 */
	public void addFloatObject(@Nullable final Float value) {
		try {
			params.add(value);
			if (value != null) {
				stmt.setFloat(currentPosition++, value.floatValue());
			} else {
				stmt.setNull(currentPosition++, java.sql.Types.FLOAT);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while setting string at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	/**
	 * Chooses the setter by runtime type, checked in the order Integer, Long, Float, Double. For
	 * example, a Long 5 goes to setLong. Null is bound as NULL typed DOUBLE, whatever column it
	 * targets.
	 */
	@Deprecated
	public void addNumber(@Nullable final Number value) {
		try {
			params.add(value);
			if (value instanceof Integer) {
				stmt.setInt(currentPosition++, value.intValue());
			} else if (value instanceof Long) {
				stmt.setLong(currentPosition++, value.longValue());
			} else if (value instanceof Float) {
				stmt.setFloat(currentPosition++, value.floatValue());
			} else if (value instanceof Double) {
				stmt.setDouble(currentPosition++, value.doubleValue());
			} else if (value != null) {
				// Every other Number subtype, BigDecimal and Short included, is bound as an object.
				stmt.setObject(currentPosition++, value);
			} else {
				stmt.setNull(currentPosition++, java.sql.Types.DOUBLE);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while setting Number at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	/**
	 * Leaves the SQL type mapping, for null as well, to the driver's setObject.
	 */
	public void addObject(@Nullable final Object value) {
		try {
			params.add(value);
			stmt.setObject(currentPosition++, value);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while setting object at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	/**
	 * Null is bound as NULL typed DATE.
	 */
	public void addDate(final java.sql.Date value) {
		try {
			params.add(value);
			if (value != null) {
				// Binds a new Date built from the same milliseconds, so the bound value is a
				// distinct instance from the caller's object.
				java.sql.Date d = new java.sql.Date(value.getTime());
				stmt.setDate(currentPosition++, d);
			} else {
				stmt.setNull(currentPosition++, java.sql.Types.DATE);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while setting date at position " + (currentPosition-1) + " value=" + value + " @" + dumpSql(), se);
		}
	}

	/**
	 * Accepts any java.util.Date and converts it through its epoch milliseconds into a Timestamp,
	 * so the bound value has at most millisecond precision; null becomes NULL typed TIMESTAMP.
	 */
	public void addTimestamp(final java.util.@Nullable Date dateTime) {
		try {
			params.add(dateTime);
			if (dateTime != null) {
				java.sql.Timestamp t = new Timestamp(dateTime.getTime());
				stmt.setTimestamp(currentPosition++, t);
			} else {
				stmt.setNull(currentPosition++, java.sql.Types.TIMESTAMP);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while setting date at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public void addDouble(final double value) {
		try {
			params.add(Double.valueOf(value));
			stmt.setDouble(currentPosition++, value);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while setting double at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	/**
	 * Passes null straight to setBigDecimal instead of calling setNull.
	 */
	public void addBigDecimal(@Nullable final BigDecimal value) {
		try {
			params.add(value);
			stmt.setBigDecimal(currentPosition++, value);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while setting bigdecimal at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	/**
	 * Booleans are stored as the strings "1" and "0". getBoolean and getBooleanObject read only
	 * "1" as true, so values written here read back unchanged.
	 */
	public void addBoolean(final boolean value) {
		try {
			params.add(Boolean.valueOf(value));
			String s = value? "1": "0";
			stmt.setString(currentPosition++, s);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while setting boolean at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	/**
	 * Only the null branch adds to params, because the non-null branch delegates to addBoolean,
	 * which records the value itself. Each placeholder therefore gets exactly one log entry.
	 */
	public void addBooleanObject(@Nullable Boolean value) {
		if (value == null) {
			params.add(value);
			try {
				// NULL is typed VARCHAR to match the string encoding that addBoolean writes.
				stmt.setNull(currentPosition++, java.sql.Types.VARCHAR);
			} catch (SQLException se) {
				cleanup();
				throw new StorageException("exception while setting boolean at position " + (currentPosition-1) + " @" + dumpSql(), se);
			}
		}
		else {
			addBoolean(value);
		}
	}

	public void addBytes(byte[] value) {
		// Only the array length goes into the log list, for example "[1024]" for 1024 bytes, so
		// binary content never appears in messages.
		params.add("[" + (value == null ? "null" : String.valueOf(value.length)) + "]");
		try {
			// Null binds NULL typed BLOB; every other binary binder below does the same.
			if (value == null) {
				stmt.setNull(currentPosition++, java.sql.Types.BLOB);
			}
			else {
				stmt.setBytes(currentPosition++, value);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while setting bindary data at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public void addBinaryStream(@Nullable final InputStream value) {
		// The stream is logged by its toString, not by its content.
		params.add("[BinaryStream:" + (value == null ? "null" : String.valueOf(value)) + "]");
		try {
			if (value == null) {
				stmt.setNull(currentPosition++, java.sql.Types.BLOB);
			} else {
				stmt.setBinaryStream(currentPosition++, value);
			}
		} catch (SQLException e) {
			cleanup();
			throw new StorageException("exception while setting binarystream at position " + (currentPosition-1) + " @" + dumpSql(), e);
		}
	}

	public void addBinaryStream(@Nullable final InputStream value, final long length) {
		// Passes the length to the driver and appends it to the log entry after a slash, for
		// example "[BinaryStream:<stream>/2048]".
		params.add("[BinaryStream:" + (value == null ? "null" : String.valueOf(value)) + '/' + length + ']');
		try {
			if (value == null) {
				stmt.setNull(currentPosition++, java.sql.Types.BLOB);
			} else {
				stmt.setBinaryStream(currentPosition++, value, length);
			}
		} catch (SQLException e) {
			cleanup();
			throw new StorageException("exception while setting binarystream(" + length + ") at position " + (currentPosition-1) + " @" + dumpSql(), e);
		}
	}

	public void addBlob(@Nullable final Blob value) {
		// The Blob is logged by its toString; its bytes are not read here.
		params.add("[Blob:" + (value == null ? "null" : String.valueOf(value)) + "]");
		try {
			if (value == null) {
				stmt.setNull(currentPosition++, java.sql.Types.BLOB);
			} else {
				stmt.setBlob(currentPosition++, value);
			}
		} catch (SQLException e) {
			cleanup();
			throw new StorageException("exception while setting blob at position " + (currentPosition-1) + " @" + dumpSql(), e);
		}
	}

	public void addBlob(@Nullable final InputStream value) {
		// Binds the stream through setBlob, so the driver sends it as a BLOB parameter rather than
		// as a binary stream.
		params.add("[Blob/Inputstream:" + (value == null ? "null" : String.valueOf(value)) + "]");
		try {
			if (value == null) {
				stmt.setNull(currentPosition++, java.sql.Types.BLOB);
			} else {
				stmt.setBlob(currentPosition++, value);
			}
		} catch (SQLException e) {
			cleanup();
			throw new StorageException("exception while setting blob/inputstream at position " + (currentPosition-1) + " @" + dumpSql(), e);
		}
	}

	public void addBlob(@Nullable final InputStream value, long length) {
		// Same as the one-argument stream variant, with the length passed to setBlob and added to
		// the log entry.
		params.add("[Blob/Inputstream:" + (value == null ? "null" : String.valueOf(value)) + '/' + length + ']');
		try {
			if (value == null) {
				stmt.setNull(currentPosition++, java.sql.Types.BLOB);
			} else {
				stmt.setBlob(currentPosition++, value, length);
			}
		} catch (SQLException e) {
			cleanup();
			throw new StorageException("exception while setting blob/inputstream at position " + (currentPosition-1) + " @" + dumpSql(), e);
		}
	}


	/**
	 * Runs the statement with executeUpdate and returns the affected row count. SQLSTATE 23000 is
	 * the standard class for integrity constraint violations; it becomes the checked
	 * IntegrityConstraintException, and any other state becomes StorageException. Neither path
	 * calls cleanup, and the messages carry only the SQL text, not the bound parameters.
	 */
	public int executeDelete() throws IntegrityConstraintException {
		try {
			return stmt.executeUpdate();
		} catch (SQLException se) {
			String sqlState = se.getSQLState(); // Object Reference remains in table; delete not allowed
			if ("23000".equals(sqlState)) {
				throw new IntegrityConstraintException("data can not be removed for @" + sql, se);
			}
			throw new StorageException("exception while executing update for @" + sql, se);
		}
	}

	/**
	 * Returns the driver's update count. Unlike executeDelete, every failure here releases
	 * resources and reports the bound parameters through dumpSql.
	 */
	public int executeUpdate() {
		try {
			return stmt.executeUpdate();
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while executing executeUpdate() @" + dumpSql(), se);
		}
	}

	/**
	 * Replaces result with the new result set. It resets currentPosition, which after binding
	 * points past the last parameter, so the first positional getter reads column 1.
	 */
	public void executeSelect() {
		try {
			result = stmt.executeQuery();
			currentPosition = 1;
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while executing executeSelect() @" + dumpSql(), se);
		}
	}

	/**
	 * Moves to the next row and resets currentPosition, so positional getters start again at
	 * column 1 on each row. When no row remains, cleanup closes the result set and statement at
	 * once, so resources are released as soon as iteration ends. No getter may be called after
	 * that.
	 */
	public boolean next() {
		assert result != null;
		try {
			boolean next = result.next();
			if (!next) {
				cleanup();
			}
			currentPosition = 1;
			return next;
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while executing next() @" + dumpSql(), se);
		}
	}

	/**
	 * Reads every column of the current row by index, from 1 to getColumnCount; for example, a
	 * three-column row yields a list of three objects. It neither uses nor moves currentPosition.
	 */
	public @NonNull List<Object> getLine() {
		assert result != null;
		try {
			int cols = result.getMetaData().getColumnCount();
			ArrayList<Object> ret = new ArrayList<>(cols);
			for (int i = 1; i < cols + 1; i++) {
				ret.add(result.getObject(i));
			}
			return ret;
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while retreiving objects @" + dumpSql(), se);
		}
	}

	/**
	 * Reads the next positional column and trims it, so " ab " comes back as "ab"; a NULL column
	 * stays null.
	 */
	public @Nullable String getString() {
		assert result != null;
		try {
			String s = result.getString(currentPosition++);
			return s == null ? null : s.trim();
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting string at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	/**
	 * Name-based getters read the named column and leave currentPosition unchanged, so they can be
	 * mixed with positional ones without shifting them.
	 */
	public @Nullable String getString(@NonNull final String name) {
		assert result != null;
		try {
			String s = result.getString(name);
			return s == null ? null : s.trim();
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting string with columnname " + name + " @" + dumpSql(), se);
		}
	}

	/**
	 * Reads by column name and throws NullPointerException when the column is NULL; the other
	 * getRequired methods follow the same rule.
	 */
	public @NonNull String getRequiredString(final String text) {
		return Objects.requireNonNull(getString(text));
	}

	/**
	 * Follows JDBC and returns 0 for a NULL column; use getInteger or wasNull to tell NULL from a
	 * real 0.
	 */
	public int getInt() {
		assert result != null;
		try {
			return result.getInt(currentPosition++);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting int at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public int getInt(@Nullable final String name) {
		assert result != null;
		try {
			return result.getInt(name);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting int with columnname " + name + " @" + dumpSql(), se);
		}
	}

	public @Nullable Integer getInteger() {
		assert result != null;
		try {
			int res = result.getInt(currentPosition++);
			// getInt alone returns 0 for NULL, so wasNull must be checked right after the read,
			// since it refers to the last column read.
			if (result.wasNull()) {
				return null;
			} else {
				return Integer.valueOf(res);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting int at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public @Nullable Integer getInteger(@NonNull final String name) {
		assert result != null;
		try {
			int res = result.getInt(name);
			if (result.wasNull()) {
				return null;
			} else {
				return Integer.valueOf(res);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting int with columnname " + name + " @" + dumpSql(), se);
		}
	}

	public @NonNull Integer getRequiredInteger(@NonNull final String name) {
		return Objects.requireNonNull(getInteger(name));
	}

	public @Nullable Long getLong() {
		assert result != null;
		try {
			long res = result.getLong(currentPosition++);
			if (result.wasNull()) {
				return null;
			} else {
				return Long.valueOf(res);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting int at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public @Nullable Long getLong(@NonNull final String name) {
		assert result != null;
		try {
			long res = result.getLong(name);
			if (result.wasNull()) {
				return null;
			} else {
				return Long.valueOf(res);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting int with columnname " + name + " @" + dumpSql(), se);
		}
	}

	public @NonNull Long getRequiredLong(@NonNull final String name) {
		return Objects.requireNonNull(getLong(name));
	}

	public @Nullable Float getFloatObject() {
		assert result != null;
		try {
			// Reads the column as a double and narrows it to float, so the value is rounded to
			// float precision; 0.1, for example, becomes the nearest float.
			double res = result.getDouble(currentPosition++);
			if (result.wasNull()) {
				return null;
			} else {
				return Float.valueOf((float) res);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting float at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public @Nullable Float getFloatObject(@NonNull final String name) {
		assert result != null;
		try {
			double res = result.getDouble(name);
			if (result.wasNull()) {
				return null;
			} else {
				return Float.valueOf((float)res);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting float with columnname " + name + " @" + dumpSql(), se);
		}
	}

	public @NonNull Float getRequiredFloatObject(@NonNull final String name) {
		return Objects.requireNonNull(getFloatObject(name));
	}

	/**
	 * Uses wasNull in the same way as getInteger to return null instead of 0.0.
	 */
	public @Nullable Double getDoubleObject() {
		assert result != null;
		try {
			double res = result.getDouble(currentPosition++);
			if (result.wasNull()) {
				return null;
			} else {
				return Double.valueOf(res);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting double at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public @Nullable Double getDoubleObject(@NonNull final String name) {
		assert result != null;
		try {
			double res = result.getDouble(name);
			if (result.wasNull()) {
				return null;
			} else {
				return Double.valueOf(res);
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting double with columnname " + name + " @" + dumpSql(), se);
		}
	}

	public @NonNull Double getRequiredDoubleObject(@NonNull final String name) {
		return Objects.requireNonNull(getDoubleObject(name));
	}

	/**
	 * Returns a fresh Date built from the same milliseconds rather than the driver's object, or
	 * null for NULL.
	 */
	public java.sql.Date getDate() {
		assert result != null;
		try {
			java.sql.Date res = result.getDate(currentPosition++);
			if (res == null) {
				return null;
			} else {
				return new java.sql.Date(res.getTime());
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting date at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public java.sql.Date getDate(@NonNull final String name) {
		assert result != null;
		try {
			java.sql.Date res = result.getDate(name);
			if (res == null) {
				return null;
			} else {
				return new java.sql.Date(res.getTime());
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting date with columnname " + name + " @" + dumpSql(), se);
		}
	}

	public @Nullable Boolean getBooleanObject() {
		assert result != null;
		try {
			// Only "1" maps to TRUE; NULL and any other text map to FALSE, so the result is never
			// null.
			if ("1".equals(result.getString(currentPosition++))) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting date at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public @Nullable Boolean getBooleanObject(@NonNull final String name) {
		assert result != null;
		try {
			if ("1".equals(result.getString(name))) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting date with columnname " + name + " @" + dumpSql(), se);
		}
	}

	public @NonNull Boolean getRequiredBooleanObject(@NonNull final String name) {
		return Objects.requireNonNull(getBooleanObject(name));
	}

	/**
	 * Returns whatever Java type the driver maps the next column to.
	 */
	public @Nullable Object getObject() {
		assert result != null;
		try {
			return result.getObject(currentPosition++);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting object at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public @Nullable Object getObject(@NonNull final String name) {
		assert result != null;
		try {
			return result.getObject(name);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting object with columnname " + name + " @" + dumpSql(), se);
		}
	}

	public @NonNull Object getRequiredObject(@NonNull final String name) {
		return Objects.requireNonNull(getObject(name));
	}

	/**
	 * Converts the driver's Timestamp to a plain java.util.Date through getTime, so any precision
	 * below one millisecond is dropped.
	 */
	public java.util.@Nullable Date getTimestamp() {
		assert result != null;
		try {
			java.sql.Timestamp res = result.getTimestamp(currentPosition++);
			if (res == null) {
				return null;
			} else {
				return new java.util.Date(res.getTime());
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting date at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public java.util.@Nullable Date getTimestamp(@NonNull final String name) {
		assert result != null;
		try {
			java.sql.Timestamp res = result.getTimestamp(name);
			if (res == null) {
				return null;
			} else {
				return new java.util.Date(res.getTime());
			}
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting date with columnname " + name + " @" + dumpSql(), se);
		}
	}

	public java.util.@NonNull Date getRequiredTimestamp(@NonNull final String name) {
		return Objects.requireNonNull(getTimestamp(name));
	}

	/**
	 * Returns 0 for a NULL column, as JDBC defines for primitive getters; the same holds for
	 * getDouble.
	 */
	public float getFloat() {
		assert result != null;
		try {
			return result.getFloat(currentPosition++);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting float at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public float getFloat(@NonNull final String name) {
		assert result != null;
		try {
			return result.getFloat(name);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting float with columnname " + name + " @" + dumpSql(), se);
		}
	}

	public double getDouble() {
		assert result != null;
		try {
			return result.getDouble(currentPosition++);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting double at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public double getDouble(@NonNull final String name) {
		assert result != null;
		try {
			return result.getDouble(name);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting double with columnname " + name + " @" + dumpSql(), se);
		}
	}

	public boolean getBoolean() {
		assert result != null;
		try {
			// Reads the "1"/"0" encoding written by addBoolean; NULL reads as false.
			return "1".equals(result.getString(currentPosition++));//$NON-NLS-1$
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting boolean at position " + (currentPosition - 1) + " @" + dumpSql(), se);
		}
	}

	public boolean getBoolean(@NonNull final String name) {
		assert result != null;
		try {
			return "1".equals(result.getString(name));//$NON-NLS-1$
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting boolean with columnname " + name + " @" + dumpSql(), se);
		}
	}

	/**
	 * Returns null for a NULL column, as the driver does.
	 */
	public @Nullable byte[] getBytes() {
		assert result != null;
		try {
			return result.getBytes(currentPosition++);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting binary data at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public @Nullable byte[] getBytes(@NonNull final String name) {
		assert result != null;
		try {
			return result.getBytes(name);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting binary data for name " + name + " @" + dumpSql(), se);
		}
	}

	public @NonNull byte[] getRequiredBytes(@NonNull final String name) {
		return Objects.requireNonNull(getBytes(name));
	}

	/**
	 * Returns the driver's Blob for the next column without copying it.
	 */
	public @Nullable Blob getBlob() {
		assert result != null;
		try {
			return result.getBlob(currentPosition++);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting blob data at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public @Nullable Blob getBlob(@NonNull final String name) {
		assert result != null;
		try {
			return result.getBlob(name);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting blob data for name " + name + " @" + dumpSql(), se);
		}
	}

	public @Nullable Blob getRequiredBlob(@NonNull final String name) {
		return Objects.requireNonNull(getBlob(name));
	}

	/**
	 * Returns the driver's stream for the next column; it is read from the open result set.
	 */
	public @Nullable InputStream getBinaryStream() {
		assert result != null;
		try {
			return result.getBinaryStream(currentPosition++);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting binary stream at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public @Nullable InputStream getBinaryStream(@NonNull final String name) {
		assert result != null;
		try {
			return result.getBinaryStream(name);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting binary stream for name " + name + " @" + dumpSql(), se);
		}
	}
	public @Nullable InputStream getRequiredBinaryStream(@NonNull final String name) {
		return Objects.requireNonNull(getBinaryStream(name));
	}

	/**
	 * Returns null for a NULL column, so the digits and scale come as the driver supplies them.
	 */
	public @Nullable BigDecimal getBigDecimal() {
		assert result != null;
		try {
			return result.getBigDecimal(currentPosition++);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting bigdecimal at position " + (currentPosition-1) + " @" + dumpSql(), se);
		}
	}

	public @Nullable BigDecimal getBigDecimal(@NonNull final String name) {
		assert result != null;
		try {
			return result.getBigDecimal(name);
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while getting bigdecimal with columnname " + name + " @" + dumpSql(), se);
		}
	}

	public @Nullable BigDecimal getRequiredBigDecimal(@NonNull final String name) {
		return Objects.requireNonNull(getBigDecimal(name));
	}

	/**
	 * Reports whether the last column read by any getter on this result was NULL, so it must be
	 * called right after that getter.
	 */
	public boolean wasNull() {
		assert result != null;
		try {
			return result.wasNull();
		} catch (SQLException se) {
			cleanup();
			throw new StorageException("exception while testing on null " + currentPosition + " @" + dumpSql(), se);
		}
	}


	/**
	 * Closes the result set and then the statement, but only while the connection is open; the
	 * connection itself is never closed here. A failure to close either one is logged and
	 * swallowed, so the caller's own StorageException still propagates. A failure of isClosed is
	 * logged and rethrown as RuntimeException.
	 */
	private void cleanup() {
		try {
			if (!sqlConnection.isClosed()) {
				if (result != null) {
					try {
						result.close();
						// Cleared only after a successful close, so later calls skip the result
						// set and close only the statement again.
						result = null;
					} catch (SQLException se) {
						LOG.error("failed to release resources of resource set: {}@{}", result, dumpSql(), se);
					}
				}
				try {
					stmt.close();
				} catch (SQLException se) {
					LOG.error("failed to release resources of prepared statement: {}@{}", stmt, dumpSql(), se);
				}
			}
		} catch (SQLException se) {
			LOG.error("SQL cleanup failed @{}", dumpSql(), se);
			throw new RuntimeException(se);
		}
	}

	/**
	 * Builds the SQL followed by each logged parameter in parentheses, cutting each one to 300
	 * characters. For example, "select * from t where a=? and b=?" bound with "x" and 7 renders as
	 * "select * from t where a=? and b=? params:((x),(7))". It reads only sql and params, so it
	 * still works after cleanup.
	 */
	private String dumpSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(sql);
		sb.append(" params:(");
		for (int i = 0; i < params.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			// String.valueOf renders a null parameter as "null".
			String str = String.valueOf(params.get(i));
			sb
				.append('(')
				.append(str, 0, Math.min(str.length(), 300))
				.append(')')
			;
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Delegates to cleanup, so try-with-resources releases the result set and statement but leaves
	 * the connection open for the caller.
	 */
	@Override
	public void close() {
		cleanup();
	}

	/**
	 * Runs cleanup when the garbage collector finalizes the object; a RuntimeException from
	 * cleanup is logged so that super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			cleanup();
		} catch (RuntimeException rte) {
			LOG.error("Error on cleanup in finalizer! @{}", sql, rte);
		}
		super.finalize();
	}


}
