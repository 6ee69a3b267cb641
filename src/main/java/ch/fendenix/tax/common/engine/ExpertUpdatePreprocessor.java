package ch.fendenix.tax.common.engine;

import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayUtil;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class replaces the values given in the newValues map, with calculated values where needed.
 */
public class ExpertUpdatePreprocessor {
	
	private static final Logger LOG = LoggerFactory.getLogger(ExpertUpdatePreprocessor.class);
	
	private final Map<String, LogicModelItem> logicModelItems; // LMK ==> LogicModelItem
	private final Map<String, PreselectionItem> preselectionItems = new HashMap<>(); // LMK+BooleanExpression ==> PreselectionItem
	private final Map<String, PreselectionItem> preselectionDependants = new HashMap<>(); // Dependant LMK ==> PreselectionItem
	
	/**
	 * Initializes a new ExpertUpdatePresprocessor for the given LogicModel.
	 */
	public ExpertUpdatePreprocessor(LogicModel logicModel, Map<String, LogicModelItem> logicModelItems) {
		// Must be assigned before the tree walk below, which resolves preselection references
		// through this map.
		this.logicModelItems = logicModelItems;
		// go through all logic model items and if they have a preselection validator, collect them in fast access tables
		List<LogicModelItem> topLevelItems = logicModel.getTopLevelItems();
		if (topLevelItems != null) {
			for (LogicModelItem lmi : topLevelItems) {
				initializePreselectionItems(lmi);
			}
		}
	}
	
	/**
	 * Recursively goes through the lmi and its children and remembers all lmi's with a PreselectionValidator
	 */
	private void initializePreselectionItems(LogicModelItem lmi) {
		List<Validator> validators = lmi.getValidators();
		List<LogicModelItem> children = lmi.getChildren();
		if (children != null) {
			for (LogicModelItem childLMI : children) {
				initializePreselectionItems(childLMI);
			}
		}
		// Read-only items never become dependants, even when they carry a preselection validator.
		if (!lmi.isReadonly() && !validators.isEmpty()) {
			for (Validator v : validators) {
				if (v instanceof PreselectionValidator) {
					PreselectionValidator preselectionValidator = (PreselectionValidator) v;
					if (preselectionValidator.getPreselectItemReference() != null) {
						Reference preselectionReference = preselectionValidator.getPreselectItemReference();
						LogicModelItem preSel = logicModelItems.get(preselectionReference.getName());
						// References to items that are missing, read-only or not flagged as
						// preselection items are ignored without a log entry.
						if (preSel instanceof LogicModelItem.PreselectionItem && !preSel.isReadonly() && ((LogicModelItem.PreselectionItem) preSel).isPreselectionItem()) {
							// Name plus boolean expression, e.g. name "a.b" with expression false
							// gives the key "a.bfalse", so each direction gets its own entry.
							String key = preSel.getName() + preselectionValidator.getBooleanExpression();
							PreselectionItem pi = preselectionItems.get(key);
							if (pi == null) {
								// The enabled value is the inverse of the validator's boolean
								// expression.
								pi = new PreselectionItem(preSel,!preselectionValidator.getBooleanExpression());
								preselectionItems.put(key, pi);
							}
							pi.addDependantItem(lmi);
							// Only the first preselection item per dependant is used for lookups;
							// later ones still list it as a dependant.
							if (preselectionDependants.containsKey(lmi.getName())) {
								LOG.warn("more than one preselection item for {}",lmi.getName());
							} else {
								preselectionDependants.put(lmi.getName(), pi);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns either newValues itself, possibly with entries removed, or a new map ordered as
	 * pre-values, new values, post-values. newValues may be modified in place.
	 */
	public Map<String, ModelItemDTO> preProcessExpertUpdate(Map<String, ModelItemDTO> dataModel, Map<String, ModelItemDTO> newValues) {
		
		// lazy.
		Map<String, ModelItemDTO> preUpdateValues = null;
		Map<String, ModelItemDTO> postUpdateValues = null;
		
		Iterator<Map.Entry<String, ModelItemDTO>> newValuesIterator = newValues.entrySet().iterator();
		while (newValuesIterator.hasNext()) {
			Map.Entry<String, ModelItemDTO> me = newValuesIterator.next();
			String currentDMK = me.getKey();
			PreselectionItem pi = findAnyPreselectionItem(currentDMK);
			if (pi != null) {
				ModelItemDTO miDTO = me.getValue();
				// Any non-empty value for a dependant forces its preselection item to the enabled
				// value.
				if (containsUserInput(miDTO)) {
					// we are new-fully-creating a dependant. => need to check and set
					// set the preselection item to its enabled value
					String dmk = EngineUtil.mergeModelKey(pi.getLogicModelItem().getName(), currentDMK);
					ModelItemDTO preSelectionDTO = new ModelItemDTO(pi.getEnabledValue());
					preSelectionDTO.setTouched();
					// add as pre value, so it is applied before the new values
					if (preUpdateValues == null) {
						preUpdateValues = new HashMap<>();
					}
					preUpdateValues.put(dmk, preSelectionDTO);
				} else {
					// the new values do not contain user input for this dependant
					// so, see if we have a "living" dependant where we should leave the preselection as is
					boolean existingOtherInput = false;
					Iterator<LogicModelItem> dependantIterator = pi.getDependantItems().iterator();
					// One dependant with input, in the request or already in the data model, is
					// enough to keep the preselection unchanged.
					while (dependantIterator.hasNext() && !existingOtherInput) {
						LogicModelItem lmi = dependantIterator.next();
						existingOtherInput = containsUserInput(currentDMK, lmi, newValues, dataModel);
					}
					if (!existingOtherInput) {
						String dmk = EngineUtil.mergeModelKey(pi.getLogicModelItem().getName(), currentDMK);
						ModelItemDTO preSelectionDTO = dataModel.get(dmk);
						Boolean preSelectionDisabled = !pi.getEnabledValue();
						// Boolean.equals also copes with a null stored value, which counts as not
						// disabled.
						if (preSelectionDTO != null && preSelectionDisabled.equals(preSelectionDTO.getValue())) {
							// the preselection is already disabled, the entry is not needed
							newValuesIterator.remove();
						} else {
							preSelectionDTO = new ModelItemDTO(preSelectionDisabled);
							preSelectionDTO.setTouched();
							// store as post value, so it is applied after the new values
							if (postUpdateValues == null) {
								postUpdateValues = new HashMap<>();
							}
							postUpdateValues.put(dmk, preSelectionDTO);
						}
					}
				}
			}
		}
		// Nothing was added, so the possibly shrunk original map is returned as is.
		if (preUpdateValues == null && postUpdateValues == null) {
			return newValues;
		}
		// A LinkedHashMap keeps insertion order. A key that repeats in newValues keeps its early
		// position but takes the later value.
		Map<String, ModelItemDTO> orderedNewValues = new LinkedHashMap<>();
		if (preUpdateValues != null) {
			orderedNewValues.putAll(preUpdateValues);
		}
		orderedNewValues.putAll(newValues);
		if (postUpdateValues != null) {
			orderedNewValues.putAll(postUpdateValues);
		}
		return orderedNewValues;
	}
	
	/**
	 * recursively search for any userinput (i.e. values supplied in the new values map) below the given logic model item
	 */
	private boolean containsUserInput(String dmk, LogicModelItem lmi, Map<String, ModelItemDTO> newValues, Map<String, ModelItemDTO> dataModel) {
		String s = EngineUtil.mergeModelKey(lmi.getName(), dmk);
		// Any child with input counts for the module; otherwise the checks below run on the
		// module's own key.
		if (lmi instanceof ch.fendenix.tax.common.engine.modelitems.Module) {
			if (lmi.getChildren() == null) {
				return false;
			}
			for (Object object : lmi.getChildren()) {
				if (containsUserInput(dmk, (LogicModelItem) object, newValues, dataModel)) {
					return true;
				}
			}
		}
		if (lmi instanceof LogicModelItem.TableItem) {
			// in this case, we need the super-dmk in the dataModel. No table entries. check there
			if (EngineUtil.endsWithTableIndex(s)) {
				s = EngineUtil.removeLastKeyPart(s);
			}
			ModelItemDTO tDTO = dataModel.get(s);
			// A non-empty row set counts as user input.
			if (tDTO != null && tDTO.getValue() instanceof Set && !((Set)tDTO.getValue()).isEmpty()) {
				return true;
			}
			// in addition, we need to check for table entry keys being present in the newValues
			for (Map.Entry<String, ModelItemDTO> me : newValues.entrySet()) {
				if (me.getKey().startsWith(s) && containsUserInput(me.getValue())) {
					return true;
				}
			}
		}
		// Read-only items never count as user input, even if they hold a value.
		if (lmi.isReadonly()) {
			return false;
		}
		// first, check the if the new values contain a value for the lmi.
		ModelItemDTO tmp = newValues.get(s);
		if (tmp == null) {
			// if not, check if the datamodel has a value
			tmp = dataModel.get(s);
		}
		return containsUserInput(tmp);
	}
	
	/**
	 * Null, an empty collection and an empty string mean no input. Boolean false counts as input
	 * because "false" is not empty.
	 */
	private boolean containsUserInput(ModelItemDTO miDTO) {
		if (miDTO == null || miDTO.getValue() == null) {
			return false;
		}
		Object v = miDTO.getValue();
		if (v instanceof Collection) {
			return !((Collection)v).isEmpty();
		}
		return !v.toString().isEmpty();
	}
	
	/**
	 * finds a preselection item for the given name (with or without table indices), if any.
	 * @param dmk the dmk, optionally with table indices
	 * @return the preselection item, or null if none was found
	 */
	private @Nullable PreselectionItem findAnyPreselectionItem(String dmk) {
		// Falls back to ancestor keys: "a.b.c" tries "a.b.c", then "a.b", then "a".
		String s = EngineUtil.removeTableIndices(dmk);
		PreselectionItem pi = preselectionDependants.get(s);
		while (pi == null && s.indexOf('.') > 0) {
			s = EngineUtil.removeLastKeyPart(s);
			pi = preselectionDependants.get(s);
		}
		return pi;
	}
	
	/**
	 * Returns only the entries it created or touched; an empty map if any argument is null.
	 * Recurses into modules and into every table row.
	 */
	public Map<String, ModelItemDTO> touchModelItems(@Nullable String formAccessKey, @Nullable List<? extends LogicModelItem> items, @Nullable Map<String, ModelItemDTO> dataModel) {
		Map<String, ModelItemDTO> result = new HashMap<>();
		if (formAccessKey == null || (items == null) || dataModel == null) {
			return result;
		}
		for (LogicModelItem lmi : items) {
			if (!(lmi instanceof ch.fendenix.tax.common.engine.modelitems.Module) || lmi.isImportantState()) {
				// modules are only touched if they have important state defined
				String dmk = ExpertDisplayUtil.getModelItemKey(lmi, formAccessKey);
				ModelItemDTO miDTO = dataModel.get(dmk);
				boolean touchChildren = false;
				// Missing entries are created with state 1. Children are visited for new entries
				// and for states 2, 3 and 4.
				if (miDTO == null) {
					miDTO = new ModelItemDTO(null, 1);
					miDTO.setTouched();
					result.put(dmk, miDTO);
					touchChildren = true;
				} else if (miDTO.getState() == 3) {
					miDTO.setTouched();
					result.put(dmk, miDTO);
					touchChildren = true;
				} else if (miDTO.getState() == 4 || miDTO.getState() == 2) {
					touchChildren = true;
				}
				if (touchChildren && lmi instanceof ch.fendenix.tax.common.engine.modelitems.Module) {
					result.putAll(touchModelItems(formAccessKey, lmi.getChildren(), dataModel));
				} else if (touchChildren && lmi instanceof LogicModelItem.TableItem) {
					// the table row indices are taken directly from the dataModel
					@SuppressWarnings("unchecked")
					Set<?> unsortedRowIndices = miDTO.getValue() != null ? (Set<?>)miDTO.getValue() : null;
					if (unsortedRowIndices != null && !unsortedRowIndices.isEmpty()) {
						for (Object rowIndexObj : unsortedRowIndices) {
							String rowIndex = rowIndexObj.toString();
							String fak = formAccessKey;
							// Row indices are appended to the form access key: "x" with row 2
							// gives "x#2", and "x#2" with row 5 gives "x#2.5".
							if (fak.indexOf('#')==-1) { // not in table yet.
								fak += '#';
							}
							fak += fak.endsWith("#") ? ""+rowIndex : "."+rowIndex;
							result.putAll(touchModelItems(fak, lmi.getChildren(), dataModel));
						}
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Helper data structure to quickly link preselection items with their enable-key that they decide, and their dependants
	 */
	private static class PreselectionItem {
		
		private final LogicModelItem logicModelItem;
		private final boolean enabledValue;
		private final List<LogicModelItem> dependantItems = new ArrayList<>();
		
		public PreselectionItem(LogicModelItem logicModelItem, boolean enabledValue) {
			this.logicModelItem = logicModelItem;
			this.enabledValue = enabledValue;
		}
		
		public void addDependantItem(LogicModelItem lmi) {
			this.dependantItems.add(lmi);
		}
		
		public List<LogicModelItem> getDependantItems() {
			return dependantItems;
		}
		
		public boolean getEnabledValue() {
			return enabledValue;
		}
		
		public LogicModelItem getLogicModelItem() {
			return logicModelItem;
		}
	}
}
