/*
 * Declares a lookup of localized resource properties by locale and variant.
 */
package ch.fendenix.tax.common.ejb.facade;

import java.util.Locale;
import java.util.Properties;

public interface FacadeService {

    Properties getResources(Locale locale, String variant);

}
