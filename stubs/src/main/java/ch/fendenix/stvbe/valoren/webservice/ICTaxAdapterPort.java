/*
 * Stand-in for the ICTaxAdapterPort of the tax administration's ICTax valoren web service: the
 * service's two operations, valoren by name search and valoren by number. Implemented by the
 * stand-in server (ICTaxValorenServer) and by the client port of ICTaxAdapterServiceProxyFactory.
 */
package ch.fendenix.stvbe.valoren.webservice;

import ch.fendenix.stvbe.valoren.transfer.dto.GetValoren;
import ch.fendenix.stvbe.valoren.transfer.dto.GetValorenResponse;
import ch.fendenix.stvbe.valoren.transfer.dto.SucheValoren;
import ch.fendenix.stvbe.valoren.transfer.dto.SucheValorenResponse;

public interface ICTaxAdapterPort {

	SucheValorenResponse sucheValoren(SucheValoren request);

	GetValorenResponse getValoren(GetValoren request);
}
