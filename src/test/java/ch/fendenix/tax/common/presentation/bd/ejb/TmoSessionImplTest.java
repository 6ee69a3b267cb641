/*
 * Drives a TmoSession through login, wizard and expert display, updates and logout against a model
 * and a registered case. It also checks that a demo login keeps its data apart from a regular
 * session and drops the state of an earlier login. Logins with wrong values are expected to be
 * refused.
 */
package ch.fendenix.tax.common.presentation.bd.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.fendenix.tax.common.ApplicationServerTestSupport;
import ch.fendenix.tax.common.presentation.bd.TmoAdmin;
import ch.fendenix.tax.common.presentation.bd.TmoSession;
import ch.fendenix.tax.common.presentation.common.util.ConfigHelper;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;
import ch.fendenix.tax.standin.ApplicationServerStandin;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TmoSessionImplTest {

	private ApplicationServerStandin server;

	@BeforeEach
	void startServer() throws Exception {
		server = ApplicationServerTestSupport.startServer();
		ConfigHelper.createImplementation(TmoAdmin.class).uploadTmoModel(ApplicationServerTestSupport.MODEL, "taxmodel-2024-1.0.0.xml");
		// Case 1234567 with the values 351 and A-17 is registered under the model id; login
		// succeeds with exactly these three values.
		server.registerCase(1234567, "351", "A-17", ApplicationServerTestSupport.MODEL_ID);
	}

	/**
	 * The income item is marked touched, as both update calls pass it.
	 */
	private static Map<String, ModelItemDTO> einkommen(long value) {
		ModelItemDTO item = new ModelItemDTO(value);
		item.setTouched();
		return Map.of("Steuer.Einkommen", item);
	}

	@Test
	void loginWizardUpdateExpertDisplayLogout() throws Exception {
		TmoSession session = ConfigHelper.createImplementation(TmoSession.class);
		session.login(1234567, "351", "A-17");

		assertEquals("Steuer", session.getWizardDisplayInfo("Steuer").getNavigationDTO().getThisKey());
		WizardDisplayInfoDTO afterUpdate = session.update(einkommen(5000L), true, false, "Steuer");
		assertEquals("Steuer", afterUpdate.getNavigationDTO().getThisKey());
		// The update recalculates: income 5000 gives Steuer.Total 4900 here, just as 800 gives 700
		// in the demo test.
		assertEquals(4900L, session.getModelItem("Steuer.Total").getValue());

		ExpertDisplayInfoDTO expert = session.getExpertDisplayInfo("Steuer", Locale.GERMAN, ExpertDisplayInfoDTO.MODE_INPUT);
		// Picks the value item bound to Steuer.Total from the expert form; orElseThrow fails the
		// test if the form has none.
		Object total = expert.getItems().stream().filter(i -> i instanceof ExpertDisplayInfoDTO.ValueItemDTO)
			.map(i -> (ExpertDisplayInfoDTO.ValueItemDTO) i).filter(v -> "Steuer.Total".equals(v.getDataModelKey()))
			.findFirst().orElseThrow().getModelItem().getValue();
		assertEquals(4900L, total);

		session.logout();
		// After logout the session refuses access to the data model with ApplicationException.
		assertThrows(ApplicationException.class, () -> session.getDataModel());
	}

	@Test
	void loginDemoRoutesToTheDemoFacade() throws Exception {
		TmoSession regular = ConfigHelper.createImplementation(TmoSession.class);
		regular.login(1234567, "351", "A-17");
		TmoSession demo = ConfigHelper.createImplementation(TmoSession.class);
		demo.loginDemo(ApplicationServerTestSupport.MODEL_ID);

		demo.update(einkommen(800L), false);
		assertEquals(700L, demo.getModelItem("Steuer.Total").getValue());
		assertEquals(ModelItemDTO.STATE_MISSINGVALUE, demo.getWizardDisplayInfo("Steuer").getNavigationDTO().getState());
		// The demo session has no identification, and the regular session never sees the demo's
		// income.
		assertNull(demo.getTmoIdentification());
		assertNull(regular.getModelItem("Steuer.Einkommen"));
	}

	@Test
	void rejectedLoginsThrowInvalidAuthentication() {
		TmoSession session = ConfigHelper.createImplementation(TmoSession.class);
		// A wrong third value fails, and so does loginCd with this number and A-17.
		assertThrows(InvalidAuthenticationException.class, () -> session.login(1234567, "351", "falsch"));
		assertThrows(InvalidAuthenticationException.class, () -> session.loginCd("1234567", "A-17"));
	}

	@Test
	void loginDemoDropsTheStateOfTheEarlierLogin() throws Exception {
		TmoSession session = ConfigHelper.createImplementation(TmoSession.class);
		session.login(1234567, "351", "A-17");
		session.acceptUsageConditions(2024);
		// Accepting the usage conditions moves the session state to 1; loginDemo on the same
		// session sets it back to 0.
		assertEquals(1, session.getTmoSessionState().getState());

		session.loginDemo(ApplicationServerTestSupport.MODEL_ID);
		assertEquals(0, session.getTmoSessionState().getState());
	}
}
