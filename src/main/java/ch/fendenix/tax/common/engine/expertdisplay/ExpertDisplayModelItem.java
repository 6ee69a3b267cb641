package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;

import java.awt.geom.Point2D;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class represents a ModelItem in an ExpertModel. All objects that can be part of the expert model inherit
 * from this class.
 */
public abstract class ExpertDisplayModelItem {
	private DisplayItemUniqueID uniqueItemIdentifier;

	/**
	 * the languages in which this field is active
	 * {"de", "fr", ...}
	 */
	private final Set<String> languages;

	/**
	 * the print mode of this field (0 disables it outside of input mode)
	 */
	private final int printMode;

	/**
	 * whether this field is active in input mode
	 */
	private final boolean inputItem;

	/**
	 * the original locaton of this model item in pt, decimal precision (x/y, upper left corner of this model item),
	 * NULL for non styled items (like tables)
	 */
	private Point2D.Float originalPosition;

	/**
	 * the original size of this model item in pt, decimal precision (height/width), NULL for non styled items (like tables)
	 */
	private Point2D.Float originalSize;

	/**
	 * the parent of this model item (e.g. the form holding this item)
	 */
	private ExpertDisplayModelItem parent;

	/**
	 * Creates the basic model item
	 *
	 * @param languages
	 * @param printMode
	 * @param inputItem
	 */
	protected ExpertDisplayModelItem(final Set<String> languages, final int printMode, final boolean inputItem) {
		this.languages = languages;
		this.printMode = printMode;
		this.inputItem = inputItem;
	}

	public abstract @Nullable List<? extends ExpertDisplayModelItem> getChildren();

	/**
	 * This method recursively initializes the expert Display Model (all the children) it calls additionalInitialization to
	 * perform specialized initialization
	 *
	 * @param logicModelItems
	 * @param formItems
	 * @param formId
	 * @throws InvalidModelException
	 */
	public final void initializeExpertDisplayModel(@NonNull final Map<String, LogicModelItem> logicModelItems, @NonNull final Map<String, ExpertFormItem> formItems, @NonNull final String formId)
			throws InvalidModelException {
		// A null or empty formId throws before any state is set.
		Validate.notEmpty(formId);
		// The identifier is set before additionalInitialization, so subclasses can use it there.
		// It stays null until this runs.
		uniqueItemIdentifier = ExpertDisplayUtil.generateUniqueItemIdentifier(formId);
		additionalInitialization(logicModelItems, formItems);
		if(getChildren() != null){
			for(final ExpertDisplayModelItem expertDisplayModelItem : getChildren()){
				// Children inherit the parent's formId, so every item under one form is
				// initialized with the same formId.
				expertDisplayModelItem.initializeExpertDisplayModel(logicModelItems, formItems, formId);
			}
		}
	}

	/**
	 * This method is meant to be overwritten buy every object that requires more in-depth initialization
	 *
	 * @param logicModelItems
	 * @param navigationItems
	 * @throws InvalidModelException
	 */
	protected void additionalInitialization(final Map<String, LogicModelItem> logicModelItems, final Map<String, ExpertFormItem> navigationItems) throws InvalidModelException {
		//do nothing
	}

	protected DisplayItemUniqueID getUniqueItemIdentifier() {
		return uniqueItemIdentifier;
	}

	/**
	 * This method is meant to check for the Locale if this item should be enabled, or not
	 *
	 * @param locale
	 * @return true if enabled, false if not
	 */
	public boolean isEnabledForLanguage(final Locale locale) {
		// A null language set means the item is active in every language. A null locale also
		// enables it.
		if((languages == null) || (locale == null) || (locale.getLanguage() == null)){
			return true;
		} else {
			return languages.contains(locale.getLanguage());
		}
	}

	/**
	 * This method is meant to check for the Mode if this item should be included, or not
	 *
	 * @param mode
	 * @return true if included, false if not
	 */
	public boolean isEnabledForMode(final int mode) {
		// Mode 1 is input mode and uses the input flag. Every other mode uses printMode, where 0
		// disables the item.
		if(mode == 1){
			return inputItem;
		} else {
			return printMode != 0;
		}
	}

	protected int getPrintMode() {
		return printMode;
	}

	protected boolean isInputItem() {
		return inputItem;
	}

	public Point2D.Float getOriginalPosition() {
		return originalPosition;
	}

	public Point2D.Float getOriginalSize() {
		return originalSize;
	}

	public ExpertDisplayModelItem getParent() {
		return parent;
	}

	/**
	 * Only a form can be set as parent, although the getter returns the general type.
	 */
	protected void setParent(final ExpertFormItem parent) {
		this.parent = parent;
	}

	/**
	 * this method tries to interpret the given original settings as the position/size of the model item (compare
	 * originalPosition & originalSize)
	 *
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void setOriginalSettings(final String x, final String y, final String width, final String height) {

		try {
			// If any value fails to parse, both position and size are treated as absent.
			originalPosition = new Point2D.Float(Float.parseFloat(x), Float.parseFloat(y));
			originalSize = new Point2D.Float(Float.parseFloat(width), Float.parseFloat(height));
		} catch (final Exception e) {
			//there was something wrong with the original settings, we just treat them as they don't even exist
			originalPosition = null;
			originalSize = null;
		}
	}
}
