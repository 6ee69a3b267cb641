package ch.fendenix.tax.common.ejb.facade;

import ch.fendenix.tax.common.integration.valoren.Valor;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Search facade over Valor records of one tax year. A null type widens either lookup to every
 * ValorType; a blank name gets no special handling here.
 */
public interface ValorenSearchService {

	/**
	 * The default maximum size of a search result.
	 */
	public static final long DEFAULT_MAX_RESULT_SIZE = 100L;

	/**
	 * The wildcard {@value} used by wildcard searches.
	 */
	public static final String WILDCARD = "*";

	/**
	 * The valor types.
	 */
	public static enum ValorType implements Serializable {

		/**
		 * Constants a search can be narrowed to through the type parameter.
		 */
		AKTIE, OBLIGATION, DERIVAT, FOND, QUALIFIZIERTE_BETEILIGUNG
	}

	/**
	 * Retrieve instances of {@link Valor} for a year. If no type is given, all types are
	 * searched. If no valoren are given, all results are returned.
	 *
	 * @param steuerjahr
	 *            The year to search for the valoren.
	 * @param type
	 *            The type of valor to search for.
	 * @param valoren
	 *            The identifiers of the {@link Valor}s to read.
	 * @return A list of {@link Valor}s, which are part of the valoren parameter.
	 */
	@Nonnull
	public List<Valor> readValoren(final int steuerjahr, @Nullable final ValorType type, @Nullable final long... valoren);

	/**
	 * Find {@link Valor}s by their name (bezeichnung attribute). If no type is given, all
	 * types are searched.<br/>
	 * The name should be given without leading and trailing wildcards.
	 *
	 * @param steuerjahr
	 *            The year to search for the valoren.
	 * @param type
	 *            The type of {@link Valor}s to search for. If null, all types of valoren are searched.
	 * @param name
	 *            The name to search for.
	 * @return A list of {@link Valor}s found by their given name.
	 * @throws TooManyResultsException
	 *             If the result is too big.
	 */
	@Nonnull
	public List<Valor> findValorenByName(final int steuerjahr, @Nullable final ValorType type, @Nonnull final String name)
		throws TooManyResultsException;
}
