/*
 * Maps each display item to the printer that renders it, for expert items and wizard items
 * separately. Two static tables, filled once when the class loads, key printer instances by exact
 * item class and are shared by every factory; putExpertPrinter adds or replaces entries in the
 * expert table for all of them. getPrinter looks up the printer for the item's runtime class,
 * initializes it with this factory's DocumentContext and the item, and returns it ready to print.
 * Because the instance is shared, the next getPrinter for the same class re-initializes it, so
 * each returned printer must be printed before its class is looked up again.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer;

import ch.fendenix.tax.common.presentation.common.print.pdf.DocumentContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.Barcode1DPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.Barcode2DAdditionItem;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.Barcode2DPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.CustomPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.ExpertItemPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.GridTablePrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.ImagePrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.ListAdditionItem;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.ListAdditionPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.ListPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.RectanglePrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.TableAdditionItem;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.TableAdditionPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.TablePrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.Template;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.TemplatePrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.TextPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard.BrPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard.ButtonPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard.LabelPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard.LinkPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard.SectionPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard.WizardItemPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard.WizardTablePrinter;
import ch.fendenix.tax.common.transfer.dto.CustomPrinterDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ItemPrinterFactory {

	/**
	 * Context handed to every printer this factory initializes; it is fixed at construction.
	 */
	private final DocumentContext ctx;

	/**
	 * Keyed by the concrete item class, and lookups use getClass(), so a subclass of a registered
	 * class finds no printer unless it is registered itself.
	 */
	static private final Map<Class<? extends ExpertDisplayInfoDTO.ItemDTO>, ItemPrinter<? extends ExpertDisplayInfoDTO.ItemDTO>> expertPrinters =
		new ConcurrentHashMap<>();

	static private final Map<Class<? extends WizardDisplayInfoDTO.AbstractItemDTO>, ItemPrinter<? extends WizardDisplayInfoDTO.AbstractItemDTO>> wizardPrinters =
		new ConcurrentHashMap<>();


	static {
		// Each entry is a single stateful printer instance. TextPrinter appears as two instances,
		// true for labels and false for value items, and two separate Barcode2DPrinter instances
		// serve container items and their follow-on Barcode2DAdditionItem.
		expertPrinters.put(ExpertDisplayInfoDTO.Barcode1DDTO.class, new Barcode1DPrinter());
		expertPrinters.put(ExpertDisplayInfoDTO.ImageDTO.class, new ImagePrinter());
		expertPrinters.put(ExpertDisplayInfoDTO.ValueItemDTO.class, new TextPrinter(false));
		expertPrinters.put(ExpertDisplayInfoDTO.LabelDTO.class, new TextPrinter(true));
		expertPrinters.put(ExpertDisplayInfoDTO.TableDTO.class, new TablePrinter());
		expertPrinters.put(ExpertDisplayInfoDTO.TableGridDTO.class, new GridTablePrinter());
		expertPrinters.put(TableAdditionItem.class, new TableAdditionPrinter());
		expertPrinters.put(ExpertDisplayInfoDTO.Barcode2DContainerDTO.class, new Barcode2DPrinter());
		expertPrinters.put(Barcode2DAdditionItem.class, new Barcode2DPrinter());
		expertPrinters.put(ExpertDisplayInfoDTO.RectangleDTO.class, new RectanglePrinter());
		expertPrinters.put(ExpertDisplayInfoDTO.ListDTO.class, new ListPrinter());
		expertPrinters.put(ListAdditionItem.class, new ListAdditionPrinter());
		expertPrinters.put(Template.class, new TemplatePrinter());
		expertPrinters.put(CustomPrinterDTO.class, new CustomPrinter());

		// Wizard items have their own table, and the two getPrinter overloads pick a table by the
		// argument's static type.
		wizardPrinters.put(WizardDisplayInfoDTO.BRItemDTO.class, new BrPrinter());
		wizardPrinters.put(WizardDisplayInfoDTO.ButtonDTO.class, new ButtonPrinter());
		wizardPrinters.put(WizardDisplayInfoDTO.LinkItemDTO.class, new LinkPrinter());
		wizardPrinters.put(WizardDisplayInfoDTO.LabelItemDTO.class, new LabelPrinter());
		wizardPrinters.put(WizardDisplayInfoDTO.SectionItemDTO.class, new SectionPrinter());
		wizardPrinters.put(WizardDisplayInfoDTO.TableItemDTO.class, new WizardTablePrinter());
	}

	public ItemPrinterFactory(DocumentContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Permits custom or new printer objects to be registered
	 *
	 * @param item Class to be registered
	 * @param printer Printer associated to item class
	 */
	public static void putExpertPrinter(@NonNull Class<? extends ExpertDisplayInfoDTO.ItemDTO> item, @NonNull ItemPrinter<? extends ExpertDisplayInfoDTO.ItemDTO> printer) {
		// A later put for the same class replaces the earlier printer, built-in ones included, and
		// the change applies to every factory because the map is static.
		expertPrinters.put(item, printer);
	}

	/**
	 * Returns the shared instance after initializing it; an item class with no entry makes
	 * findPrinter throw IllegalArgumentException before any initialization.
	 */
	public ItemPrinter<ExpertDisplayInfoDTO.ItemDTO> getPrinter(ExpertDisplayInfoDTO.ItemDTO item) {
		ExpertItemPrinter<ExpertDisplayInfoDTO.ItemDTO> printer = findPrinter(item);
		printer.initalize(ctx, item);
		return printer;
	}

	public ItemPrinter<WizardDisplayInfoDTO.AbstractItemDTO> getPrinter(WizardDisplayInfoDTO.AbstractItemDTO item) {
		WizardItemPrinter<WizardDisplayInfoDTO.AbstractItemDTO> printer = findPrinter(item);
		printer.initalize(ctx, item);
		return printer;
	}

	/**
	 * The unchecked cast holds only while each key class is registered with a printer for that
	 * same class.
	 */
	@SuppressWarnings("unchecked")
	private ExpertItemPrinter<ExpertDisplayInfoDTO.ItemDTO> findPrinter(ExpertDisplayInfoDTO.ItemDTO item) {
		ExpertItemPrinter<ExpertDisplayInfoDTO.ItemDTO> printer = (ExpertItemPrinter<ExpertDisplayInfoDTO.ItemDTO>) expertPrinters.get(item.getClass());
		if (printer != null) {
			return printer;
		}
		throw new IllegalArgumentException("no ItemPrinter available for item class: " + item);
	}

	@SuppressWarnings("unchecked")
	private WizardItemPrinter<WizardDisplayInfoDTO.AbstractItemDTO> findPrinter(WizardDisplayInfoDTO.AbstractItemDTO item) {
		WizardItemPrinter<WizardDisplayInfoDTO.AbstractItemDTO> wizardItemPrinter = (WizardItemPrinter<WizardDisplayInfoDTO.AbstractItemDTO>) wizardPrinters.get(item.getClass());
		if (wizardItemPrinter != null) {
			return wizardItemPrinter;
		}
		throw new IllegalArgumentException("no ItemPrinter available for item class: " + item);
	}
}
