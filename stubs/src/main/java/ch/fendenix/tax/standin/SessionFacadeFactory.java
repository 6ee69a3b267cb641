/*
 * Stand-in for the application server's creation of stateful session beans: every JNDI lookup of a
 * session facade bound by ApplicationServerStandin gets a new session facade of that server.
 */
package ch.fendenix.tax.standin;

import ch.fendenix.tax.common.ejb.facade.TmoDemoSessionFacadeService;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Named by the references ApplicationServerStandin binds; called by the JNDI provider on lookup.
 */
public class SessionFacadeFactory implements ObjectFactory {

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
		ApplicationServerStandin server = ApplicationServerStandin.running();
		if (TmoDemoSessionFacadeService.class.getName().equals(((Reference) obj).getClassName())) {
			return new TmoDemoSessionFacadeServiceStandin(server);
		}
		return new TmoSessionFacadeServiceStandin(server);
	}
}
