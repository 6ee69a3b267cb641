/*
 * A ProgressListener that ignores every formRendered notification.
 */
package ch.fendenix.tax.common.presentation.common.print;

public class NullProgressListener implements ProgressListener {

    @Override
    public void formRendered(int form) {
        // nothing to do
    }

}
