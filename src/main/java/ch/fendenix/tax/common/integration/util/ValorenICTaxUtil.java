/*
 * Queries the ICTax securities web service for valors, either by a text search or by a single
 * valor number, and turns its paging and empty-result signals into checked exceptions. Both
 * lookups share one lazily created service port. Both pass their results through the same
 * post-processing step, which clears the amounts of provisional share and bond entries unless the
 * requested tax year is the current calendar year. Any exception from the service call itself is
 * rethrown wrapped as a technical failure.
 */
package ch.fendenix.tax.common.integration.util;

import ch.fendenix.stvbe.integration.ICTaxAdapterServiceProxyFactory;
import ch.fendenix.stvbe.valoren.transfer.dto.Aktie;
import ch.fendenix.stvbe.valoren.transfer.dto.GetValoren;
import ch.fendenix.stvbe.valoren.transfer.dto.GetValorenResponse;
import ch.fendenix.stvbe.valoren.transfer.dto.Obligation;
import ch.fendenix.stvbe.valoren.transfer.dto.SucheValoren;
import ch.fendenix.stvbe.valoren.transfer.dto.SucheValorenResponse;
import ch.fendenix.stvbe.valoren.transfer.dto.Validity;
import ch.fendenix.stvbe.valoren.transfer.dto.Valor;
import ch.fendenix.stvbe.valoren.transfer.dto.ValorTyp;
import ch.fendenix.stvbe.valoren.transfer.dto.ValorenSucheResultat;
import ch.fendenix.stvbe.valoren.webservice.ICTaxAdapterPort;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.integration.util.failure.ICTaxNoResultsException;
import ch.fendenix.tax.common.integration.util.failure.ICTaxTechnicalException;
import ch.fendenix.tax.common.integration.util.failure.ICTaxTooManyResultsException;

import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValorenICTaxUtil {

	private static final Logger LOG = LoggerFactory.getLogger(ValorenICTaxUtil.class);

	/**
	 * Type codes accepted by readValoren; only the share and bond codes narrow the search, and the
	 * other two leave it untyped.
	 */
	public static final Integer VALOR_TYPE_AKTIE = 1;
	public static final Integer VALOR_TYPE_OBLIGATION = 2;
	public static final Integer VALOR_TYPE_OBLIGATION_EINMALVERZINSUNG = 3;
	public static final Integer VALOR_TYPE_DERIVATE = 4;

	/**
	 * Created on first use by getPort and reused by every later call.
	 */
	private ICTaxAdapterPort ictaxPort = null;

	public ValorenICTaxUtil() {
	}

	public List<Valor> readValoren(int steuerjahr, Integer valorType, String searchText, int maxResults)//NOSONAR
		throws ICTaxTooManyResultsException, ICTaxNoResultsException, ICTaxTechnicalException {
		SucheValoren sucheValoren = new SucheValoren();
		sucheValoren.setSteuerjahr(steuerjahr);
		sucheValoren.setMaxAnzahlRecords(maxResults);
		// Texts of two or more characters match anywhere in the name, e.g. "bank" becomes
		// "*bank*"; a single character such as "b" only matches as the prefix "b*", and an empty
		// text becomes "*".
		if (searchText.length() > 1) {
			sucheValoren.setBezeichnung("*" + searchText + "*");
		} else {
			sucheValoren.setBezeichnung(searchText + "*");
		}
		if (valorType != null) {
			if (VALOR_TYPE_AKTIE.equals(valorType)) {
				sucheValoren.setTyp(ValorTyp.AKTIE);
			} else if (VALOR_TYPE_OBLIGATION.equals(valorType)) {
				sucheValoren.setTyp(ValorTyp.OBLIGATION);
			}
		}

		SucheValorenResponse sucheResponse;
		try {
			sucheResponse = getPort().sucheValoren(sucheValoren);
		} catch (Exception e) {
            throw new ICTaxTechnicalException(e);
		}

		// The more-results flag is checked before the count, so a capped result set fails as too
		// many even though it has entries.
		if (sucheResponse.isHasMoreResults()) {
			LOG.info("too many results found for searchtext" + searchText);
			throw new ICTaxTooManyResultsException();
		} else if (sucheResponse.getTotalResults() == 0) {
			LOG.info("no results found for searchtext" + searchText);
			throw new ICTaxNoResultsException();
		} else {
			ValorenSucheResultat sucheResultat = sucheResponse.getValorenSucheResultat();
			if (sucheResultat != null) {

				return handleUnterjaehrige(steuerjahr, sucheResultat.getValoren());
			}
		}

		// Reached only when the response reports results but carries no result object; the caller
		// then gets null.
		LOG.error("unknown error for searchtext " + searchText);
		return null;
	}

	public Valor readValor(int steuerjahr, int valorennummer)
        throws ICTaxTooManyResultsException, ICTaxNoResultsException, ICTaxTechnicalException {
		GetValoren getValoren = new GetValoren();
		getValoren.setSteuerjahr(steuerjahr);
		getValoren.getValorenNummer().add(valorennummer);

		GetValorenResponse response;
		try {
			response = getPort().getValoren(getValoren);
		} catch (Exception e) {
            throw new ICTaxTechnicalException(e);
		}
		// A null response and an empty list both end in the no-results exception at the bottom.
		if (response != null && response.getValoren().size() > 0) {
			if (response.getValoren().size() > 1) {
				throw new ICTaxTooManyResultsException();
			}

			List<Valor> result = handleUnterjaehrige(steuerjahr, response.getValoren());
			return result.get(0);
		}
		throw new ICTaxNoResultsException();
	}

	// Ausserhalb des laufenden Steuerjahres werden die Betraege provisorischer Valoren entfernt
	private List<Valor> handleUnterjaehrige(int steuerjahr, List<Valor> valoren) {
		// Compares against the current year in the configured time zone; any other tax year,
		// earlier or later, strips the provisional amounts.
		if (!istUnterjaehrig(steuerjahr)) {
			valoren = getValorenWithoutAmounts(valoren);
		}
		return valoren;

	}

	private boolean istUnterjaehrig(int steuerjahr) {
		final Calendar cal = Calendar.getInstance(ApplicationConfig.TIMEZONE);
		return cal.get(Calendar.YEAR) == steuerjahr;// NOSONAR
	}

	private List<Valor> getValorenWithoutAmounts(List<Valor> valoren) {
		// Changes the entries in place and returns the same list; definitive entries and types
		// other than share or bond keep their values.
		for (final Valor valor : valoren) {
			if (Validity.PROVISIONAL.equals(valor.getValiditaet())) {
				if (valor instanceof Aktie) {
					final Aktie aktie = (Aktie) valor;
					aktie.setDividendeProStkCHF(null);
					aktie.setDividendeProStkFW(null);
					aktie.setSteuerwertProStk(null);
				} else if (valor instanceof Obligation) {
					final Obligation obligation = (Obligation) valor;
					obligation.setSteuerwertInProzent(null);
					obligation.setZinsInProzent(null);
				}
			}
		}
		return valoren;
	}

	private ICTaxAdapterPort getPort() {
		if (ictaxPort == null) {
			ICTaxAdapterServiceProxyFactory fact = new ICTaxAdapterServiceProxyFactory();
			// Request and response logging is switched on only if debug logging is enabled at the
			// moment the port is first built.
			fact.setAllowHTTPChunking(false);
			if (LOG.isDebugEnabled()) {
				fact.setInOutLogging(true);
			}
			fact.setServiceUrl(ApplicationConfig.getInstance().getICTaxUrl());
			ictaxPort = fact.getValorenServicePort();
		}
		return ictaxPort;
	}

}
