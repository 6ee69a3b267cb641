package ch.fendenix.tax.common.engine;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ParserAlreadyRegisteredException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ResourceChangeListener;
import ch.fendenix.lib.resource.construct.xml.ResourceLocator;
import ch.fendenix.lib.resource.construct.xml.ResourceNotFoundException;
import ch.fendenix.lib.resource.construct.xml.XMLObjectConstructor;
import ch.fendenix.tax.common.engine.calcitems.AND;
import ch.fendenix.tax.common.engine.calcitems.Abs;
import ch.fendenix.tax.common.engine.calcitems.AbsRef;
import ch.fendenix.tax.common.engine.calcitems.CFStartOrEndOfYear;
import ch.fendenix.tax.common.engine.calcitems.Coalesce;
import ch.fendenix.tax.common.engine.calcitems.Concat;
import ch.fendenix.tax.common.engine.calcitems.Constant;
import ch.fendenix.tax.common.engine.calcitems.CutCopy;
import ch.fendenix.tax.common.engine.calcitems.Divide;
import ch.fendenix.tax.common.engine.calcitems.Equals;
import ch.fendenix.tax.common.engine.calcitems.Event;
import ch.fendenix.tax.common.engine.calcitems.FormatDate;
import ch.fendenix.tax.common.engine.calcitems.GenericCompare;
import ch.fendenix.tax.common.engine.calcitems.InRange;
import ch.fendenix.tax.common.engine.calcitems.IsNull;
import ch.fendenix.tax.common.engine.calcitems.IsNullOrZero;
import ch.fendenix.tax.common.engine.calcitems.Length;
import ch.fendenix.tax.common.engine.calcitems.MinOrMaxValue;
import ch.fendenix.tax.common.engine.calcitems.Minus;
import ch.fendenix.tax.common.engine.calcitems.Modulo;
import ch.fendenix.tax.common.engine.calcitems.Multiply;
import ch.fendenix.tax.common.engine.calcitems.NOT;
import ch.fendenix.tax.common.engine.calcitems.NotEquals;
import ch.fendenix.tax.common.engine.calcitems.Null;
import ch.fendenix.tax.common.engine.calcitems.OR;
import ch.fendenix.tax.common.engine.calcitems.Opposite;
import ch.fendenix.tax.common.engine.calcitems.Paste;
import ch.fendenix.tax.common.engine.calcitems.Percent;
import ch.fendenix.tax.common.engine.calcitems.Plus;
import ch.fendenix.tax.common.engine.calcitems.Power;
import ch.fendenix.tax.common.engine.calcitems.RelRef;
import ch.fendenix.tax.common.engine.calcitems.Round;
import ch.fendenix.tax.common.engine.calcitems.RoundFiveCents;
import ch.fendenix.tax.common.engine.calcitems.SelectRef;
import ch.fendenix.tax.common.engine.calcitems.Substring;
import ch.fendenix.tax.common.engine.calcitems.Summe;
import ch.fendenix.tax.common.engine.calcitems.SystemPropertyGetter;
import ch.fendenix.tax.common.engine.calcitems.ToString;
import ch.fendenix.tax.common.engine.calcitems.ValueIfEqual;
import ch.fendenix.tax.common.engine.calcitems.ValueIfNotEqual;
import ch.fendenix.tax.common.engine.calcitems.ValueIfTrue;
import ch.fendenix.tax.common.engine.calcitems.ValuesIfEqual;
import ch.fendenix.tax.common.engine.calcitems.ValuesIfTrue;
import ch.fendenix.tax.common.engine.calcitems.YearFromDate;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode1DItem;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DContainerItem;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DGenerator;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DXMLFactory;
import ch.fendenix.tax.common.engine.expertdisplay.CustomPrinterItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertButtonItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayModel;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertFormItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertLabelAddOn;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertLabelItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertLinkItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertListItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertListIteratorItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertListLabelRowItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertListValueRowItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertNavigationItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertTableColumn;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertTableGridItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertTableItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertTableMerge;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertValueItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertWizardLinkItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExtraPagesSumItem;
import ch.fendenix.tax.common.engine.expertdisplay.FontXMLFactory;
import ch.fendenix.tax.common.engine.expertdisplay.ImageXMLFactory;
import ch.fendenix.tax.common.engine.expertdisplay.PatternXMLFactory;
import ch.fendenix.tax.common.engine.expertdisplay.RectangleXMLFactory;
import ch.fendenix.tax.common.engine.expertdisplay.ValuePositionXMLFactory;
import ch.fendenix.tax.common.engine.modelitems.Bool;
import ch.fendenix.tax.common.engine.modelitems.Calc;
import ch.fendenix.tax.common.engine.modelitems.CalcInteger;
import ch.fendenix.tax.common.engine.modelitems.File;
import ch.fendenix.tax.common.engine.modelitems.FindFieldInTable;
import ch.fendenix.tax.common.engine.modelitems.Select;
import ch.fendenix.tax.common.engine.modelitems.Table;
import ch.fendenix.tax.common.engine.modelitems.TableConcat;
import ch.fendenix.tax.common.engine.modelitems.TableMax;
import ch.fendenix.tax.common.engine.modelitems.TableSum;
import ch.fendenix.tax.common.engine.modelitems.Text;
import ch.fendenix.tax.common.engine.modelitems.Value;
import ch.fendenix.tax.common.engine.modelitems.optionitems.ListOptionItem;
import ch.fendenix.tax.common.engine.modelitems.optionitems.SimpleOptionItem;
import ch.fendenix.tax.common.engine.modelitems.optionitems.TableOptionItem;
import ch.fendenix.tax.common.engine.util.CompareUtil;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.ExpertModelVisitor;
import ch.fendenix.tax.common.engine.util.LogicModelVisitor;
import ch.fendenix.tax.common.engine.util.WizardModelVisitor;
import ch.fendenix.tax.common.engine.validators.AutoSetDefault;
import ch.fendenix.tax.common.engine.validators.Delete;
import ch.fendenix.tax.common.engine.validators.Disabled;
import ch.fendenix.tax.common.engine.validators.DisabledIfNullOrZero;
import ch.fendenix.tax.common.engine.validators.Falsify;
import ch.fendenix.tax.common.engine.validators.GenericCompareValidator;
import ch.fendenix.tax.common.engine.validators.GenericValidator;
import ch.fendenix.tax.common.engine.validators.IfThenElse;
import ch.fendenix.tax.common.engine.validators.InputSameValidator;
import ch.fendenix.tax.common.engine.validators.Mandatory;
import ch.fendenix.tax.common.engine.validators.MatchesRegex;
import ch.fendenix.tax.common.engine.validators.NoInput;
import ch.fendenix.tax.common.engine.validators.NotNegative;
import ch.fendenix.tax.common.engine.validators.Transparent;
import ch.fendenix.tax.common.engine.validators.Trueify;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModel;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.engine.wizarddisplay.items.BR;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Button;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Col;
import ch.fendenix.tax.common.engine.wizarddisplay.items.ColDef;
import ch.fendenix.tax.common.engine.wizarddisplay.items.FileDetails;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Form;
import ch.fendenix.tax.common.engine.wizarddisplay.items.FormHeaderTemplateAddOn;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Header;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Help;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Include;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Item;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Label;
import ch.fendenix.tax.common.engine.wizarddisplay.items.LabelAddOn;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Link;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Row;
import ch.fendenix.tax.common.engine.wizarddisplay.items.RowIterator;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Section;
import ch.fendenix.tax.common.engine.wizarddisplay.items.StateIndicator;
import ch.fendenix.tax.common.engine.wizarddisplay.items.TableMerge;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.dto.DvbTaxSessionWorkStatus;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceWriteDTO;
import ch.fendenix.tax.common.transfer.dto.UpdateResultDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule engine for one XML model. It parses the model and then performs updates, deletes,
 * recalculation and display building against data-model maps passed in by the caller; those maps
 * are changed in place.
 */
@SuppressWarnings("ConstantConditions")
public final class Engine {

	private static final int CALLER_DEFAULT = 0;

	public static final int CALLER_CD = 1;

	public static final int CALLER_ONLINE = 2;

	/**
	 * Logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(Engine.class);

	/**
	 * Cache for the model instances.
	 */
	private static final Map<String, Engine> engines = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Model of the logic and wizard-display item.
	 */
	private ModelRoot modelRoot = null;

	/**
	 * Map of id-logic-model-item pairs. The map always contains complete
	 * model. This is used to simplify update and validation functions.
	 */
	private final Map<String, LogicModelItem> logicModelItems = new HashMap<String, LogicModelItem>(100);
	private final Map<String, LogicModelItemInfoDTO> logicModelItemsInfo;

	/**
	 * Map of id-Form-pairs.
	 */
	private final Map<String, Form> wizardDisplayModelItems = new HashMap<String, Form>();

	/**
	 * List of PersistenceRead items.
	 */
	private final List<PersistenceReadDTO> persistenceReadDTOs = new ArrayList<PersistenceReadDTO>();

	/**
	 * Set once by the constructor, after the logic model is complete.
	 */
	private ExpertUpdatePreprocessor expertUpdatePreprocessor = null;

	/**
	 * We may have multiple callers promising different things. This value should act as a kind
	 * of switch.
	 */
	private int caller = CALLER_DEFAULT;

	/**
	 * Constructor registers the XML parsers, constructs the model from the XML structure
	 * and initializes the internal structures.
	 */
	private Engine(@NonNull String xmlStructure, @Nullable DataResource dataResource, boolean verbose) throws ConstructionException {
		// The locator ignores the resource name and always serves the given XML string. That is
		// why construct below passes a placeholder name.
		final ResourceLocator locator = new CustomResourceLocator(xmlStructure);
		final ParserFactory factory = new ParserFactory(locator);
		try {
			// Every element name may be registered only once. A duplicate raises
			// ParserAlreadyRegisteredException, which aborts construction.
			factory.registerParser("logic-model", new LogicModel.XMLFactory());
			factory.registerParser("module", new ch.fendenix.tax.common.engine.modelitems.Module.XMLFactory());
			factory.registerParser("table", new Table.XMLFactory());
			factory.registerParser("value", new Value.XMLFactory());
			factory.registerParser("calc", new Calc.XMLFactory());
			factory.registerParser("calc-integer", new CalcInteger.XMLFactory());
			factory.registerParser("file", new File.XMLFactory());

			factory.registerParser("plus", new Plus.XMLFactory());
			factory.registerParser("length", new Length.XMLFactory());
			factory.registerParser("minus", new Minus.XMLFactory());
			factory.registerParser("power", new Power.XMLFactory());
			factory.registerParser("abs", new Abs.XMLFactory());
			factory.registerParser("summe", new Summe.XMLFactory());
			factory.registerParser("equals", new Equals.XMLFactory());
			factory.registerParser("not-equals", new NotEquals.XMLFactory());
			factory.registerParser("rel-ref", new RelRef.XMLFactory());
			factory.registerParser("abs-ref", new AbsRef.XMLFactory());

			factory.registerParser("table-sum", new TableSum.XMLFactory());
			factory.registerParser("table-concat", new TableConcat.XMLFactory());
			factory.registerParser("table-max", new TableMax.XMLFactory());

			factory.registerParser("find-field-in-table", new FindFieldInTable.XMLFactory());

			factory.registerParser("max", GenericCompareValidator.XMLFactory.MAX_FACTORY);
			factory.registerParser("min", GenericCompareValidator.XMLFactory.MIN_FACTORY);
			factory.registerParser("max-strict", GenericCompareValidator.XMLFactory.MAX_STRICT_FACTORY);
			factory.registerParser("min-strict", GenericCompareValidator.XMLFactory.MIN_STRICT_FACTORY);

			factory.registerParser("constant", new Constant.XMLFactory(dataResource));

			factory.registerParser("mandatory", new Mandatory.XMLFactory());
			factory.registerParser("generic-validator", new GenericValidator.XMLFactory());
			factory.registerParser("disabled-if-true", new Disabled.XMLFactory(true));
			factory.registerParser("disabled-if-false", new Disabled.XMLFactory(false));
			factory.registerParser("disabled-if-null-or-zero", new DisabledIfNullOrZero.XMLFactory());
			factory.registerParser("transparent-if-true", new Transparent.XMLFactory(true));
			factory.registerParser("transparent-if-false", new Transparent.XMLFactory(false));
			factory.registerParser("text", new Text.XMLFactory());
			factory.registerParser("bool", new Bool.XMLFactory());
			factory.registerParser("multiply", new Multiply.XMLFactory());
			factory.registerParser("divide", new Divide.XMLFactory());
			factory.registerParser("modulo", new Modulo.XMLFactory());
			factory.registerParser("percent", new Percent.XMLFactory());
			factory.registerParser("not-negative", new NotNegative.XMLFactory());
			factory.registerParser("select", new Select.XMLFactory());
			factory.registerParser("option-item", new SimpleOptionItem.XMLFactory());
			factory.registerParser("list-option", new ListOptionItem.XMLFactory());
			factory.registerParser("select-ref", new SelectRef.XMLFactory());
			factory.registerParser("table-option", new TableOptionItem.XMLFactory());
			factory.registerParser("data-resource", new DataResourceBase.XMLFactory(dataResource));

			factory.registerParser("model-root", new ModelRoot.XMLFactory());

			factory.registerParser("and", new AND.XMLFactory());
			factory.registerParser("or", new OR.XMLFactory());
			factory.registerParser("opposite", new Opposite.XMLFactory());

			// value items
			factory.registerParser("max-value", new MinOrMaxValue.XMLFactory(
				MinOrMaxValue.Mode.MAX, null, MinOrMaxValue.NullHandling.IGNORE, true));
			factory.registerParser("min-value", new MinOrMaxValue.XMLFactory(
				MinOrMaxValue.Mode.MIN, null, MinOrMaxValue.NullHandling.IGNORE, true));
			factory.registerParser("delete-if-true", new Delete.XMLFactory(true));
			factory.registerParser("delete-if-false", new Delete.XMLFactory(false));
			factory.registerParser("is-null", new IsNull.XMLFactory(true));
			factory.registerParser("not-null", new IsNull.XMLFactory(false));
			factory.registerParser("is-null-or-zero", new IsNullOrZero.XMLFactory(true));
			factory.registerParser("not-null-or-zero", new IsNullOrZero.XMLFactory(false));
			factory.registerParser("greater", new GenericCompare.XMLFactory(CompareUtil.Operator.GREATER));
			factory.registerParser("greater-or-equal", new GenericCompare.XMLFactory(CompareUtil.Operator.GREATER_OR_EQUAL));
			factory.registerParser("smaller", new GenericCompare.XMLFactory(CompareUtil.Operator.SMALLER));
			factory.registerParser("smaller-or-equal", new GenericCompare.XMLFactory(CompareUtil.Operator.SMALLER_OR_EQUAL));
			factory.registerParser("greater-null-as-zero", new GenericCompare.XMLFactory(CompareUtil.Operator.GREATER, true));
			factory.registerParser("smaller-null-as-zero", new GenericCompare.XMLFactory(CompareUtil.Operator.SMALLER, true));
			factory.registerParser("in-range", new InRange.XMLFactory());
			factory.registerParser("values-if-true", new ValuesIfTrue.XMLFactory(true));
			factory.registerParser("values-if-false", new ValuesIfTrue.XMLFactory(false));
			factory.registerParser("value-if-true", new ValueIfTrue.XMLFactory(true));
			factory.registerParser("value-if-false", new ValueIfTrue.XMLFactory(false));
			factory.registerParser("not", new NOT.XMLFactory());
			factory.registerParser("substring", new Substring.XMLFactory());
			factory.registerParser("to-string", new ToString.XMLFactory());
			factory.registerParser("values-if-equal", new ValuesIfEqual.XMLFactory());
			factory.registerParser("value-if-equal", new ValueIfEqual.XMLFactory());
			factory.registerParser("value-if-not-equal", new ValueIfNotEqual.XMLFactory());
			factory.registerParser("year-from-date", new YearFromDate.XMLFactory());
			factory.registerParser("null-value", new Null.XMLFactory());
			factory.registerParser("no-input", new NoInput.XMLFactory());

			factory.registerParser("falsify-if-true", new Falsify.XMLFactory(true));
			factory.registerParser("falsify-if-false", new Falsify.XMLFactory(false));
			factory.registerParser("trueify-if-true", new Trueify.XMLFactory(true));
			factory.registerParser("trueify-if-false", new Trueify.XMLFactory(false));
			factory.registerParser("auto-set-default",  new AutoSetDefault.XMLFactory());
			factory.registerParser("zero-min", new MinOrMaxValue.XMLFactory(MinOrMaxValue.Mode.MAX, 0L, MinOrMaxValue.NullHandling.DEFAULT, false));
			factory.registerParser("truncate-to-max", new MinOrMaxValue.XMLFactory(MinOrMaxValue.Mode.MIN, null, MinOrMaxValue.NullHandling.NULL_AS_ZERO, false));
			factory.registerParser("increase-to-min", new MinOrMaxValue.XMLFactory(MinOrMaxValue.Mode.MAX, null, MinOrMaxValue.NullHandling.NULL_AS_ZERO, false));
			factory.registerParser("matches-regex",  new MatchesRegex.XMLFactory());
			factory.registerParser("concat",  new Concat.XMLFactory());
			factory.registerParser("round",  new Round.XMLFactory());
			factory.registerParser("round-five",  new RoundFiveCents.XMLFactory());
			factory.registerParser("debug", new DebugItem.XMLFactory());
			factory.registerParser("event", new Event.XMLFactory());
			factory.registerParser("if", new IfThenElse.XMLFactory());
			factory.registerParser("copy", new CutCopy.XMLFactory(false));
			factory.registerParser("cut", new CutCopy.XMLFactory(true));
			factory.registerParser("paste", new Paste.XMLFactory());
			factory.registerParser("input-same", new InputSameValidator.XMLFactory());
			factory.registerParser("coalesce", new Coalesce.XMLFactory());
			factory.registerParser("year-start", new CFStartOrEndOfYear.XMLFactory(CFStartOrEndOfYear.Mode.START));
			factory.registerParser("year-end", new CFStartOrEndOfYear.XMLFactory(CFStartOrEndOfYear.Mode.END));
			factory.registerParser("system-property", new SystemPropertyGetter.XMLFactory());
			factory.registerParser("format-date", new FormatDate.XMLFactory());

			// wizard display stuff
			factory.registerParser("wizard-display-model", new WizardDisplayModel.XMLFactory());
			factory.registerParser("w-form", new Form.XMLFactory());
			factory.registerParser("w-section", new Section.XMLFactory());
			factory.registerParser("w-col-def", new ColDef.XMLFactory());
			factory.registerParser("w-help", new Help.XMLFactory());
			factory.registerParser("w-row", new Row.XMLFactory());
			factory.registerParser("w-row-iterator", new RowIterator.XMLFactory());
			factory.registerParser("w-label", new Label.XMLFactory());
			factory.registerParser("w-button", new Button.XMLFactory());
			factory.registerParser("w-link", new Link.XMLFactory());
			factory.registerParser("w-item", new Item.XMLFactory());
			factory.registerParser("w-table", new ch.fendenix.tax.common.engine.wizarddisplay.items.Table.XMLFactory());
			factory.registerParser("w-table-merge", new TableMerge.XMLFactory());
			factory.registerParser("w-col", new Col.XMLFactory());
			factory.registerParser("w-br", new BR.XMLFactory());
			factory.registerParser("w-header", new Header.XMLFactory());
			factory.registerParser("w-label-add-on", new LabelAddOn.XMLFactory());
			factory.registerParser("w-header-template-add-on", new FormHeaderTemplateAddOn.XMLFactory());
			factory.registerParser("w-include", new Include.XMLFactory());
			factory.registerParser("w-file-details", new FileDetails.XMLFactory());
			factory.registerParser("w-state-indicator", new StateIndicator.XMLFactory());

			// expert display stuff
			factory.registerParser("expert-display-model", new ExpertDisplayModel.XMLFactory());
			factory.registerParser("e-button", new ExpertButtonItem.XMLFactory());
			factory.registerParser("e-navigation", new ExpertNavigationItem.XMLFactory());
			factory.registerParser("e-form", new ExpertFormItem.XMLFactory());
			factory.registerParser("e-label-add-on", new ExpertLabelAddOn.XMLFactory());
			factory.registerParser("e-label", new ExpertLabelItem.XMLFactory());
			factory.registerParser("e-table-col", new ExpertTableColumn.XMLFactory());
			factory.registerParser("e-table", new ExpertTableItem.XMLFactory());
			factory.registerParser("e-table-grid", new ExpertTableGridItem.XMLFactory());
			factory.registerParser("e-table-merge", new ExpertTableMerge.XMLFactory());
			factory.registerParser("e-value", new ExpertValueItem.XMLFactory());
			factory.registerParser("e-value-pos", new ValuePositionXMLFactory());
			factory.registerParser("e-image", new ImageXMLFactory());
			factory.registerParser("e-font", new FontXMLFactory());
			// The same factory type is deliberately mapped to several element names.
			factory.registerParser("e-table-font", new FontXMLFactory());
			factory.registerParser("e-table-header-font", new FontXMLFactory());
			factory.registerParser("e-table-title-font", new FontXMLFactory());
			factory.registerParser("e-table-title-pattern", new PatternXMLFactory());
			factory.registerParser("e-link", new ExpertLinkItem.XMLFactory());
			factory.registerParser("e-barcode", new Barcode1DItem.XMLFactory());
			factory.registerParser("e-barcode2d-container", new Barcode2DContainerItem.XMLFactory());
			factory.registerParser("e-barcode2d", new Barcode2DXMLFactory());
			factory.registerParser("e-rectangle", new RectangleXMLFactory());
			factory.registerParser("e-list", new ExpertListItem.XMLFactory());
			factory.registerParser("e-list-label", new ExpertListLabelRowItem.XMLFactory());
			factory.registerParser("e-list-value", new ExpertListValueRowItem.XMLFactory());
			factory.registerParser("e-list-iterator", new ExpertListIteratorItem.XMLFactory());
			factory.registerParser("e-extra-pages-sum", new ExtraPagesSumItem.XMLFactory());
			factory.registerParser("e-wizard-link", new ExpertWizardLinkItem.XMLFactory());
			factory.registerParser("e-navigation-desc-add-on", new ExpertLabelAddOn.XMLFactory());
			factory.registerParser("e-custom-printer", new CustomPrinterItem.XMLFactory(dataResource));

			// generic
			factory.registerParser("font", new FontXMLFactory());

			// Parsers from the application config are registered last. A name that collides with a
			// built-in one fails construction instead of replacing it.
			Map<String, ElementParser> additionalXmlParsers = ApplicationConfig.getInstance().getAdditionalXmlParsers();
			if (additionalXmlParsers != null && !additionalXmlParsers.isEmpty()) {
				for (Map.Entry<String, ElementParser> entry : additionalXmlParsers.entrySet()) {
					factory.registerParser(entry.getKey(), entry.getValue());
				}
			}
		} catch (ParserAlreadyRegisteredException pare) {
			throw new ConstructionException(pare);
		}
		final XMLObjectConstructor constructor = new XMLObjectConstructor(factory);
		modelRoot = (ModelRoot) constructor.construct("<not a file input>", false);
		try {
			// Order matters: the logic model fills logicModelItems first, references are resolved
			// against that complete map, and only then are the display models and derived
			// structures built on top of it.
			modelRoot.initializeLogicModel(logicModelItems, persistenceReadDTOs, verbose);
			modelRoot.initializeReferences(logicModelItems);
			modelRoot.initializeWizardDisplayModel(logicModelItems, wizardDisplayModelItems);
			modelRoot.initializeExpertDisplayModel(logicModelItems);
			expertUpdatePreprocessor = new ExpertUpdatePreprocessor(
				modelRoot.getLogicModel(),
				logicModelItems
			);

			// Built once from the complete item map and exposed read-only.
			logicModelItemsInfo = Collections.unmodifiableMap(
				LogicModelItemInfoDTO.build(logicModelItems)
			);
		} catch (InvalidModelException ime) {
			LOG.error("Invalid model: " + ime.getMessage());
			throw new ConstructionException(ime);
		}
	}

	/**
	 * Returns the list of all persistence DTOs.
	 *
	 * @return List of all PersistenceReadDTOs
	 */
	public List<PersistenceReadDTO> getPersistenceReadDTOs() {
		// This is the internal list, not a copy.
		return persistenceReadDTOs;
	}

	/**
	 * Return the list of all PersistenceReadDTOs related to a model-key or a
	 * model-key template. The model-key may contain indices for tables.
	 *
	 * @param dataModelKey  data-model-key like '32' for module or
	 *                   '33.4.3' for table element.
	 *
	 * @return The list of PersistenceReadDTOs or empty list if modelKey
	 *         parameter is invalid.
	 */
	public List<PersistenceReadDTO> getPersistenceReadDTOs(String dataModelKey) {
		// Table indices are stripped from the key, and the "#." placeholders are stripped from
		// each template, before the prefix match. Example: template "33.#.4" becomes "33.4" and
		// matches key "33". Unknown keys yield an empty list.
		String dmk = EngineUtil.removeTableIndices(dataModelKey);

		List<PersistenceReadDTO> result = new ArrayList<PersistenceReadDTO>();
		for (PersistenceReadDTO prDTO : persistenceReadDTOs) {
			String logicModelKey = prDTO.getDataModelKeyTemplate().replaceAll("\\#\\.", "");
			if (logicModelKey.equals(dmk) || logicModelKey.startsWith(dmk + ".")) {
				result.add(prDTO);
			}
		}
		return result;
	}

	/**
	 * Initializes all values of the logic model which have a defined default value.
	 *
	 * @param dataModel
	 *            The map with key logic-model-item.name item and the value is the
	 *            actual value.
	 */
	public Map<String, List<PersistenceWriteDTO>> initializeDefaultValues(Map<String, ModelItemDTO> dataModel) {
		// allowDelete is true, and only the changed writes are returned.
		LogicModelItem.ProtectedMap dataModelMap = new LogicModelItem.ProtectedMap(dataModel, true);
		for (LogicModelItem lmi: modelRoot.getLogicModel().getTopLevelItems()) {
			lmi.initializeDefaultValues(dataModelMap, "");
		}
		processAsyncUpdates(dataModelMap);
		return dataModelMap.getChangedMap();
	}

	/**
	 * Update item identified by updated magic in the updated data model and execute all
	 * affected calculations and validators.
	 *
	 * @param dataModel
	 *            The map with key logic-model-item.name items and the value is the
	 *            actual value.
	 *
	 * @param newValues
	 *            Map with dataModelKeys and values which were changed in the GUI.
	 *
	 * @param allowDelete True when the data model may be implicit changed e.g.
	 *                    while deleting logic-model-item.
	 *
	 * @return Returns dataModel updated will all dependent and/or calculated items.
	 */
	public UpdateResultDTO update(Map<String, ModelItemDTO> dataModel, Map<String, ModelItemDTO> newValues, boolean allowDelete) {
		if (dataModel == null) {
			throw new NullPointerException("Data model cannot be null.");
		}
		if (newValues == null) {
			throw new NullPointerException("Update map cannot be null.");
		}
		LogicModelItem.ProtectedMap dataModelMap = new LogicModelItem.ProtectedMap(dataModel, allowDelete);
		for (Map.Entry<String, ModelItemDTO> element : newValues.entrySet()) {
			update(element, dataModelMap);
		}
		processAsyncUpdates(dataModelMap);
		return new UpdateResultDTO(dataModelMap.getChangedMap(),
			dataModelMap.getUndoInfoMap(), dataModelMap.getDeleteWarnings(), dataModelMap.getTableUpdates());
	}

	/**
	 * Update item identified by updated magic in the updated data model and execute all
	 * affected calculations and validators.
	 *
	 * @param dataModel
	 *            The map with key logic-model-item.name items and the value is the
	 *            actual value.
	 *
	 * @param newValues
	 *            Map with dataModelKeys and values which were changed in the GUI.
	 *
	 * @param allowDelete True when the data model may be implicit changed e.g.
	 *                    while deleting logic-model-item.
	 *
	 * @param status object, that gets the current work status
	 *
	 * @return Returns dataModel updated will all dependent and/or calculated items.
	 */
	public UpdateResultDTO update(Map<String, ModelItemDTO> dataModel, Map<String, ModelItemDTO> newValues, boolean allowDelete, DvbTaxSessionWorkStatus status)
		throws InterruptedException {
		LogicModelItem.ProtectedMap dataModelMap = new LogicModelItem.ProtectedMap(dataModel, allowDelete);
		// Progress is measured against newValues.size(), the number of updates applied.
		int alleItems = newValues.size();
		int count = 0;
		long einItemRun = 0;
		long startTime = System.currentTimeMillis();
		long timeLeft = 0;
		for (Map.Entry<String, ModelItemDTO> element : newValues.entrySet()) {
			update(element, dataModelMap);
			count++;
			if (status != null) {
				// The duration of the first item is measured once and used as the per-item cost
				// for every later estimate. Example: 200 new values, first item 20 ms, after
				// 50 items: 25 % done, (150 * 20) / 1000 = 3 s left.
				if (einItemRun == 0) {
					einItemRun = System.currentTimeMillis() - startTime;
				}
				status.setWorkPercentageDone(100 * count / alleItems);
				// Long arithmetic yields whole seconds, truncated.
				timeLeft = ((alleItems - count) * einItemRun) / 1000;
				status.setTimeRemaining(Long.valueOf(timeLeft).intValue());
			}
		}
		processAsyncUpdates(dataModelMap);
		return new UpdateResultDTO(dataModelMap.getChangedMap(), dataModelMap.getUndoInfoMap(), dataModelMap.getDeleteWarnings(), dataModelMap.getTableUpdates());
	}


	/**
	 * Imports data with the data model map in recalculating mode.
	 *
	 * Updates for modules that are not defined in this model are ignored.
	 *
	 * @param dataModel
	 *            The map with key logic-model-item.name items and the value is the
	 *            actual value.
	 *
	 * @param newValues
	 *            Map with dataModelKeys and values of the imported data
	 *
	 * @param allowDelete True when the data model may be implicit changed e.g.
	 *                    while deleting logic-model-item.
	 * @return Returns dataModel updated will all dependent and/or calculated items.
	 */
	public UpdateResultDTO importData(Map<String, ModelItemDTO> dataModel, Map<String, ModelItemDTO> newValues, boolean allowDelete)
	{
		LogicModelItem.ProtectedMap dataModelMap = new LogicModelItem.ProtectedMap(dataModel, allowDelete);
		// Recalculating mode is set before any value is applied, so it covers the cascades and the
		// async updates as well.
		dataModelMap.setRecalculating(true);
		for (Map.Entry<String, ModelItemDTO> entry : newValues.entrySet()) {
			update(entry, dataModelMap);
		}
		processAsyncUpdates(dataModelMap);
		return new UpdateResultDTO(dataModelMap.getChangedMap(),
			dataModelMap.getUndoInfoMap(), dataModelMap.getDeleteWarnings(), dataModelMap.getTableUpdates());
	}

	/**
	 * Drains the async queue until it is empty, always taking whichever entry the iterator yields
	 * first. Updates run here may queue further entries, and the loop keeps going until none are
	 * left. A null value in the queue means "delete this key" rather than "set it to null".
	 */
	private void processAsyncUpdates(LogicModelItem.ProtectedMap dataModelMap) {
		Map<String, ModelItemDTO> asyncUpdates = dataModelMap.getAsyncUpdates();
		while (!asyncUpdates.isEmpty()) {
			Set<Map.Entry<String, ModelItemDTO>> entries = asyncUpdates.entrySet();
			Map.Entry<String, ModelItemDTO> asyncUpdate = entries.iterator().next();
			String dmk = asyncUpdate.getKey();
			if (LOG.isDebugEnabled()) {
				LOG.debug("executing async update dmk=" + asyncUpdate.getKey() + " updates left=" + asyncUpdates.size());
			}
			if (asyncUpdate.getValue() != null) {
				update(asyncUpdate, dataModelMap);
			} else {
				// A delete entry is only valid for a key whose logic item exists; there is no null
				// check on lmi here, unlike the private update method.
				LogicModelItem lmi = logicModelItems.get(EngineUtil.removeTableIndices(dmk));
				lmi.deleteValue(dataModelMap, dmk);
			}
			// The entry is removed only after its update has run, so if that update re-queues the
			// same key, this removal drops the new entry too.
			asyncUpdates.remove(dmk);
		}
	}

	// log times
	private static final String JAMON_KEY_ENGINE_UPDATE = Engine.class.getName() + ".update(Map.Entry, ProtectedMap)";

	/**
	 * Applies one key/value pair. Table indices are stripped to find the logic item, but the full
	 * data-model key is passed on so the value lands in the right table entry. Keys with no logic
	 * item are logged and skipped, which is how importData ignores modules this model does not
	 * define.
	 */
	private void update(Map.Entry<String, ModelItemDTO> itemEntry, LogicModelItem.@NonNull ProtectedMap dataModelMap) {
		Monitor mon = MonitorFactory.start(JAMON_KEY_ENGINE_UPDATE);
		try {
			String logicModelKey = EngineUtil.removeTableIndices(itemEntry.getKey());
			LogicModelItem lmi = logicModelItems.get(logicModelKey);
			if (lmi != null) {
				// Loop tracking is reset for each top-level entry, so a cycle check from an
				// earlier entry cannot block this one.
				dataModelMap.getRunningLoops().clear();
				lmi.setValue(dataModelMap, itemEntry.getKey(), itemEntry.getValue(), null);
			} else {
				LOG.warn("invalid model item key: {} not found for dmk: {}", logicModelKey, itemEntry.getKey());
			}
		} finally {
			mon.stop();
		}
	}

	/**
	 * Update item identified by updated magic in the updated data model and execute all
	 * affected calculations and validators.
	 *
	 * @param dataModel
	 *            The map with key logic-model-item.name items and the value is the
	 *            actual value.
	 *
	 * @param newValues
	 *            Map with keys and values which were changed in the GUI.
	 *
	 * @param errorForced
	 *            if TRUE then validation/calculation errors are ignored and
	 *            change is made anyway.
	 *
	 * @param deleteForced
	 *            if TRUE then deleteWarnings are ignored and change is made
	 *            anyway.
	 *
	 * @param key the modelKey pointing somewhere in the wizard display model. When the
	 *            update has been made, the label infos are recalculated for this specific
	 *            location.
	 *
	 * @return Returns dataModel updated will all dependent and/or calculated items.
	 */
	public UpdateResultDTO update(Map<String, ModelItemDTO> dataModel, Map<String, ModelItemDTO> newValues,
		boolean errorForced, boolean deleteForced, @Nullable String key, boolean writeOnView, boolean demoMode) {
		UpdateResultDTO result = update(dataModel, newValues, true);
		WizardDisplayInfoDTO diDTO = null;
		if (key != null) {
			// Uses the caller value last stored on this engine instance by the 7-argument
			// getWizardDisplayInfo. The display info is built before any undo, so it reflects the
			// updated values.
			diDTO = getWizardDisplayInfo(dataModel, key, writeOnView, false, demoMode, caller, false).getWizardDisplayInfoDTO();
		}
		boolean undo = false;
		if (!errorForced) {
			// check error flags
			Iterator<String> i = newValues.keySet().iterator();
			while (i.hasNext() && !undo) {
				ModelItemDTO miDTO = dataModel.get(i.next());
				if (miDTO != null) {
					Collection<MessageItemDTO> msgs = miDTO.getMessages();
					if (msgs != null) {
						Iterator<MessageItemDTO> j = msgs.iterator();
						while (j.hasNext() && !undo) {
							// A message of type 4 on any of the keys the GUI changed forces undo.
							// Only keys from newValues are checked, not the items changed by the
							// cascade.
							if (j.next().getType() == 4) {
								undo = true;
							}
						}
					}
				}
			}
		}
		if (!deleteForced) {
			// check warning flags
			Collection<MessageItemDTO> deleteWarnings = result.getDeleteWarnings();
			// Delete warnings only force undo when a key was given. Without display info they are
			// still returned in the result but cause no rollback.
			if (diDTO != null) {
				if (deleteWarnings != null && !deleteWarnings.isEmpty()) {
					undo = true;
					diDTO.setDeleteWarnings(deleteWarnings);
				}
			}
		}
		if (undo) {
			for (Map.Entry<String, ModelItemDTO> me : result.getUndoInformations().entrySet()) {
				// A null undo value means the key did not exist before the update, so it is
				// removed instead of being set to null.
				if (me.getValue() == null) {
					dataModel.remove(me.getKey());
				} else {
					dataModel.put(me.getKey(), me.getValue());
				}
			}
			// Clearing the writes keeps the rolled-back change from being persisted. Undo
			// information and delete warnings stay in the result.
			result.getPersistenceWriteDTOs().clear();
		}
		if (diDTO != null) {
			result.setWizardDisplayInfoDTO(diDTO);
		}
		return result;
	}

	/**
	 * Same flow as the wizard update, but the new values first go through the expert preprocessor.
	 * With touchItems, the state items of the form are touched as a second update and merged into
	 * the result. The display changes for formAccessKey are also merged, so an undo discards those
	 * as well.
	 */
	public UpdateResultDTO expertUpdate(@NonNull Map<String, ModelItemDTO> dataModel, @NonNull Map<String, ModelItemDTO> newValues,
		boolean errorForced, boolean deleteForced, String formAccessKey, Locale locale, boolean touchItems) {
		Map<String,ModelItemDTO> values = expertUpdatePreprocessor.preProcessExpertUpdate(
			dataModel, newValues);
		UpdateResultDTO result;
		result = update(dataModel, values, true);
		if (touchItems) {
			List<LogicModelItem> stateItems = modelRoot.getExpertDisplayModel().getFormStateItems(formAccessKey);
			Map<String, ModelItemDTO> touchValues = expertUpdatePreprocessor.touchModelItems(
				formAccessKey, stateItems, dataModel);
			UpdateResultDTO touchResult = update(dataModel, touchValues, true);
			result.includeOtherResultWithoutDisplayInfo(touchResult);
		}

		ExpertDisplayInfoDTO diDTO = null;
		if (formAccessKey != null) {
			ExpertDisplayInfoDTOAndChanges diAndChanges = getExpertDisplayInfo(
				dataModel,
				formAccessKey,
				locale,
				ExpertDisplayInfoDTO.MODE_INPUT);
			diDTO = diAndChanges.getExpertDisplayInfoDTO();
			result.getPersistenceWriteDTOs().putAll(diAndChanges.getChanges());
		}
		boolean undo = false;
		if (!errorForced) {
			// check error flags
			Iterator<String> i = values.keySet().iterator();
			while (i.hasNext() && !undo) {
				ModelItemDTO miDTO = dataModel.get(i.next());
				if (miDTO != null) {
					Collection<MessageItemDTO> msgs = miDTO.getMessages();
					if (msgs != null) {
						Iterator<MessageItemDTO> j = msgs.iterator();
						while (j.hasNext() && !undo) {
							if (j.next().getType() == 4) {
								undo = true;
							}
						}
					}
				}
			}
		}
		if (!deleteForced) {
			// check warning flags
			Collection<MessageItemDTO> deleteWarnings = result.getDeleteWarnings();
			if (diDTO != null) {
				if (deleteWarnings != null && !deleteWarnings.isEmpty()) {
					undo = true;
					diDTO.setDeleteWarnings(deleteWarnings);
				}
			}
		}
		if (undo) {
			for (Map.Entry<String, ModelItemDTO> me : result.getUndoInformations().entrySet()) {
				if (me.getValue() == null) {
					dataModel.remove(me.getKey());
				} else {
					dataModel.put(me.getKey(), me.getValue());
				}
			}
			result.getPersistenceWriteDTOs().clear();
		}
		if (diDTO != null) {
			result.setExpertDisplayInfoDTO(diDTO);
		}
		return result;
	}

	/**
	 * Construct the GUI (Wizard) structure for the given dmk and datamodel. A key of <code>null</code>
	 * may be used for the default module.
	 *
	 * @param dataModel The current datamodel
	 * @param key The dmk
	 *
	 * @return The wizard view construct for the datamodel map and the given dmk.
	 */
	public synchronized @NonNull WizardDisplayInfoDTOAndChanges getWizardDisplayInfo(
		@NonNull Map<String, ModelItemDTO> dataModel, @Nullable String key,
		boolean writeOnView, boolean released, boolean demoMode, int caller, boolean autoEnable) {
		// The caller is kept on this instance, which is shared through the static cache. It stays
		// in effect for later calls that read this.caller; the lock keeps another session from
		// storing its own caller while this display info is built.
		this.caller = caller;
		return getWizardDisplayInfo(dataModel, key, writeOnView, released, demoMode, autoEnable);
	}

	/**
	 * Construct the GUI (Wizard) structure for the given dmk and datamodel. A key of <code>null</code>
	 * may be used for the default module.
	 *
	 * @param dataModel The current datamodel
	 * @param dmk The dmk
	 *
	 * @return The wizard view construct for the datamodel map and the given dmk.
	 */
	public @NonNull WizardDisplayInfoDTOAndChanges getWizardDisplayInfo(
		@NonNull Map<String, ModelItemDTO> dataModel, @Nullable String dmk,
		boolean writeOnView, boolean released, boolean demoMode, boolean autoEnable) {
		// A null key falls back to the first top-level module. The model must define at least one.
		if (dmk == null) {
			dmk = modelRoot.getLogicModel().getModuls().get(0).getName();
		}
		LogicModelItem lmi = logicModelItems.get(EngineUtil.removeTableIndices(dmk));
		if (lmi == null) {
			throw new InvalidModelItemKeyException("No logic model item found for DMK: " + dmk);
		}
		boolean isTableEntryDmk = false;
		// A key ending in a table index must belong to a table. Any other key must belong to a
		// module. A module flagged no-navigation is shown through its parent key.
		if (EngineUtil.endsWithTableIndex(dmk)) {
			if (lmi instanceof LogicModelItem.TableItem) {
				isTableEntryDmk = true;
			} else {
				throw new InvalidModelItemKeyException("Not a table: " + dmk);
			}
		} else {
			if (lmi instanceof LogicModelItem.TableItem) {
				throw new InvalidModelItemKeyException("Missing table index: " + dmk);
			} else {
				if (lmi instanceof ch.fendenix.tax.common.engine.modelitems.Module) {
					if (((ch.fendenix.tax.common.engine.modelitems.Module) lmi).isNoNavigation()) {
						// fall back to parent (should be a table) ...
						return getWizardDisplayInfo(dataModel, EngineUtil.removeLastKeyPart(dmk), writeOnView, released, demoMode, autoEnable);
					}
				} else {
					throw new InvalidModelItemKeyException("Not a module: " + dmk);
				}
			}
		}

		// simple table entry shall be displayed if module in table has no navigation item
		boolean isSimpleTableEntry = isTableEntryDmk;
		if (lmi.getChildren() != null) {
			// Only the first Module child is looked at, because the loop breaks on it either way.
			// For a table entry whose first module is navigable, dmk is extended to that module,
			// and the entry is no longer treated as a simple table entry.
			for (LogicModelItem element: lmi.getChildren()) {
				if (element instanceof ch.fendenix.tax.common.engine.modelitems.Module) {
					if (isTableEntryDmk && !((ch.fendenix.tax.common.engine.modelitems.Module) element).isNoNavigation()) {
						// check whether first child is navigable
						dmk = dmk + "." + EngineUtil.getLastKeyPart(element.getName());
						isSimpleTableEntry = false;
					}
					break;
				}
			}
		}

		WizardDisplayModelItem.ProtectedMap protectedDataModel = new WizardDisplayModelItem.ProtectedMap(dataModel, writeOnView, this);
		// Auto-enable changes go through a full update with allowDelete false, and their writes
		// are merged into the changes of this display call.
		if (autoEnable) {
			Map<String, ModelItemDTO> changes = getAutoEnableChanges(lmi, dataModel, dmk);
			if (!changes.isEmpty()) {
				protectedDataModel.getChangedMap().putAll(update(dataModel, changes, false).getPersistenceWriteDTOs());
			}
		}
		// A released model is shown with state 100. demoMode always overrides this with 3.
		int tmoState = released ? 100 : getState(protectedDataModel);
		if (demoMode) {
			tmoState = 3;
		}
		String backKey;
		String prevKey;
		String nextKey;
		String navKey;
		if (isSimpleTableEntry) {
			backKey = null; // no back
			prevKey = null; // no previous entry
			nextKey = null; // no next entry
			LogicModelItem parent = lmi;
			// Walks up to the nearest module that has navigation. Navigation for a simple table
			// entry is anchored there, with the entry's own indices merged in.
			while ((parent = parent.getParent()) != null) {
				if (parent instanceof ch.fendenix.tax.common.engine.modelitems.Module &&
					!((ch.fendenix.tax.common.engine.modelitems.Module) parent).isNoNavigation()) {
					break;
				}
			}
			if (parent != null) {
				navKey = EngineUtil.mergeModelKey(parent.getName(), dmk);
			} else {
				throw new InvalidModelItemKeyException("Cannot found navigable parent from " + dmk);
			}
		} else {
			nextKey = modelRoot.getWizardDisplayModel().getNext(dmk, protectedDataModel, logicModelItems, tmoState, caller);
			prevKey = modelRoot.getWizardDisplayModel().getPrev(dmk, protectedDataModel, logicModelItems, tmoState, caller);
			backKey = modelRoot.getWizardDisplayModel().getBack(dmk, logicModelItems);
			navKey = dmk;
		}
		String moduleLMK = EngineUtil.removeTableIndices(navKey);
		ch.fendenix.tax.common.engine.modelitems.Module module = (ch.fendenix.tax.common.engine.modelitems.Module) logicModelItems.get(moduleLMK);

		List<WizardDisplayInfoDTO.NavigationsItemDTO> navigationsItems = modelRoot.getWizardDisplayModel().getNavigationsInfo(module, protectedDataModel, modelRoot, navKey, tmoState, caller);
		String formLMK = EngineUtil.removeTableIndices(dmk);
		Form form = wizardDisplayModelItems.get(formLMK);
		if (form == null) {
			throw new InvalidModelItemKeyException("no form found for " + formLMK);
		}
		// Read before getFormInfo, because building the form may change the item's state.
		ModelItemDTO prevDTO = dataModel.get(dmk);
		WizardDisplayInfoDTO.FormItemDTO formItemDTO = form.getFormInfo(protectedDataModel, dmk);
		int navigationState = modelRoot.getWizardDisplayModel().getNavigationState(protectedDataModel, module, navKey, tmoState, caller);
		// Navigation states 11 and 12 make the module unreachable from this key.
		if (navigationState == 11 || navigationState == 12) {
			throw new InvalidModelItemKeyException(String.format(
				"Cannot access module %s from data model key %s, unsuitable state: %d", moduleLMK, dmk, navigationState));
		}
		formItemDTO.setIsTableEntry(isSimpleTableEntry);
		formItemDTO.setAllNavigationItemsTouched(areAllNavigationItemsTouched(navigationsItems, dmk));
		// update previous and next keys if value is selected or deselected
		// to jump to next/prev page immediately
		ModelItemDTO postDTO = dataModel.get(dmk);
		// When building the form moves the item into state 4 or 2, prev and next point to the page
		// itself, so the next step reloads it.
		if (postDTO != null
			&& (postDTO.getState() == 4 ||
			postDTO.getState() == 2)
			&& (prevDTO == null ||
			prevDTO.getState() != postDTO.getState())) {
			// self
			prevKey = dmk;
			nextKey = dmk;
		}
		WizardDisplayInfoDTO.NavigationDTO navigationDTO = new WizardDisplayInfoDTO.NavigationDTO(navigationsItems, nextKey, prevKey, backKey, dmk, tmoState);
		WizardDisplayInfoDTO.BreadcrumbsItemDTO breadcrumbsItemDTO = modelRoot.getWizardDisplayModel().getBreadcrumbsRoot(logicModelItems,
			dmk);
		return new WizardDisplayInfoDTOAndChanges(
			new WizardDisplayInfoDTO(formItemDTO, navigationDTO, breadcrumbsItemDTO),
			protectedDataModel.getChangedMap(),
			protectedDataModel.getUndoInfoMap());
	}

	/**
	 * Items whose key is the current key or a key path above it lie on the current path and are exempt. Any
	 * other item in state 3, at any depth, makes the result false. A null list counts as all
	 * touched.
	 */
	private boolean areAllNavigationItemsTouched(List<WizardDisplayInfoDTO.NavigationsItemDTO> navigationItems, String currentDMK) {
		boolean result = true;
		if (navigationItems != null){
			for (WizardDisplayInfoDTO.NavigationsItemDTO navItem: navigationItems) {
				if (!(currentDMK.equals(navItem.getKey()) || currentDMK.startsWith(navItem.getKey() + "."))) {
					if (navItem.getState() == 3) {
						result = false;
					}
				}

				if (!areAllNavigationItemsTouched(navItem.getChildren(), currentDMK)) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Only for writable items that have validators. Each Transparent validator that references a
	 * writable Bool or select item gets that item set to the opposite of its boolean expression.
	 * This happens when the item is absent, null, or equal to the expression. Items in state 11 or
	 * 12 are left alone, and so are items already holding the opposite value.
	 */
	private Map<String, ModelItemDTO> getAutoEnableChanges(LogicModelItem lmi, Map<String, ModelItemDTO> dataModel, String dmk) {
		CalcItem ci;
		List<Validator> validators = lmi.getValidators();
		if (!lmi.isReadonly() && !validators.isEmpty()) {
			Map<String, ModelItemDTO> updates = new HashMap<>();
			for (Validator v: validators) {
				if (v instanceof Transparent) {
					Transparent t = ((Transparent) v);
					for (CalcItem calcItem: t.getCalcItems()) {
						ci = calcItem;
						if (ci instanceof Reference) {
							LogicModelItem ref = logicModelItems.get(((Reference) ci).getName());
							if (ref instanceof Bool || ref instanceof LogicModelItem.SelectItem) {
								if (!ref.isReadonly()) {
									String miDmk = EngineUtil.mergeModelKey(ref.getName(), dmk);
									ModelItemDTO mi = dataModel.get(miDmk);
									if (mi == null) {
										mi = new ModelItemDTO(Boolean.valueOf(!t.getBooleanExpression()));
										mi.setTouched();
										updates.put(miDmk, mi);
									} else if (mi.getState() != 12 && mi.getState() != 11) {
										Object value = mi.getValue();
										if (value == null || Boolean.valueOf(t.getBooleanExpression()).equals(value)) {
											mi = mi.clone(Boolean.valueOf(!t.getBooleanExpression()));
											mi.setTouched();
											updates.put(miDmk, mi);
										}
									}
								}
							}
						}
					}
				}
			}
			return updates;
		}
		return Collections.emptyMap();
	}

	/**
	 * Building the display may collect table updates. These are preprocessed and applied as a real
	 * update, and their writes are merged with the changes made while building the display.
	 */
	public ExpertDisplayInfoDTOAndChanges getExpertDisplayInfo(@NonNull Map<String, ModelItemDTO> dataModel, @Nullable String key,
		@Nullable Locale locale, int mode) {
		ExpertDisplayModel.ProtectedMap protectedDataModel = new ExpertDisplayModel.ProtectedMap(dataModel, true, this);
		ExpertDisplayInfoDTO edi = modelRoot.getExpertDisplayModel().getExpertDisplayInfo(protectedDataModel, key,
			logicModelItems, locale, mode);
		Objects.requireNonNull(edi);
		Map<String,ModelItemDTO> values = expertUpdatePreprocessor.preProcessExpertUpdate(
			dataModel, protectedDataModel.getTableUpdates());
		UpdateResultDTO result = update(dataModel, values, true);
		Map<String, List<PersistenceWriteDTO>> toWrite = protectedDataModel.getChangedMap();
		toWrite.putAll(result.getPersistenceWriteDTOs());
		return new ExpertDisplayInfoDTOAndChanges(
			edi,
			toWrite);
	}

	public List<ExpertDisplayInfoDTO.NavigationDTO> getExpertNavigationItems(Map<String, ModelItemDTO> dataModel) {
		ExpertDisplayModel.ProtectedMap protectedDataModel = new ExpertDisplayModel.ProtectedMap(dataModel, false, this);
		return modelRoot.getExpertDisplayModel().getExpertNavigationItems(protectedDataModel);
	}

	/**
	 * Deletes a item given by the modelKey (including table entry using indices).
	 * This will call delete calculations and validators and returns the resulting
	 * data model map plus undo informations.
	 *
	 * @param dataModel The data model map to delete item from
	 * @param dataModelKey The data model key
	 *
	 * @return Contains the changes and the undo informations. See class {@link ChangesAndUndoInformations}.
	 */
	public ChangesAndUndoInformations delete(Map<String, ModelItemDTO> dataModel, String dataModelKey) {
		LogicModelItem.ProtectedMap dataModelMap = new LogicModelItem.ProtectedMap(dataModel, true);
		String logicModelKey = EngineUtil.removeTableIndices(dataModelKey);
		LogicModelItem lmi = logicModelItems.get(logicModelKey);
		if (lmi == null) {
			throw new InvalidModelItemKeyException(logicModelKey + " not found");
		}
		lmi.deleteValue(dataModelMap, dataModelKey);
		// Queued async updates under the deleted key are dropped before processing, so the deleted
		// subtree is not written again. The check matches the deleted key itself and the keys
		// below it.
		Iterator<Map.Entry<String, ModelItemDTO>> itr = dataModelMap.getAsyncUpdates().entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, ModelItemDTO> entry = itr.next();
			if (entry.getKey().equals(dataModelKey) || entry.getKey().startsWith(dataModelKey + ".")) {
				itr.remove();
			}
		}
		processAsyncUpdates(dataModelMap);
		return new ChangesAndUndoInformations(dataModelMap.getChangedMap(), dataModelMap.getUndoInfoMap());
	}

	/**
	 * Construct engine object using data from XML structure.
	 * Use getEngine(id) to get already constructed engine object.
	 *
	 * @param xmlStructure The model
	 * @param dataResource Factory for getting of data resources like Double or List data
	 * @param verbose If TRUE then some log informations are generated on model initialization.
	 *
	 * @return Considered engine
	 */
	public static Engine createEngine(@NonNull String xmlStructure, @Nullable DataResource dataResource, boolean verbose) throws ConstructionException {
		// The engine is cached under its model root name. A later engine with the same name
		// replaces it in the cache.
		Engine result = new Engine(xmlStructure, dataResource, verbose);
		engines.put(result.getId(), result);
		return result;
	}

	public String getId() {
		return modelRoot.getName();
	}

	/**
	 * Get engine object.
	 *
	 * @param id The engine id, retrieved by getId()
	 *
	 * @return Considered engine
	 */
	public static Engine getEngine(String id) {
		return engines.get(id);
	}

	public static void reloadEngines() {
		// Only the cache is emptied. Engines that callers already hold keep working, and getEngine
		// returns null until createEngine is called again.
		engines.clear();
		LOG.debug("engines cache cleared");
	}

	public static void setMax(Element element, List<Validator> validators) {
		// add max validation
		if (element.getAttribute("max") != null) {
			String sValue = element.getAttributeValue("max");
			Number rhs;
			// A value containing a dot becomes a Double, anything else a Long. Example: "1.5"
			// gives 1.5d and "100" gives 100L. An exponent form without a dot, such as "1e3",
			// makes Long.valueOf throw NumberFormatException.
			if (sValue.contains(".")) {
				rhs = Double.valueOf(sValue);
			} else {
				rhs = Long.valueOf(sValue);
			}
			GenericCompareValidator max = new GenericCompareValidator(
				CompareUtil.Operator.SMALLER_OR_EQUAL, rhs, false, false, "error.value.max.default");
			validators.add(max);
		}
	}

	public static void setMin(Element element, List<Validator> validators) {
		// add min validation
		if (element.getAttribute("min") != null) {
			String sValue = element.getAttributeValue("min");
			Number rhs;
			if (sValue.contains(".")) {
				rhs = Double.valueOf(sValue);
			} else {
				rhs = Long.valueOf(sValue);
			}
			GenericCompareValidator min = new GenericCompareValidator(
				CompareUtil.Operator.GREATER_OR_EQUAL, rhs, false, false, "error.value.min.default");
			validators.add(min);
		}
	}

	public static void setMandatory(Element element, List<Validator> validators) {
		// Only the presence of the attribute counts. mandatory="false" still adds the validator.
		if (element.getAttribute("mandatory") != null) {
			Mandatory mandatory = new Mandatory(false, null, null);
			validators.add(mandatory);
		}
	}

	public static void setNotNegative(Element element, List<Validator> validators) {
		// add not-negative validator
		if (element.getAttribute("not-negative") != null) {
			// Boolean.parseBoolean gives true only for "true" in any case. Every other value gives
			// false.
			NotNegative nonNegative = new NotNegative(Boolean.parseBoolean(element.getAttributeValue("not-negative")), false);
			validators.add(nonNegative);
		}
	}

	/**
	 * <p>Evaluates the current state of the model for the given data.</p>
	 * <p>All top-level modules which have the "importantState" set are checked. The most important
	 * state among them which is neither disabled nor readonly becomes the state of the model.</p>
	 *
	 * @param dataModel The data model to be analyzed
	 * @return The model state
	 */
	public int getDataModelState(@NonNull Map<String, ModelItemDTO> dataModel) {
		if (dataModel == null) {
			throw new NullPointerException("Data model cannot be null.");
		}

		WizardDisplayModelItem.ProtectedMap protectedModel = new WizardDisplayModelItem.ProtectedMap(dataModel, false, this);
		return getState(protectedModel);
	}

	/**
	 * Touches every top-level item with an empty form key, then builds expert display info for the
	 * whole model (null key, mode 1) and merges the writes it produces.
	 */
	public UpdateResultDTO touchCompleteModel(
		Map<String, ModelItemDTO> dataModel) {
		//touch everything
		List<LogicModelItem> toplevelItems = modelRoot.getLogicModel().getTopLevelItems();
		Map<String, ModelItemDTO> touchValues = expertUpdatePreprocessor.touchModelItems("", toplevelItems, dataModel);
		UpdateResultDTO result = update(dataModel, touchValues, true);

		//update persistenceWriteDTOs
		ExpertDisplayModel.ProtectedMap pMap = new ExpertDisplayModel.ProtectedMap(dataModel, false, this);
		ExpertDisplayInfoDTO edi = modelRoot.getExpertDisplayModel().getExpertDisplayInfo(pMap, null,
			logicModelItems, null, ExpertDisplayInfoDTO.MODE_INPUT);
		result.setExpertDisplayInfoDTO(edi);
		result.getPersistenceWriteDTOs().putAll(pMap.getChangedMap());
		return result;
	}

	public UpdateResultDTO touchCompleteModel(
		Map<String, ModelItemDTO> dataModel, DvbTaxSessionWorkStatus status)
		throws InterruptedException {
		//touch everything
		List<LogicModelItem> toplevelItems = modelRoot.getLogicModel().getTopLevelItems();
		Map<String, ModelItemDTO> touchValues = expertUpdatePreprocessor.touchModelItems("", toplevelItems, dataModel);
		UpdateResultDTO result = update(dataModel, touchValues, true, status);

		//update persistenceWriteDTOs
		ExpertDisplayModel.ProtectedMap pMap = new ExpertDisplayModel.ProtectedMap(dataModel, false, this);
		ExpertDisplayInfoDTO edi = modelRoot.getExpertDisplayModel().getExpertDisplayInfo(pMap, null,
			logicModelItems, null, ExpertDisplayInfoDTO.MODE_INPUT);
		result.setExpertDisplayInfoDTO(edi);
		result.getPersistenceWriteDTOs().putAll(pMap.getChangedMap());
		return result;
	}

	/**
	 * Starts at 1 and keeps whichever important-state top-level module reports a more important
	 * state, ignoring states 11 and 12. getWithoutTouch keeps this read from marking items as
	 * touched.
	 */
	private int getState(WizardDisplayModelItem.ProtectedMap dataModel) {
		int state = 1;
		List<ch.fendenix.tax.common.engine.modelitems.Module> topLevelModuls =
			modelRoot.getLogicModel().getModuls();

		for (ch.fendenix.tax.common.engine.modelitems.Module module : topLevelModuls) {

			// check if module has importantState
			if (module.isImportantState()) {
				// evaluate state
				String dmk = module.getName();
				ModelItemDTO dto = dataModel.getWithoutTouch(dmk);
				if (dto != null && dto.hasMoreImportantState(state)) {
					if (dto.getState() != 12 && dto.getState() != 11) {
						state = dto.getState();
					}
				}
			}
		}
		return state;
	}

	private static class CustomResourceLocator implements ResourceLocator {
		private final String xmlStructure;

		public CustomResourceLocator(String xmlStructure) {
			this.xmlStructure = xmlStructure;
		}

		/**
		 * The XML string never changes, so there is nothing to listen for.
		 */
		@Override
		public void addResourceChangeListener(@NonNull ResourceChangeListener listener) {
			// nothing to do here as we are not looking for resource modifications
		}

		@Override
		public @NonNull InputStream getResourceAsStream(@NonNull String resourceName) throws ResourceNotFoundException {
			if (xmlStructure == null || xmlStructure.isEmpty()) {
				throw new ResourceNotFoundException("missing xml model");
			}
			// Encoded with ISO-8859-1, the encoding the project's models declare.
			return new ByteArrayInputStream(xmlStructure.getBytes(StandardCharsets.ISO_8859_1));
		}

		@Override
		public void removeResourceChangeListener(@NonNull ResourceChangeListener listener) {
			// nothing to do here we didn't do anything in addResourceChangeListener()
		}
	}

	/**
	 * Holds the maps as given. Changes to them stay visible to whoever built them.
	 */
	public static class WizardDisplayInfoDTOAndChanges {
		private final WizardDisplayInfoDTO wizardDisplayInfoDTO;
		private final Map<String, List<PersistenceWriteDTO>> changes;
		private final Map<String, ModelItemDTO> undoInformations;
		/**
		 * Constructor
		 *
		 * @param wizardDisplayInfoDTO Wizard display info of GUI structure
		 * @param changes Map with persistence write DTOs
		 * @param undoInformations Contains informations on the data model for case of rollback
		 */
		public WizardDisplayInfoDTOAndChanges(WizardDisplayInfoDTO wizardDisplayInfoDTO,
			Map<String, List<PersistenceWriteDTO>> changes, Map<String, ModelItemDTO> undoInformations) {
			this.wizardDisplayInfoDTO = wizardDisplayInfoDTO;
			this.changes = changes;
			this.undoInformations = undoInformations;
		}

		public Map<String, List<PersistenceWriteDTO>> getChanges() {
			return changes;
		}

		/**
		 * Return wizard display info containing GUI stuff.
		 *
		 * @return Considered info
		 */
		public WizardDisplayInfoDTO getWizardDisplayInfoDTO() {
			return wizardDisplayInfoDTO;
		}

		public Map<String, ModelItemDTO> getUndoInformations() {
			return this.undoInformations;
		}
	}

	public static class ExpertDisplayInfoDTOAndChanges {
		private final ExpertDisplayInfoDTO expertDisplayInfoDTO;
		private final Map<String, List<PersistenceWriteDTO>> changes;
		/**
		 * Constructor
		 *
		 * @param expertDisplayInfoDTO Expert display info of GUI structure
		 * @param changes Map with persistence write DTOs
		 */
		public ExpertDisplayInfoDTOAndChanges(ExpertDisplayInfoDTO expertDisplayInfoDTO, Map<String, List<PersistenceWriteDTO>> changes) {
			this.expertDisplayInfoDTO = expertDisplayInfoDTO;
			this.changes = changes;
		}

		public Map<String, List<PersistenceWriteDTO>> getChanges() {
			return changes;
		}

		/**
		 * Return expert display info containing GUI stuff.
		 *
		 * @return Considered info
		 */
		public ExpertDisplayInfoDTO getExpertDisplayInfoDTO() {
			return expertDisplayInfoDTO;
		}
	}
	public static class ChangesAndUndoInformations {
		private final Map<String, List<PersistenceWriteDTO>> changes;
		private final Map<String, ModelItemDTO> undoInformations;
		/**
		 * Constructor.
		 *
		 * @param changes The mapping of dataModelKey to the list of changes resulting from given change.
		 * @param undoInformations Contains informations on the data model for case of rollback
		 */
		public ChangesAndUndoInformations(Map<String, List<PersistenceWriteDTO>> changes, Map<String, ModelItemDTO> undoInformations) {
			this.changes = changes;
			this.undoInformations = undoInformations;
		}

		/**
		 * Return the mapping of dataModelKey to the list of changes resulting for the
		 * input given.
		 *
		 * @return The mapping of data model keys to persistence write DTOs.
		 */
		public Map<String, List<PersistenceWriteDTO>> getChanges() {
			return changes;
		}

		public Map<String, ModelItemDTO> getUndoInformations() {
			return this.undoInformations;
		}
	}

	/**
	 * Updates all model items for the datamodel without actually changing anything.
	 * For this purpose a calculation map is build and all validations and calculations
	 * are executed for each entry on this map.
	 *
	 * @param dataModel  The map with key logic-model-item.name items and
	 *             the value is the actual value.
	 *
	 * @return UpdateResultDTO containing the recalculated data model map
	 */
	public UpdateResultDTO recalculate(Map<String, ModelItemDTO> dataModel) {
		// Recalculates every stored key. Keys without a logic item, or in table entries that no
		// longer exist, are removed from dataModel.
		LogicModelItem.ProtectedMap dataModelMap = new LogicModelItem.ProtectedMap(dataModel, true);
		dataModelMap.setRecalculating(true);
		// first copy to preserve all updates as backup (underlying map will be modified while recalculating)
		Map<String, ModelItemDTO> input = new HashMap<String, ModelItemDTO>();
		input.putAll(dataModel);
		long dmkValidationTime = 0;
		for (Map.Entry<String, ModelItemDTO> me : input.entrySet()) {
			String dataModelKey = me.getKey();
			String logicModelKey = EngineUtil.removeTableIndices(dataModelKey);
			LogicModelItem lmi = logicModelItems.get(logicModelKey);
			if (lmi == null) {
				LOG.debug("invalid model item key: " + logicModelKey + " not found");
				// Removed from the raw map, not through dataModelMap.
				dataModel.remove(dataModelKey);
			} else {
				long time = System.currentTimeMillis();
				boolean isDmkValid = checkDataModelKey(dataModel, dataModelKey);
				time = System.currentTimeMillis() - time;
				dmkValidationTime += time;
				if (!isDmkValid) {
					dataModel.remove(dataModelKey);
				} else {
					ModelItemDTO currentValue = dataModelMap.get(dataModelKey);
					ModelItemDTO oldValue = me.getValue();
					// The event is fired only while the value still equals the snapshot. An item
					// whose value already changed through an earlier cascade in this pass is not
					// fired again.
					if (currentValue != null && currentValue.equals(oldValue)) {
						lmi.fireDataChangedEvent(dataModelMap, dataModelKey, null, null, null);
					}
				}
			}
		}
		if (LOG.isDebugEnabled()) LOG.debug("dataModelKey validation took " + dmkValidationTime + "ms");
		processAsyncUpdates(dataModelMap);
		return new UpdateResultDTO(dataModelMap.getChangedMap(),
			dataModelMap.getUndoInfoMap(), dataModelMap.getDeleteWarnings(), dataModelMap.getTableUpdates());
	}

	public UpdateResultDTO recalculate(Map<String, ModelItemDTO> dataModel, DvbTaxSessionWorkStatus dvbTaxSessionWorkStatus)
		throws InterruptedException {
		LogicModelItem.ProtectedMap dataModelMap = new LogicModelItem.ProtectedMap(dataModel, true);
		dataModelMap.setRecalculating(true);
		// first copy to preserve all updates as backup (underlying map will be modified while recalculating)
		Map<String, ModelItemDTO> input = new HashMap<String, ModelItemDTO>();
		input.putAll(dataModel);
		long dmkValidationTime = 0;
		long timeLeft = 0;
		int counter = 0;

		// The total comes from the live map, but percentages are computed against it while entries
		// are being removed. totalValuesCount must be non-zero whenever there is at least one
		// entry.
		int totalValuesCount = dataModel.size();
		dvbTaxSessionWorkStatus.setWorkPercentageDone(0);

		long startTime = System.currentTimeMillis();
		double oneRunTime = 0.0;
		long tmp;
		for (Map.Entry<String, ModelItemDTO> me : input.entrySet()) {
			String dataModelKey = me.getKey();
			String logicModelKey = EngineUtil.removeTableIndices(dataModelKey);
			LogicModelItem lmi = logicModelItems.get(logicModelKey);
			if (lmi == null) {
				LOG.debug("invalid model item key: " + logicModelKey + " not found");
				dataModel.remove(dataModelKey);
			} else {
				long time = System.currentTimeMillis();
				boolean isDmkValid = checkDataModelKey(dataModel, dataModelKey);
				time = System.currentTimeMillis() - time;
				dmkValidationTime += time;
				if (!isDmkValid) {
					dataModel.remove(dataModelKey);
				} else {
					ModelItemDTO currentValue = dataModelMap.get(dataModelKey);
					ModelItemDTO oldValue = me.getValue();
					if (currentValue != null && currentValue.equals(oldValue)) {
						lmi.fireDataChangedEvent(dataModelMap, dataModelKey, null, null, null);
					}
				}
			}
			// oneRunTime stays 0 until a pass takes at least one millisecond, so this "first time"
			// branch can run several times. Once counter is above 0 it divides by counter to get a
			// per-item estimate in milliseconds.
			if (oneRunTime == 0) {
				// first time
				oneRunTime = System.currentTimeMillis() - startTime;
				if (oneRunTime > 0 && counter > 0) {
					oneRunTime = oneRunTime / (double) counter;
				}
			} else {
				// The estimate is refreshed every 1000 items. Because the check uses long
				// division, it is only replaced when the average is at least 1 ms. Example: 5000
				// ms after 1000 items gives 5.0 ms per item.
				if (counter % 1000 == 0) {
					tmp = System.currentTimeMillis();
					if (((tmp - startTime) / counter) > 0) {
						oneRunTime = (tmp - startTime) / (double) counter;
					}
				}
			}
			// counter is read before it is incremented, so the first item reports 0 %. timeLeft is
			// in seconds. Example: 10000 values at 5 ms each, with counter at 1001, gives
			// round(8999 * 5 / 1000) = 45 s.
			int percentage = 100 * counter++ / totalValuesCount;
			timeLeft = Math.round(((totalValuesCount - counter) * oneRunTime) / 1000);
			dvbTaxSessionWorkStatus.setTimeRemaining(Long.valueOf(timeLeft).intValue());
			dvbTaxSessionWorkStatus.setWorkPercentageDone(percentage);
		}
		if (LOG.isDebugEnabled()) LOG.debug("dataModelKey validation took " + dmkValidationTime + "ms");
		processAsyncUpdates(dataModelMap);
		dvbTaxSessionWorkStatus.setWorkPercentageDone(100);
		return new UpdateResultDTO(dataModelMap.getChangedMap(), dataModelMap.getUndoInfoMap(),
			dataModelMap.getDeleteWarnings(), dataModelMap.getTableUpdates());
	}

	/**
	 * A key outside any table is always valid. A table key is walked from the full key down to its
	 * shortest prefix. Each prefix that ends in a table index must have that index in the
	 * Set<String> stored under the prefix without it. A missing table item or a null value counts
	 * as an empty set, so the key is reported as invalid.
	 */
	private static boolean checkDataModelKey(Map<String, ModelItemDTO> dataModel, String dataModelKey) {
		boolean isInTable = !EngineUtil.removeTableIndices(dataModelKey).equals(dataModelKey);
		if (!isInTable) return true;
		for (String key = dataModelKey; !key.isEmpty(); key = EngineUtil.removeLastKeyPart(key)) {
			if (EngineUtil.endsWithTableIndex(key)) {
				String index = EngineUtil.getLastKeyPart(key);
				Set<String> tableEntries = Collections.emptySet();
				String tableKey = EngineUtil.removeLastKeyPart(key);
				ModelItemDTO mi = dataModel.get(tableKey);
				if (mi != null && mi.getValue() != null) {
					@SuppressWarnings("unchecked")
					Set<String> value = (Set<String>) mi.getValue();
					tableEntries = value;
				}
				if (!tableEntries.contains(index)) {
					if (LOG.isDebugEnabled()) LOG.debug("dataModelKey form no exisiting table enty. deleting item : " + dataModelKey);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Generate barcode based on the given barcode generator.
	 *
	 * @param dataModel The current datamodel
	 * @param generator The barcode generator
	 * @param barcodeLines The barcode lines passed to the request context
	 * @return The generated barcode
	 */
	public Barcode2DDataDTO generateBarcode(Map<String, ModelItemDTO> dataModel, Barcode2DGenerator generator, List barcodeLines) {
		if (dataModel == null) {
			throw new NullPointerException("dataModel may not be null");
		}
		if (generator == null) {
			throw new NullPointerException("generator may not be null");
		}

		// The context has no form, locale or other request data. The generator only gets the data
		// model, the logic items and the barcode lines.
		ExpertDisplayModel.ProtectedMap dataModelMap = new ExpertDisplayModel.ProtectedMap(dataModel, true, this);
		ExpertDisplayModel.RequestContext ctx =
			new ExpertDisplayModel.RequestContext(dataModelMap, null, null, null, null, null, null, logicModelItems);
		ctx.setBarcodeLines(barcodeLines);

		Barcode2DDataDTO barcode = new Barcode2DDataDTO(generator.generateData(ctx), generator.generateId(ctx),
			generator.getContentType());
		return barcode;
	}

	/**
	 * This is the engine's own mutable map, not a copy. Changes to it affect every later call.
	 */
	public Map<String, LogicModelItem> getLogicModel() {
		return logicModelItems;
	}

	public Map<String, LogicModelItemInfoDTO> getLogicModelItemsInfo() {
		return logicModelItemsInfo;
	}

	/**
	 * Run through the logic model and invoke given visitor.
	 *
	 * @param visitor The visitor to run through model
	 */
	public void visit(@NonNull LogicModelVisitor visitor) {
		if (visitor == null) {
			throw new NullPointerException("Model visitor cannot be null.");
		}
		modelRoot.getLogicModel().visit(visitor);
	}

	/**
	 * Run through the wizard-display model and invoke given visitor.
	 *
	 * @param visitor The visitor
	 */
	public void visit(@NonNull WizardModelVisitor visitor) {
		if (visitor == null) {
			throw new NullPointerException("Model visitor cannot be null.");
		}
		modelRoot.getWizardDisplayModel().visit(visitor);
	}

	public void visit(@NonNull ExpertModelVisitor visitor) {
		if (visitor == null) {
			throw new NullPointerException("Model visitor cannot be null.");
		}
		modelRoot.getExpertDisplayModel().visit(visitor);
	}

}
