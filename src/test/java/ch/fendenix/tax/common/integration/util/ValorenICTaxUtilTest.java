/*
 * Runs ValorenICTaxUtil against an ICTaxValorenServer on loopback holding a fixed list of
 * securities, with the installed configuration's ictax URL pointing at it; each ValorenICTaxUtil
 * reads that URL. The server and configuration are shared by all tests, so a test that changes the
 * URL puts it back in finally. Tests cover name, type and year search with a result limit, lookup
 * by number, dropping of provisional amounts outside the current year, and an unreachable service.
 */
package ch.fendenix.tax.common.integration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.fendenix.stvbe.valoren.transfer.dto.Aktie;
import ch.fendenix.stvbe.valoren.transfer.dto.Obligation;
import ch.fendenix.stvbe.valoren.transfer.dto.Validity;
import ch.fendenix.stvbe.valoren.transfer.dto.Valor;
import ch.fendenix.stvbe.valoren.webservice.ICTaxValorenServer;
import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.integration.util.failure.ICTaxNoResultsException;
import ch.fendenix.tax.common.integration.util.failure.ICTaxTechnicalException;
import ch.fendenix.tax.common.integration.util.failure.ICTaxTooManyResultsException;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ValorenICTaxUtil against the ICTax stand-in server on loopback, found through ictax.service.uri.
 */
class ValorenICTaxUtilTest {

	private static final int PAST = 2020;
	/**
	 * Taken from the calendar in the application time zone, so the row stored for CURRENT counts
	 * as the current year.
	 */
	private static final int CURRENT = Calendar.getInstance(ApplicationConfig.TIMEZONE).get(Calendar.YEAR);

	private static ICTaxValorenServer server;
	private static TestApplicationConfig config;

	@BeforeAll
	static void startServer() throws Exception {
		// 3001 appears twice in PAST to force too many results, 1004 lies in PAST + 1 outside PAST
		// searches, and 1002 also exists for CURRENT.
		server = new ICTaxValorenServer(List.of(
			aktie(PAST, 1001, "Bank Alpha AG", Validity.DEFINITIVE),
			aktie(PAST, 1002, "Zuger Bank AG", Validity.PROVISIONAL),
			aktie(PAST, 1003, "Uhren AG", Validity.DEFINITIVE),
			obligation(PAST, 2001, "Bankanleihe 2030", Validity.PROVISIONAL),
			aktie(PAST + 1, 1004, "Bank Beta AG", Validity.DEFINITIVE),
			aktie(PAST, 3001, "Doppel AG", Validity.DEFINITIVE),
			aktie(PAST, 3001, "Doppel AG neu", Validity.DEFINITIVE),
			aktie(CURRENT, 1002, "Zuger Bank AG", Validity.PROVISIONAL)));
		config = TestApplicationConfig.install();
		config.setProperty(ApplicationConfig.URL_ICTAX_SERVICE, server.start().toString());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	@Test
	void readValorenSearchesByNameTypeAndYear() throws Exception {
		ValorenICTaxUtil util = new ValorenICTaxUtil();
		// "bank" matches Bank Alpha AG and Zuger Bank AG as shares and Bankanleihe 2030 as a bond,
		// regardless of case.
		assertEquals(List.of(1001, 1002), numbers(util.readValoren(PAST, ValorenICTaxUtil.VALOR_TYPE_AKTIE, "bank", 10)));
		assertEquals(List.of(2001), numbers(util.readValoren(PAST, ValorenICTaxUtil.VALOR_TYPE_OBLIGATION, "bank", 10)));
		// A null type searches all types; three matches fit a limit of 3, while a limit of 2 below
		// throws instead of cutting the list.
		assertEquals(List.of(1001, 1002, 2001), numbers(util.readValoren(PAST, null, "BANK", 3)));
		// a single character matches the start of the name only
		assertEquals(List.of(1001, 2001), numbers(util.readValoren(PAST, null, "b", 10)));

		assertThrows(ICTaxTooManyResultsException.class, () -> util.readValoren(PAST, null, "bank", 2));
		// A name with no match and a year with no data both throw ICTaxNoResultsException.
		assertThrows(ICTaxNoResultsException.class, () -> util.readValoren(PAST, null, "Nestlé", 10));
		assertThrows(ICTaxNoResultsException.class, () -> util.readValoren(PAST - 1, null, "bank", 10));
	}

	@Test
	void readValorFindsExactlyOne() throws Exception {
		ValorenICTaxUtil util = new ValorenICTaxUtil();
		assertEquals("Uhren AG", util.readValor(PAST, 1003).getBezeichnung());
		// Two rows for 3001 in the same year make a single lookup fail.
		assertThrows(ICTaxTooManyResultsException.class, () -> util.readValor(PAST, 3001));
		assertThrows(ICTaxNoResultsException.class, () -> util.readValor(PAST, 9999));
	}

	@Test
	void provisionalAmountsAreDroppedOutsideTheCurrentYear() throws Exception {
		ValorenICTaxUtil util = new ValorenICTaxUtil();
		List<Valor> past = util.readValoren(PAST, null, "bank", 10);
		// 1001 is definitive and keeps its amount; provisional 1002 and bond 2001 in PAST lose all
		// of theirs.
		assertEquals(new BigDecimal("12.50"), ((Aktie) past.get(0)).getSteuerwertProStk());
		Aktie provisional = (Aktie) past.get(1);
		assertNull(provisional.getSteuerwertProStk());
		assertNull(provisional.getDividendeProStkCHF());
		assertNull(provisional.getDividendeProStkFW());
		assertNull(((Obligation) past.get(2)).getZinsInProzent());
		assertNull(((Obligation) past.get(2)).getSteuerwertInProzent());

		// The same provisional 1002 in CURRENT keeps 12.50.
		assertEquals(new BigDecimal("12.50"), ((Aktie) util.readValor(CURRENT, 1002)).getSteuerwertProStk());
	}

	@Test
	void unreachableServiceIsATechnicalFailure() throws Exception {
		// Started and closed at once to get a URI with nothing listening on it.
		ICTaxValorenServer down = new ICTaxValorenServer(List.of());
		String uri = down.start().toString();
		down.close();
		// Kept so the shared URL can be restored for the other tests.
		String configured = config.getICTaxUrl();
		config.setProperty(ApplicationConfig.URL_ICTAX_SERVICE, uri);
		try {
			ValorenICTaxUtil util = new ValorenICTaxUtil();
			assertThrows(ICTaxTechnicalException.class, () -> util.readValoren(PAST, null, "bank", 10));
		} finally {
			config.setProperty(ApplicationConfig.URL_ICTAX_SERVICE, configured);
		}
	}

	private static List<Integer> numbers(List<Valor> valoren) {
		return valoren.stream().map(Valor::getValorennummer).collect(Collectors.toList());
	}

	/**
	 * Every share gets the same three amounts, so tests check whether they are present, not which
	 * value.
	 */
	private static Aktie aktie(int jahr, int nummer, String name, Validity validity) {
		Aktie aktie = valor(new Aktie(), jahr, nummer, name, validity);
		aktie.setSteuerwertProStk(new BigDecimal("12.50"));
		aktie.setDividendeProStkCHF(new BigDecimal("0.80"));
		aktie.setDividendeProStkFW(new BigDecimal("0.85"));
		return aktie;
	}

	private static Obligation obligation(int jahr, int nummer, String name, Validity validity) {
		Obligation obligation = valor(new Obligation(), jahr, nummer, name, validity);
		obligation.setSteuerwertInProzent(new BigDecimal("101.20"));
		obligation.setZinsInProzent(new BigDecimal("1.25"));
		return obligation;
	}

	/**
	 * Generic so the common fields are set on either type and the subtype comes back for its own
	 * setters.
	 */
	private static <V extends Valor> V valor(V valor, int jahr, int nummer, String name, Validity validity) {
		valor.setSteuerjahr(jahr);
		valor.setValorennummer(nummer);
		valor.setBezeichnung(name);
		valor.setValiditaet(validity);
		return valor;
	}
}
