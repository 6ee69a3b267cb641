/*
 * Ready-made SIMPLE_VALUE hint whose parameter is a fresh NopPersistenceParam, so it takes no
 * arguments.
 */
package ch.fendenix.tax.common.engine.persistence;

import ch.fendenix.tax.common.engine.LogicModelItem;

public class SimpleValuePersistenceHint extends PersistenceHint<NopPersistenceParam> {

    public SimpleValuePersistenceHint() {
        super(LogicModelItem.ProcessingHint.SIMPLE_VALUE, new NopPersistenceParam());
    }
}
