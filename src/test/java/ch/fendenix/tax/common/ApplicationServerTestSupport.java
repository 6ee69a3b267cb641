package ch.fendenix.tax.common;

import ch.fendenix.tax.common.presentation.bd.Tmo;
import ch.fendenix.tax.common.presentation.bd.TmoAdmin;
import ch.fendenix.tax.common.presentation.bd.TmoSession;
import ch.fendenix.tax.common.presentation.bd.ejb.TmoAdminImpl;
import ch.fendenix.tax.common.presentation.bd.ejb.TmoImpl;
import ch.fendenix.tax.common.presentation.bd.ejb.TmoSessionImpl;
import ch.fendenix.tax.standin.ApplicationServerStandin;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Sets up what the business delegates need, as a web application does: the configuration naming
 * the delegate implementations, an in-memory JNDI provider (Jetty's) and the application server
 * stand-in bound in it, emptied for each test.
 */
public final class ApplicationServerTestSupport {

	/** Engine id (model root name) of {@link #MODEL}. */
	public static final String MODEL_ID = "delegates";

	/**
	 * A small tax model: Steuer.Total = Steuer.Einkommen - Steuer.Abzug (default 100), one wizard
	 * page and one expert form showing both values.
	 */
	public static final String MODEL = """
		<model-root name="delegates">
		  <logic-model>
		    <module name="Steuer">
		      <value name="Einkommen"/>
		      <value name="Abzug" default="100"/>
		      <calc name="Total"><rel-ref name="Einkommen"/><rel-ref name="Abzug"/><minus/></calc>
		    </module>
		  </logic-model>
		  <wizard-display-model>
		    <w-form name="Steuer">
		      <w-section><w-col-def width="200"/><w-col-def width="200"/>
		        <w-row><w-label name="Einkommen"/><w-item value="Steuer.Einkommen"/></w-row>
		        <w-row><w-label name="Total"/><w-item value="Steuer.Total"/></w-row>
		      </w-section>
		    </w-form>
		  </wizard-display-model>
		  <expert-display-model>
		    <e-navigation name="Steuer" stateItems="Steuer.Einkommen"/>
		    <e-form name="Steuer" width="200" height="300">
		      <e-value x="10" y="10" width="50" height="10" value="Steuer.Einkommen"/>
		      <e-value x="10" y="30" width="50" height="10" value="Steuer.Total"/>
		    </e-form>
		  </expert-display-model>
		</model-root>
		""";

	private ApplicationServerTestSupport() {
	}

	public static ApplicationServerStandin startServer() throws NamingException {
		if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		}
		TestApplicationConfig config = TestApplicationConfig.install();
		config.setProperty("ear.prefix", "tax");
		config.setProperty("steuerjahr", "2024");
		config.setProperty(Tmo.class.getName(), TmoImpl.class.getName());
		config.setProperty(TmoAdmin.class.getName(), TmoAdminImpl.class.getName());
		config.setProperty(TmoSession.class.getName(), TmoSessionImpl.class.getName());
		ApplicationServerStandin server = ApplicationServerStandin.start();
		server.reset();
		return server;
	}
}
