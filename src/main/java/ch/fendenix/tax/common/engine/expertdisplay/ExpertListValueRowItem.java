/*
 * Shows the value of one logic-model item as a single list row. XMLFactory reads an optional
 * converter child and the value attribute naming the item, then lets
 * ExpertDisplayUtil.parseInputType settle the final converter. additionalInitialization must bind
 * that name to a LogicModelItem before getRowDTOs runs. getRowDTOs then reads the item's
 * data-model entry for the request and emits one ValueRowDTO, or null when there is no entry or no
 * value.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ExpertListValueRowItem extends ExpertListRowContent {

	/**
	 * Null until additionalInitialization. Unlike the label row's state reference, this reference
	 * is mandatory.
	 */
	private LogicModelItem logicModelItem;
	private final AbstractConverter converter;

	private final String logicModelItemName;

	public ExpertListValueRowItem(String logicModelItemName, AbstractConverter converter) {
		super(null, ExpertDisplayInfoDTO.OUTPUT_ALL_PAGES, true);
		this.logicModelItemName = logicModelItemName;
		this.converter = converter;
	}

	@Override
	public List<ExpertDisplayModelItem> getChildren() {
		return Collections.emptyList();
	}

	@Override
	protected void additionalInitialization(Map<String, LogicModelItem> logicModelItems, Map<String, ExpertFormItem> navigationItems)
		throws InvalidModelException {
		super.additionalInitialization(logicModelItems, navigationItems);
		logicModelItem = logicModelItems.get(logicModelItemName);
		if (logicModelItem == null) {
			throw new InvalidModelException("invalid item reference (" + logicModelItemName + ") in " + getClass().getName());
		}
	}

	@Override
	public List<ExpertDisplayInfoDTO.ListDTO.ValueRowDTO> getRowDTOs(ExpertDisplayModel.RequestContext requestContext) {
		// The same derived key serves both the option lookup and the value lookup, so both refer
		// to the same data-model entry for this form.
		String dmk = ExpertDisplayUtil.getModelItemKey(logicModelItem, requestContext.getFormAccessKey());
		OptionItemsDTO optionItems = null;
		// Option items are fetched only for select items, and before the value check. For other
		// item types the DTO receives null options.
		if (logicModelItem instanceof LogicModelItem.SelectItem) {
			optionItems = ((LogicModelItem.SelectItem) logicModelItem).getOptionItems(requestContext.getDataModel(), dmk);
		}

		ModelItemDTO miDTO = requestContext.getDataModel().getModelItem(dmk);
		// A missing entry and an entry with a null value both suppress the row. The caller gets
		// null rather than an empty list.
		if (miDTO == null || miDTO.getValue() == null) {
			return null;
		} else {
			return Collections.singletonList(new ExpertDisplayInfoDTO.ListDTO.ValueRowDTO(miDTO, converter, optionItems));
		}
	}

	public static class XMLFactory implements ElementParser {

		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory parserFactory) throws ElementParserException {
			List<Element> elements = element.getChildren();
			AbstractConverter converter = null;
			// Each child goes through the parser registered for its name, and only converters are
			// accepted. If several are given, the last one wins.
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = parserFactory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, parserFactory);
					Object ref = cop.getObject();
					if (ref instanceof AbstractConverter) {
						converter = (AbstractConverter) ref;
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " +
						subElement.getName(), pnre);
				}
			}

			// The converter from the children, possibly null, is handed to parseInputType. Only
			// the converter it returns is stored, so it may differ from the child converter.
			ExpertDisplayUtil.TypeAndConverter typeAndConverter = ExpertDisplayUtil.parseInputType(element, converter);
			ExpertListValueRowItem eli = new ExpertListValueRowItem(element.getAttributeValue("value"), typeAndConverter.converter);
			return new ClassObjectPair(ExpertListValueRowItem.class, eli);
		}
	}

}
