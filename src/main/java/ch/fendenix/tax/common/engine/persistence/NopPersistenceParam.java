/*
 * Empty parameter for hints that need no settings, such as SIMPLE_VALUE.
 */
package ch.fendenix.tax.common.engine.persistence;

public class NopPersistenceParam implements PersistenceParam {

    private static final long serialVersionUID = -5200299813576501184L;

}
