package ch.fendenix.tax.common.presentation.common.print.pdf.printer;

import ch.fendenix.tax.common.presentation.common.print.pdf.DocumentContext;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Printer for a particular item.
 *
 * @param <T> item type
 */
public interface ItemPrinter<T> {

	/**
	 * Prints the item with given offsets.
	 *
	 * @param xOffset X offset
	 * @param yOffset Y offset
	 * @throws FormRendererException Something went wrong during rendering
	 */
	void print(float xOffset, float yOffset) throws FormRendererException;

	/**
	 * Prints the item with zero offsets.
	 *
	 * @throws FormRendererException Something went wrong during rendering
	 */
	void print() throws FormRendererException;


	/**
	 * Initializes this printer for a new item.
	 *
	 * @param ctx Document context
	 * @param item item to be rendered
	 */
	void initalize(@NonNull DocumentContext ctx, @NonNull T item);
}
