/*
 * Fills PDF form templates with values from the tax data model and returns the filled pages
 * grouped by document id. Each input form is parsed into a PdfFieldBag for its own template and
 * one for each overflow template. Parsing splits fields into page-level fields and numbered row
 * slots per table, and the resolver that supports a field's key decides which. Filling writes the
 * plain fields on a page and spreads table rows over the slots, opening overflow pages while rows
 * remain. Nested table rows are placed under their parent row and can keep that parent on later
 * slots. Resolvers come from the input and are tried in order for every field, both during parsing
 * and during filling.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import ch.fendenix.lib.pdfforms.FormattingParams;
import ch.fendenix.lib.pdfforms.Page;
import ch.fendenix.lib.pdfforms.PdfField;
import ch.fendenix.lib.pdfforms.PdfFormFieldParser;
import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.engine.LMKTableTree;
import ch.fendenix.tax.common.engine.LMKTreeNode;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.NOPResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.PdfKey;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.Resolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings(value = { "checkstyle:RedundantModifier" })
public class DvbTaxPdfFormPrinter {

	private static final Logger LOG = LoggerFactory.getLogger(DvbTaxPdfFormPrinter.class);

	@Nonnull
	@SuppressWarnings(value = { "squid:S1168" })
	public MultiValuedMap<DokumentId, Page> createPages(@NonNull PdfPrinterInput pdfPrinterInput) throws PdfFormException {
		MultiValuedMap<DokumentId, Page> filledPDFPages = new ArrayListValuedHashMap<>();
		for (PdfForm pdfFormPage : pdfPrinterInput.getPdfForms()) {
			try {
				// A fresh RunContext is built for every form, so nothing kept in a context carries
				// over from one form to the next. Pages of all forms are merged into one map, and
				// a RuntimeException while handling a form is rethrown as PdfFormException naming
				// that form.
				RunContext ctx = new RunContext(pdfPrinterInput);
				filledPDFPages.putAll(createPages(pdfFormPage, ctx));
			} catch (RuntimeException rte) { // NOSONAR
				throw new PdfFormException("Error filling in page: " + pdfFormPage, rte);
			}
		}
		return filledPDFPages;
	}

	private @NonNull MultiValuedMap<DokumentId, Page> createPages(@NonNull PdfForm pdfForm,
			@NonNull RunContext ctx) {
		try {
			PdfStructure pdfStructure = parseForm(pdfForm, ctx);
			MultiValuedMap<DokumentId, Page> pages = fillFormWithExtrapages(pdfStructure, ctx);
			return pages; // page is already filled
		} catch (IOException e) {
			// A failure reading a template while parsing becomes an unchecked exception, which the
			// public createPages then wraps with the form name.
			throw new IllegalArgumentException("Could not fill: " + pdfForm, e);
		}
	}

	@SuppressWarnings(value = { "squid:S3776" })
	private MultiValuedMap<DokumentId, Page> fillFormWithExtrapages(@NonNull PdfStructure structure, @NonNull RunContext ctx) {

		PdfFieldBag form = structure.getMainForm();
		PdfForm pdfForm = structure.getPdfForm();
		// setup printing params
		final FormattingParams formattingParams = FormattingParams.newBuilder(pdfForm.getPdfTemplate(),
				ctx.getInput().getLocalizationHelper().getCurrentLocale())
				.withPageNumberingAlgo(ctx.getInput().getPageNumberingAlgo())
				.withPostProcessors(structure.getPdfForm().getPostProcessors())
				.build();

		// The main form's row-slot tables decide the path. With none, exactly one page is filled
		// and keyed by the document id for no row.
		Set<LMK> looping = new HashSet<>(form.getTableLMKs());

		// regular case, only a single page
		if (looping.isEmpty()) {
			Page single = new Page(formattingParams);
			fillPageFromFields(pdfForm, single, form.getFields(), null, ctx);
			DokumentId singlePageDokumentId = supplyDokumentId(ctx, structure, null);
			MultiValuedMap<DokumentId, Page> pages = new ArrayListValuedHashMap<>();
			pages.put(singlePageDokumentId, single);
			return pages;
		}

		// If no table has rows to print, no pages are returned.

		Page mainPage = new Page(formattingParams);
		// Starts as the page-level id and is replaced by the id of the first row of each table
		// that has rows. With several such tables, the main page ends up under the id of whichever
		// table the HashSet yields last.
		@SuppressWarnings("squid:S00100")
		DokumentId mainDokumentId = supplyDokumentId(ctx, structure, null);

		// this is only set if a page is printed for this $looping, otherwise no pages are returned.
		boolean pagesPrinted = false;

		MultiValuedMap<DokumentId, Page> overflows = new ArrayListValuedHashMap<>();
		// For each table, rows are found and disabled ones dropped. If nothing remains, the table
		// is skipped unless the form demands its first page anyway; in that case the plain fields
		// are still written and the main page is returned with no rows filled.
		for (LMK tableLMK : looping) {
			// rows to fill in
			List<TableRow> tableRows = findRowDMKs(pdfForm, tableLMK, null, ctx);
			removeDisabledPdfForms(ctx, pdfForm, tableRows);

			// if there are no rows then do not print the pageForLooping any more
			if (tableRows.isEmpty() && !pdfForm.isFirstPageAlwaysPrinted()) {
				continue;
			}
			pagesPrinted = true;

			Map<DMK, List<TableRow>> nestedTableRows = findNestedTableRows(ctx, pdfForm, tableLMK, tableRows);
			// The plain fields are written to the main page once for every table that is not
			// skipped, so the same field names are put again on each pass.
			fillPageFromFields(pdfForm, mainPage, form.getFields(), null, ctx);

			if (tableRows.isEmpty()) {
				continue; // no values to fill in although we have tables to fill in
			}

			DMK dmk = tableRows.get(0).getTableRowDMK();
			mainDokumentId = supplyDokumentId(ctx, structure, dmk);
			// The main page's row slots take rows from the head of the list. The left result holds
			// the rows that did not fit, and the right result holds the nested rows still pending
			// for the last parent row handled; null there becomes an empty list.
			Pair<List<TableRow>, List<TableRow>> leftOverLists = fillPageRowsFromFields(pdfForm, mainPage,
					form, tableLMK, tableRows, nestedTableRows, null, ctx);
			List<TableRow> leftoverRows = leftOverLists.getLeft();
			List<TableRow> leftoverNestedRows =
					leftOverLists.getRight() == null ? new LinkedList<>() : leftOverLists.getRight();

			// Each pass builds one overflow page and consumes rows from the head of the list, and
			// the page is keyed by the document id of the row that starts it. Example without
			// nested tables: 3 main slots, 4 overflow slots and 10 rows give the main page rows
			// 1–3 and two overflow pages with rows 4–7 and 8–10.
			while (!leftoverRows.isEmpty()) {
				DokumentId overflowDokumentId = supplyDokumentId(ctx, structure, leftoverRows.get(0).getTableRowDMK());
				Pair<List<TableRow>, Page> result = fillOverflowPage(structure, tableLMK, leftoverRows, nestedTableRows, leftoverNestedRows, ctx);
				leftoverRows = result.getLeft();
				overflows.put(overflowDokumentId, result.getRight());
			}
		}

		MultiValuedMap<DokumentId, Page> pages = new ArrayListValuedHashMap<>();
		// pagesPrinted stays false when every table was skipped, so a form whose tables are all
		// empty and that does not force its first page produces no pages at all.
		if (!pagesPrinted) { // it can happen that we don't want to generate any pages
			return pages;
		}

		// noinspection ConstantConditions
		Objects.requireNonNull(mainDokumentId, "mainDokumentId wurde nicht ermittelt: " + looping);

		// The main page is added before the overflow pages, and within each document id the
		// ArrayListValuedHashMap keeps insertion order.
		pages.put(mainDokumentId, mainPage);
		pages.putAll(overflows);
		return pages;
	}

	private @NonNull DokumentId supplyDokumentId(@NonNull RunContext ctx, @NonNull PdfStructure structure, @Nullable DMK rowDMK) {
		// The form's own supplier decides the id; page-level callers pass null as the row.
		DokumentId dokumentId = structure.getPdfForm().getDokumentIdSupplier().supplyDokumentId(ctx, rowDMK);
		return dokumentId;
	}

	private void removeDisabledPdfForms(@NonNull RunContext ctx, @NonNull PdfForm pdfForm,
			@NonNull List<TableRow> tableRows) {
		// Removes rows in place through the iterator, so the caller's list itself shrinks. A row
		// is kept only when the form's EnabledSupplier accepts its DMK.
		Iterator<TableRow> iter = tableRows.iterator();
		while (iter.hasNext()) {
			TableRow row = iter.next();
			if (!pdfForm.getEnabledSupplier().isEnabled(ctx, row.getTableRowDMK())) {
				iter.remove();
			}
		}
	}

	/**
	 * This method returns a map between the DMK for the parent table and the list of DMK of the nested tables.
	 */
	private @NonNull Map<DMK, List<TableRow>> findNestedTableRows(@NonNull RunContext ctx,
																  @NonNull PdfForm pdfForm,
																  @NonNull LMK tableLMK,
																  @NonNull List<TableRow> tableRows) {
		// Each value concatenates, in child-table map order, the rows of every child table under
		// that parent row. If the table is not found in the logic model tree, the map is empty.
		// Rows of one child table stay together, which fillPageRowsFromFields relies on when it
		// stops at a table change.
		Map<DMK, List<TableRow>> nestedTableRows = new HashMap<>();
		LMKTableTree lmkTreeNode = new LMKTableTree(ctx.getInput().getLogicModelItems());
		LMKTreeNode tableNode = lmkTreeNode.findTableNode(tableLMK);
		if (tableNode != null) {
			Map<LMK, LMKTreeNode> nestedTables = tableNode.getChildTables();
			for (TableRow row : tableRows) {
				for (Map.Entry<LMK, LMKTreeNode> nestedTableEntry : nestedTables.entrySet()) {
					nestedTableRows.computeIfAbsent(row.getTableRowDMK(), k -> new ArrayList<>())
							.addAll(findRowDMKs(pdfForm, nestedTableEntry.getKey(), row.getTableRowDMK(), ctx));
				}
			}
		}
		return nestedTableRows;
	}

	private @NonNull List<TableRow> findRowDMKs(@NonNull PdfForm pdfForm, @NonNull LMK tableLMK, @Nullable DMK parent, @NonNull RunContext ctx) {
		// this returns no nested tables

		List<TableRow> result = new ArrayList<>();

		// A root-level table is searched directly. For a nested table, the table key is merged
		// with the parent row key so that only rows under that parent are found.
		DMK tableDMK = tableLMK.toRootlevelDMK();
		if (null != parent) {
			tableDMK = DMK.parse(EngineUtil.mergeModelKey(tableLMK, parent));
		}

		// A table with no rows in the data model yields an empty set rather than an error.
		Set<DMK> dataModelRowSet = tableDMK.findRowDMKs(ctx.getInput().getDataModelMap()).orElse(Collections.emptySet());

		for (DMK dmk : dataModelRowSet) {
			result.add(new TableRow(dmk, Collections.emptyMap()));
		}

		// now lets find the merge DMKs
		PdfTableMerge tableMerge = pdfForm.getTableMerges(tableLMK);
		// Merged tables always resolve at root level, even when a parent is given. Each of their
		// rows carries its column mapping, while the table's own rows carry an empty mapping.
		if (tableMerge != null) {
			for (Map.Entry<LMK, Map<LMK, LMK>> mappedTableEntry: tableMerge.getColumMapping().entrySet()) {
				LMK mappedTable = mappedTableEntry.getKey();
				Map<LMK, LMK> columnMapping = mappedTableEntry.getValue();
				Set<DMK> mergeTableRowSet = mappedTable.toRootlevelDMK().findRowDMKs(ctx.getInput().getDataModelMap())
						.orElse(Collections.emptySet());
				for (final DMK dmk : mergeTableRowSet) {
					result.add(new TableRow(dmk, columnMapping));
				}
			}
		}

		// Own and merged rows are interleaved by TableRow's natural order, and slot order on the
		// page follows that order.
		Collections.sort(result);
		return result;
	}

	private @NonNull Pair<List<TableRow>, Page> fillOverflowPage(
			@NonNull PdfStructure structure,
			@NonNull LMK tableLMK, @NonNull List<TableRow> tableRows,
			@NonNull Map<DMK, List<TableRow>> nestedTableRows,
			@NonNull List<TableRow> leftOverNestedRows,
			@NonNull RunContext ctx) {

		// The overflow template is the one registered for this table, unless nested rows are still
		// pending from the previous page. In that case the template of the first pending nested
		// row's table is used, and that nested row also serves as the row for the page's plain
		// fields.
		Objects.requireNonNull(structure);
		Objects.requireNonNull(tableLMK);
		Objects.requireNonNull(tableRows);
		Objects.requireNonNull(nestedTableRows);
		Objects.requireNonNull(ctx);

		PdfForm pdfForm = structure.getPdfForm();
		Map<LMK, PdfFieldBag> extraPages = structure.getExtraPages();
		PdfForm overflowPdfForm = pdfForm.getOverflowPages().get(tableLMK);
		TableRow tableRow = null;
		if (!leftOverNestedRows.isEmpty()) {
			overflowPdfForm =
					pdfForm.getOverflowPages().get(leftOverNestedRows.get(0).getTableRowDMK().toLMK());
			tableRow = leftOverNestedRows.get(0);
		}
		PdfFieldBag pdfFieldBag = null;
		// Slot layout comes from the parsed overflow template for the table, or from the main form
		// when none was registered. With no overflow template at all, the main template is also
		// used for printing.
		if (null == extraPages.get(tableLMK)) {
			// we don't have an extra structure. Thus we use the main form as template.
			pdfFieldBag = structure.getMainForm();
		} else {
			pdfFieldBag = Objects.requireNonNull(extraPages.get(tableLMK), "Could not find extraPages for: " + tableLMK);
		}

		if (null == overflowPdfForm) {
			overflowPdfForm = pdfForm;
		}

		// Post-processors always come from the main form, even when an overflow template is
		// printed.
		final FormattingParams formattingParams = FormattingParams.newBuilder(overflowPdfForm.getPdfTemplate(),
				ctx.getInput().getLocalizationHelper().getCurrentLocale())
				.withPageNumberingAlgo(ctx.getInput().getPageNumberingAlgo())
				.withPostProcessors(pdfForm.getPostProcessors())
				.build();

		Page page = new Page(formattingParams);
		Set<PdfField> fields = null;
		fields = pdfFieldBag.getFields();

		fillPageFromFields(overflowPdfForm, page, fields, tableRow, ctx);
		// Rows left after this page are handed back so that the caller's loop can start another
		// page; the pending nested rows of this page are not returned.
		Pair<List<TableRow>, List<TableRow>> leftOverlists =
				fillPageRowsFromFields(overflowPdfForm, page, pdfFieldBag, tableLMK, tableRows, nestedTableRows, leftOverNestedRows, ctx);
		List<TableRow> leftovers = leftOverlists.getLeft();
		List<TableRow> leftoverNestedRows = leftOverlists.getRight();
		if (null != leftoverNestedRows && !leftoverNestedRows.isEmpty()) {
		}
		return Pair.of(leftovers, page);
	}

	@SuppressWarnings({ "squid:S3776", "SuspiciousMethodCalls" })
	private @NonNull Pair<List<TableRow>, List<TableRow>> fillPageRowsFromFields(
			@NonNull PdfForm pdfForm,
			@NonNull Page page,
			@NonNull PdfFieldBag form,

			@NonNull LMK tableLMK,
			@NonNull List<TableRow> tableRows,
			@NonNull Map<DMK, List<TableRow>> nestedTableRows,
			@Nullable List<TableRow> nestedLefOverRows,
			@NonNull RunContext ctx) {
		// Slots are sorted by row number, so the lowest-numbered slot takes the first row. A table
		// without slots in this bag throws, because its rows could never be placed.
		SortedMap<Integer, Set<PdfField>> pdfFields = form.getRowsForTable(tableLMK, ctx);

		if (pdfFields.isEmpty()) {
			throw new IllegalArgumentException("There are not rows for table: " + tableLMK + " in form " + pdfForm);
		}
		List<TableRow> leftOverNestedRows = nestedLefOverRows;
		// Each slot takes the current head row. Example without nested tables: 3 slots and 5 rows
		// fill rows 1–3 and return rows 4–5 in the same list, which is shrunk rather than copied.
		for (Map.Entry<Integer, Set<PdfField>> pdfRowEntry : pdfFields.entrySet()) {
			if (tableRows.isEmpty()) {
				break; // all rows where filled
			}
			TableRow tableRow = tableRows.get(0);
			DMK tableRowDMK = tableRow.getTableRowDMK();
			Set<PdfField> fields = pdfRowEntry.getValue();
			// This is the list stored in the map, so removals here persist into later slots and
			// overflow pages.
			leftOverNestedRows = nestedTableRows.get(tableRowDMK);
			if (null != leftOverNestedRows) {
				// Rows of a nested table without slots here stay unprinted; the other nested tables go on.
				leftOverNestedRows.removeIf(r -> form.getRowsForTable(r.getTableRowDMK().toLMK(), ctx).isEmpty());
			}
			fillPageFromFields(pdfForm, page, fields, tableRow, ctx);
			// Consecutive nested rows of one nested table fill that table's slots in order, and
			// each placed row is removed. The loop stops when the list runs out, the slots run
			// out, or the next row belongs to another nested table.
			if (null != leftOverNestedRows && !leftOverNestedRows.isEmpty()) {
				// now fill in nested table
				Iterator<TableRow> rowIterater = leftOverNestedRows.iterator();
				TableRow nestedRow = rowIterater.next();
				LMK nestedTableLMK = nestedRow.getTableRowDMK().toLMK();
				SortedMap<Integer, Set<PdfField>> nestedPdfFields = form.getRowsForTable(nestedTableLMK, ctx);
				for (Map.Entry<Integer, Set<PdfField>> nestedPdfRowEntry : nestedPdfFields.entrySet()) {
					Set<PdfField> nestedFields = nestedPdfRowEntry.getValue();
					fillPageFromFields(pdfForm, page, nestedFields, nestedRow, ctx);
					rowIterater.remove();
					if (!rowIterater.hasNext()) {
						break;
					}
					nestedRow = rowIterater.next();
					if (!nestedTableLMK.equals(nestedRow.getTableRowDMK().toLMK())) {
						break; // the next nested table starts in the next slot
					}
				}
			}
			// Example: a parent row with 3 nested rows and 2 nested slots keeps 1 nested row
			// pending. The next parent slot then prints the same parent row again with that
			// remaining row, and only then is the parent removed.
			if (null != leftOverNestedRows && !leftOverNestedRows.isEmpty()) {
				// if we still have overflowing tables we can't remove the parent yet.
				continue;
			}
			tableRows.remove(0); // the row is done, remove it from the list of rows we still need to handle
		}
		// The right value is the nested list of the last handled row. It is null when that row had
		// no entry in the map, and it is the passed list when no slot was used.
		return Pair.of(tableRows, leftOverNestedRows);
	}

	private void fillPageFromFields(@NonNull PdfForm pdfForm, @NonNull Page page, @NonNull Set<PdfField> fields,
			@Nullable TableRow tableRow, @NonNull RunContext ctx) {
		for (PdfField field : fields) {
			try {
				// Fonts are declared before validation, so a field that is then skipped still adds
				// its resolver's fonts to the page.
				PdfKey pdfKey = PdfKey.parseSimpleUri(field.getName());
				Resolver resolver = getSupportedResolver(pdfKey, ctx);
				// declare required fonts
				page.embedFontFiles(resolver.getFonts());
				boolean valid = resolver.validate(pdfKey, tableRow, ctx);
				// An invalid field is logged and left unset on the page rather than stopping the
				// fill.
				if (!valid) {
					LOG.error("Not a valid field: {} in form {}, resolver: {}", field, pdfForm, resolver);
					continue;
				}
				// The same resolver reads the value for this row (null for page-level fields) and
				// formats it into the text written to the field.
				@Nullable Object value = resolver.resolve(pdfKey, tableRow, pdfForm, ctx);
				String textValue = resolver.formatValue(pdfKey, tableRow, new PdfValue(value), ctx);
				page.putField(field.getName(), textValue);
			} catch (RuntimeException rte) { // NOSONAR
				// Any runtime failure is rethrown with the form and the field attached, which
				// stops filling this form.
				throw new IllegalStateException("Could not process field: " + pdfForm + '@' + field, rte);
			}
		}
	}

	private @NonNull Resolver getSupportedResolver(@NonNull PdfKey pdfKey, @NonNull RunContext ctx) {
		// The first resolver in input order that supports the key wins, so resolver order decides
		// overlaps. When none matches, a NOPResolver is used instead of failing.
		for (Resolver resolver : ctx.getInput().getResolvers()) {
			if (resolver.supports(pdfKey)) {
				return resolver;
			}
		}

		// do not throw here, fall back to a resolver that does nothing
		LOG.error("Could not find resolver for field: {}", pdfKey);
		return new NOPResolver();
	}

	private @NonNull PdfStructure parseForm(@NonNull PdfForm pdfForm, @NonNull RunContext ctx) throws IOException {
		PdfFieldBag pdfFieldBag = parseDvbTaxForm(pdfForm, ctx);
		// Overflow templates are parsed up front and keyed by the same table LMK as the form's
		// overflow pages, so fillOverflowPage can look them up by table.
		Map<LMK, PdfFieldBag> extraPages = parseDvbTaxFormExtrapages(pdfForm, ctx);

		return new PdfStructure(pdfForm, pdfFieldBag, extraPages);
	}

	private @NonNull Map<LMK, PdfFieldBag> parseDvbTaxFormExtrapages(
			@NonNull PdfForm pdfForm,
			@NonNull RunContext ctx) throws IOException {
		Map<LMK, PdfFieldBag> pages = new HashMap<>();
		for (Map.Entry<LMK, PdfForm> entry : pdfForm.getOverflowPages().entrySet()) {
			LMK tableLMK = entry.getKey();
			PdfFieldBag pdfFieldBag = parseDvbTaxForm(entry.getValue(), ctx);
			pages.put(tableLMK, pdfFieldBag);
		}
		return pages;
	}

	@SuppressWarnings(value = { "squid:S1166" }) // der Punkt ist, dass die Parsing Error ignoriert werden sollen
	private @NonNull PdfFieldBag parseDvbTaxForm(
			@NonNull PdfForm pdfForm,
			@NonNull RunContext ctx) throws IOException {
		PdfFormFieldParser fieldParser = ctx.getPdfFormFieldParser();
		// Field names come from the template itself, and each name is parsed so its resolver can
		// be asked for a table.
		NavigableSet<PdfField> pdfFields = fieldParser.parsePdfFieldNames(pdfForm.getPdfTemplate());

		PdfFieldBag.Builder builder = PdfFieldBag.builder();
		for (PdfField pdfFieldID : pdfFields) {
			try {
				PdfKey pdfKey = PdfKey.parseSimpleUri(pdfFieldID.getName());
				Resolver resolver = getSupportedResolver(pdfKey, ctx);
				// A resolver that names a table makes the field a row slot of that table;
				// otherwise the field is page-level. Any exception while handling a name drops
				// just that field after logging it.
				@Nullable LMK tableLMK = resolver.tableLMK(pdfKey, ctx);
				if (tableLMK != null) {
					// row-fields => form.getRowsForTable(tableLMK)
					builder.withTableField(tableLMK, pdfFieldID);
				} else {
					// normal fields =>
					//  	form.getFields()
					builder.withField(pdfFieldID);
				}
			} catch (Exception e) { // NOSONAR
				// a field that cannot be parsed is logged and skipped
				LOG.error("Error parsing {} in form {}", pdfFieldID, pdfForm);
			}
		}

		return builder.build();
	}

}
