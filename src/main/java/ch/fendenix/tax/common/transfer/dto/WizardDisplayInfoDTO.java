/*
 * Holds what a renderer needs to draw one wizard page: a tree of form items, the navigation state
 * with its current, next, previous and back keys, a breadcrumb chain and optional delete warnings.
 * The form is a tree of nested DTOs. A FormItemDTO holds children such as sections and tables,
 * those hold RowItemDTO rows, and rows hold columns such as ItemItemDTO inputs, labels, links and
 * buttons, each with AbstractItemDTO's unique identifier and integer state. Input items carry
 * their own messages; the static collectItemMessages walks sections, tables and rows recursively
 * to gather them, and collectMessagesOnWizardDisplayForm stores each gathered list on its section.
 * Header and link texts come from rendering label add-ons, fitting them to a length and passing
 * them as arguments to the localization helper.
 */
package ch.fendenix.tax.common.transfer.dto;

import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.FileData;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.engine.wizarddisplay.items.FormHeaderTemplateAddOn;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Item;
import ch.fendenix.tax.common.presentation.common.util.Render;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transfer object for the form rendering
 */
public class WizardDisplayInfoDTO implements DisplayInfoDTO {

	/**
	 * Used only by NavigationsItemDTO.printNavigation, which writes the navigation tree at info
	 * level.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(WizardDisplayInfoDTO.class);

	private static final long serialVersionUID = 3763094171963307828L;

	/**
	 * The three parts are final and set once in the constructor; navigationDTO may be null, which
	 * the key getters below allow for.
	 */
	private final FormItemDTO formItemDTO;
	private final NavigationDTO navigationDTO;
	private final BreadcrumbsItemDTO breadcrumbsItemDTO;
	/**
	 * Stays null until setDeleteWarnings is called, so getDeleteWarnings returns null for pages
	 * that never set it.
	 */
	private Collection<MessageItemDTO> deleteWarnings = null;

	private static final String NEWLINE = "\n";
	private static final String TAB = "\t";

	/**
	 * Integer codes for kinds of input; the first seven run consecutively from 0 to 6, while
	 * TYPE_HIDDEN stands apart at 100.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_RADIO = 1;
	public static final int TYPE_COMBO = 2;
	public static final int TYPE_BOOLEAN = 3;
	public static final int TYPE_TEXTAREA = 4;
	public static final int TYPE_SUGGESTIONBOX = 5;
	public static final int TYPE_FILEDETAILS = 6;
	public static final int TYPE_HIDDEN = 100;

	/**
	 * Stores the three parts exactly as passed, without copies or null checks; delete warnings are
	 * attached afterwards through the setter.
	 */
	public WizardDisplayInfoDTO(
		FormItemDTO formItemDTO,
		NavigationDTO navigationDTO,
		BreadcrumbsItemDTO breadcrumbsItemDTO) {
		this.formItemDTO = formItemDTO;
		this.navigationDTO = navigationDTO;
		this.breadcrumbsItemDTO = breadcrumbsItemDTO;
	}

	public FormItemDTO getFormItemDTO() {
		return formItemDTO;
	}

	@SuppressWarnings("unused")
	public List<NavigationsItemDTO> getNavigationsItemDTO() {
		// Needs a non-null navigationDTO: unlike the key getters below, it dereferences
		// getNavigationDTO() without a check, so a page built with a null navigation throws a
		// NullPointerException here.
		return getNavigationDTO().getNavigationsItems();
	}

	@SuppressWarnings("unused")
	public NavigationDTO getNavigationDTO() {
		return navigationDTO;
	}

	@SuppressWarnings("unused")
	public BreadcrumbsItemDTO getBreadcrumbsDTO() {
		return breadcrumbsItemDTO;
	}

	/**
	 * Returns the key of this (currently active) navigation item ...
	 * in this case the key of the current shown page
	 */
	@SuppressWarnings("unused")
	@Nullable
	public String getThisKey() {
		// Each key getter delegates to the navigation DTO and yields null when there is none, so a
		// caller must handle null here even though NavigationDTO itself declares thisKey non-null.
		return getNavigationDTO() != null ?
		       getNavigationDTO().getThisKey() :
			   null;
	}

	/**
	 * Returns the key of the next navigation item.
	 */
	@SuppressWarnings("unused")
	@Nullable
	public String getNextKey() {
		return getNavigationDTO() != null ?
		       getNavigationDTO().getNextKey() :
			   null;
	}

	/**
	 * Returns the key of the previous navigation item
	 */
	@SuppressWarnings("unused")
	@Nullable
	public String getPrevKey() {
		return getNavigationDTO() != null ?
		       getNavigationDTO().getPrevKey() :
			   null;
	}

	/**
	 * Returns the key of the back navigation item.
	 */
	@SuppressWarnings("unused")
	@Nullable
	public String getBackKey() {
		return getNavigationDTO() != null ?
		       getNavigationDTO().getBackKey() :
			   null;
	}

	/**
	 * Special messages to be shown on the UI when trying to delete Objects are set in this attribute
	 */
	public void setDeleteWarnings(Collection<MessageItemDTO> deleteWarnings) {
		// Stores the reference as given; passing null clears the warnings, and later changes to
		// the caller's collection show through the getter.
		this.deleteWarnings = deleteWarnings;
	}

	public Collection<MessageItemDTO> getDeleteWarnings() {
		return deleteWarnings;
	}

	/**
	 * DTO of the navigation in the wizard.
	 */
	public static class NavigationDTO implements Serializable {
		/**
		 * Fixed so that the serialized form of this nested class stays readable while its fields
		 * are unchanged.
		 */
		private static final long serialVersionUID = 3258131340921747507L;
		/**
		 * The list reference is kept as passed, so later changes by the caller are seen by the
		 * getter, equals and hashCode.
		 */
		private final @NonNull List<NavigationsItemDTO> navigationsItems;
		private final @Nullable String nextKey;
		private final @Nullable String prevKey;
		private final @Nullable String backKey;
		private final @NonNull String thisKey;
		/**
		 * Integer state for the navigation as a whole; this class stores it and compares it but
		 * gives it no meaning.
		 */
		private final int state;

		public NavigationDTO(
			@NonNull List<NavigationsItemDTO> navigationsItems,
			@Nullable String nextKey,
			@Nullable String prevKey,
			@Nullable String backKey,
			@NonNull String thisKey,
			int state) {
			this.navigationsItems = navigationsItems;
			this.nextKey = nextKey;
			this.prevKey = prevKey;
			this.backKey = backKey;
			this.thisKey = thisKey;
			this.state = state;
		}

		public @NonNull List<NavigationsItemDTO> getNavigationsItems() {
			return navigationsItems;
		}

		public @Nullable String getNextKey() {
			return nextKey;
		}

		public @Nullable String getPrevKey() {
			return prevKey;
		}

		public @Nullable String getBackKey() {
			return backKey;
		}

		public @NonNull String getThisKey() {
			return thisKey;
		}

		public int getState() {
			return state;
		}

		@Override
		public boolean equals(Object obj) {
			// Requires the exact same runtime class, so a subclass instance never equals a plain
			// NavigationDTO; all six fields take part, and hashCode uses the same six so equal
			// objects hash alike.
			if (obj == null) {
				return false;
			}
			if (obj == this) {
				return true;
			}
			if (obj.getClass() != getClass()) {
				return false;
			}
			NavigationDTO rhs = (NavigationDTO) obj;
			// EqualsBuilder compares the keys with equals, so two null keys count as equal, and
			// the item lists are compared through List.equals, element by element, with
			// NavigationsItemDTO.equals, which descends into children but not the parent.
			return new EqualsBuilder()
				.append(thisKey, rhs.thisKey)
				.append(nextKey, rhs.nextKey)
				.append(prevKey, rhs.prevKey)
				.append(backKey, rhs.backKey)
				.append(state, rhs.state)
				.append(navigationsItems, rhs.navigationsItems)
				.isEquals();
		}

		@Override
		public int hashCode() {
			// The seed 17 and multiplier 37 are both odd, as HashCodeBuilder requires; the list
			// hash calls each NavigationsItemDTO.hashCode, which in turn hashes its children, so
			// deep trees cost a full walk.
			return new HashCodeBuilder(17, 37)
				.append(thisKey)
				.append(nextKey)
				.append(prevKey)
				.append(backKey)
				.append(state)
				.append(navigationsItems)
				.toHashCode();
		}
	}


	/**
	 * Implemented both by AbstractItemDTO and by NavigationsItemDTO, so code can read an integer
	 * state from a form item or a navigation node alike.
	 */
	public interface StateFul {
		int getState();
	}

	/**
	 * Implemented by column definitions, labels, state indicators, input items and tables; the
	 * returned value is passed through as given and may be null.
	 */
	public interface Alignable {
		String getAlign();
	}

	/**
	 * Only ItemItemDTO implements this here; it turns a null value into an empty string and
	 * otherwise uses the value's toString.
	 */
	public interface StringValue {
		String getStringValue();
	}

	/**
	 * ItemItemDTO returns its stored key, while FileDetailsItemDTO builds the key from its DMK on
	 * each call.
	 */
	public interface DataModelItem {
		@NonNull String getDataModelKey();

		@Nullable Object getValue();
	}

	/**
	 * Implemented by sections, column definitions, labels, state indicators, input items, tables,
	 * links, buttons and file details.
	 */
	public interface ItemWithStyle {
		String getStyleClass();
	}

	/**
	 * Implemented by input items, tables, buttons and file details; the returned Render may be
	 * null where the constructor allowed it.
	 */
	public interface ReRenderer {
		Render getReRender();
	}

	/** Interface for items which can be inserted into lists of rows. */
	public interface RowContent {
		/**
		 * Labels, state indicators, links, buttons and file details always report a rowspan of 1,
		 * while input items and tables return the value passed to their constructor.
		 */
		int getColspan();

		int getRowspan();
	}

	/**
	 * Base class for DTO object for display items. This implementation does
	 * not do anything but providing the common standard base functionality.
	 */
	public static class AbstractItemDTO implements Serializable, StateFul {

		/**
		 * Fixed so that serialized item trees stay readable while the base fields are unchanged.
		 */
		private static final long serialVersionUID = 3688503290383970865L;

		/**
		 * Not final, because ItemItemDTO and FileDetailsItemDTO offer setState and write this
		 * field directly.
		 */
		private int state;
		/**
		 * Final and non-null; several subclasses read its local id in their constructors to build
		 * render ids.
		 */
		private final @NonNull DisplayItemUniqueID uniqueItemIdentifier;

		public AbstractItemDTO(@NonNull DisplayItemUniqueID uniqueItemIdentifier, int state) {
			this.state = state;
			this.uniqueItemIdentifier = uniqueItemIdentifier;
		}

		@Override
		public int getState() {
			return state;
		}

		public @NonNull DisplayItemUniqueID getUniqueItemIdentifier() {
			return uniqueItemIdentifier;
		}

		/**
		 * Items in state 11 or 12 don't show messages.
		 */
		public boolean hasStateForVisibleMessages() {
			// Any other value, including 0 and negatives, gives true. collectItemMessages returns
			// at once for an item failing this test, so a section, table or row in state 11 or 12
			// hides the messages of its whole subtree.
			return (state != 11) && (state != 12);
		}
	}


	/**
	 * Dto describing the base attributes for a form.
	 *
	 */
	public static class FormItemDTO extends AbstractItemDTO {
		/**
		 * Shadows the outer TAB constant with the same value; only this class's toString uses it.
		 */
		private static final String TAB = "\t";
		private static final long serialVersionUID = 3257854259579203889L;
		private final String name;
		private final String header;
		private final HelpItemDTO help;
		private final List<LabelAddOnDTO> labelAddOns;
		/**
		 * Kept as passed and may be null: getMessages checks for null, but toString iterates it
		 * without a check and needs a non-null list.
		 */
		private final List<AbstractItemDTO> children;
		/**
		 * Always false after construction; callers that build a table entry form must call
		 * setIsTableEntry(true) themselves.
		 */
		private boolean isTableEntry;// indicates that this form is representing an entry in a table
		private String editOut;// redirectkey if this form is e.g.: EDITIN a table navigation is not enough
		/**
		 * Starts false because the constructor leaves it at the Java default.
		 */
		private boolean allNavigationItemsTouched;// will be set later and describes if all navigation items are set to
												  // touched state
		private final int printState;// allows others to know if they can use printInputs and/or printTexts
		private final String headerTemplate;// contains a template for the title of a form.
											// e.g.: xxx {0} xxx
		// {0} will be replaced with labeladdons
		private final List<FormHeaderTemplateAddOnDTO> headerTemplateAddOns;
		private final boolean autoSetFocus;

		public FormItemDTO(DisplayItemUniqueID uniqueItemIdentifier, int state, int printState, String name,
			String header, HelpItemDTO help, List<LabelAddOnDTO> labelAddOns, List<AbstractItemDTO> children,
			String editOut, String headerTemplate, List<FormHeaderTemplateAddOnDTO> headerTemplateAddOns, boolean autoSetFocus) {
			// The base constructor runs first so the identifier and state are set before any field
			// of this class.
			super(uniqueItemIdentifier, state);
			this.children = children;
			this.name = name;
			this.header = header;
			this.help = help;
			// The constructor takes no parameter for this flag; it is reset explicitly here.
			isTableEntry = false;
			this.editOut = editOut;
			this.labelAddOns = labelAddOns;
			this.printState = printState;
			this.headerTemplate = headerTemplate;
			this.headerTemplateAddOns = headerTemplateAddOns;
			this.autoSetFocus = autoSetFocus;
		}

		// <editor-fold desc="Getters">

		public List<AbstractItemDTO> getChildren() {
			return children;
		}

		/**
		 * Returns a collection with messages which contains all error and warning
		 * messages from the sections and editable tables of this form.
		 *
		 * @return Collection<MessageItemDTO>
		 */
		@SuppressWarnings("unchecked")
		public @NonNull Collection<MessageItemDTO> getMessages() {
			// A LinkedHashSet keeps the order in which messages are first seen and drops any
			// message equal to one already collected, so a message present on both a section and a
			// table cell appears once.
			Set<MessageItemDTO> messages = new LinkedHashSet<MessageItemDTO>();

			// A null child list yields an empty, non-null set, matching the NonNull return type.
			if (this.getChildren() != null) {
				for (Object childObject : this.getChildren()) {
					// The list is already typed as AbstractItemDTO, so this cast never fails for
					// elements of that type; child kinds other than sections and tables are
					// skipped by the branches below.
					AbstractItemDTO formChild = (AbstractItemDTO) childObject;
					if (formChild instanceof SectionItemDTO) {
						// A section starts with null messages, so this branch adds something only
						// after the messages were filled, for example by
						// collectMessagesOnWizardDisplayForm; calling this getter before that
						// gives no section messages.
						if (((SectionItemDTO) formChild).getMessages() != null) {
							messages.addAll(Objects.requireNonNull(((SectionItemDTO) formChild).getMessages()));
						}
					} else if (formChild instanceof TableItemDTO) {
						TableItemDTO tableItemDTO = (TableItemDTO) formChild;
						// Only editable tables contribute, and only ItemItemDTO cells lying
						// directly in a row's columns; unlike collectItemMessages, this path
						// checks neither the item state nor a set of keys to ignore.
						if (tableItemDTO.isEditable()) {
							if (tableItemDTO.getRows() != null) {
								for (RowItemDTO rowItemDTO : tableItemDTO.getRows()) {
									// Rows without a column list are skipped rather than failing.
									if (rowItemDTO.getCols() == null) {
										continue;
									}
									for (AbstractItemDTO item : rowItemDTO.getCols()) {
										if (item instanceof ItemItemDTO) {
											ItemItemDTO itemItemDTO = (ItemItemDTO) item;
											if (itemItemDTO.getMessages() != null) {
												messages.addAll(itemItemDTO.getMessages());
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// The returned set is a new object each call; adding to it does not change any section
			// or item.
			return messages;
		}

		public String getName() {
			return name;
		}

		public String getHeader() {
			return header;
		}

		public HelpItemDTO getHelp() {
			return help;
		}

        public String getEditOut() {
            return editOut;
        }

		/**
		 * Not final, so the redirect key can be replaced after construction.
		 */
		public void setEditOut(String editOut) {
			this.editOut = editOut;
		}

		public boolean getIsTableEntry() {
			return isTableEntry;
		}

		public void setIsTableEntry(boolean isTableEntry) {
			this.isTableEntry = isTableEntry;
		}

    	public boolean getAllNavigationItemsTouched() {
    		return allNavigationItemsTouched;
    	}

    	public void setAllNavigationItemsTouched(boolean allNavigationItemsTouched) {
    		this.allNavigationItemsTouched = allNavigationItemsTouched;
    	}

		public List<LabelAddOnDTO> getLabelAddOns() {
			return labelAddOns;
		}

		public int getPrintState() {
			return printState;
		}

		public String getHeaderTemplate() {
			return headerTemplate;
		}

		public List<FormHeaderTemplateAddOnDTO> getHeaderTemplateAddOns() {
			return headerTemplateAddOns;
		}

		public boolean isAutoSetFocus() {
			return autoSetFocus;
		}
		// </editor-fold>

		@Override
		public String toString() {
			// Produces one line: the form state followed by each child's class name and its own
			// toString, each preceded by a tab.
			StringBuilder sb = new StringBuilder();
			sb.append("form: state=").append(getState());
			for (Object childObject : children) {
				AbstractItemDTO childItem = (AbstractItemDTO) childObject;
				sb.append(TAB).append(childItem.getClass().getName()).append(childItem.toString());
			}
			return sb.toString();
		}
	}


	/**
	 * Dto describing the bases attributes for a section.
	 *
	 */
	public static class SectionItemDTO extends AbstractItemDTO implements ItemWithStyle {
		private static final long serialVersionUID = 3257568390867401017L;
		/**
		 * Not final; setColdefs can replace it, and getCntCols reads its current size.
		 */
		private List<ColDefItemDTO> coldefs;
		private final List<HeaderItemDTO> headers;
		private final HelpItemDTO help;
		private List<RowItemDTO> rows;
		private final boolean readonly;
		/**
		 * Null means no messages: the field starts null, removeMessage sets it back to null when
		 * the last one goes, and every reader here checks for null first.
		 */
		private @Nullable List<MessageItemDTO> messages = null;
		/**
		 * Not final; setViewId can replace it after construction.
		 */
		private String viewId;
		private final String header;
		private final List<LabelAddOnDTO> headerAddOns;
		private final String styleClass;
		private final String stateLMK;

		public SectionItemDTO(DisplayItemUniqueID uniqueItemIdentifier, int state, List<ColDefItemDTO> coldefs,
			List<HeaderItemDTO> headers, HelpItemDTO help, List<RowItemDTO> rows, boolean readonly, String viewId,
			String header, List<LabelAddOnDTO> headerAddOns, String styleClass, @Nullable String stateLMK) {
			super(uniqueItemIdentifier, state);
			this.coldefs = coldefs;
			this.headers = headers;
			this.help = help;
			this.rows = rows;
			this.readonly = readonly;
			this.viewId = viewId;
			this.header = header;
			this.headerAddOns = headerAddOns;
			this.styleClass = styleClass;
			this.stateLMK = stateLMK;
		}

		// <editor-fold desc="Getters">

		public List<ColDefItemDTO> getColdefs() {
			return coldefs;
		}

		public List<HeaderItemDTO> getHeaders() {
			return headers;
		}

		public List<RowItemDTO> getRows() {
			return rows;
		}

		public HelpItemDTO getHelp() {
			return help;
		}

		public @Nullable List<MessageItemDTO> getMessages() {
			return messages;
		}

		public void setMessages(@Nullable List<MessageItemDTO> messages) {
			this.messages = messages;
		}

		public void setRows(List<RowItemDTO> rows) {
			this.rows = rows;
		}

		public void setColdefs(List<ColDefItemDTO> coldefs) {
			this.coldefs = coldefs;
		}

		/**
		 * Returns number of columns of this section.
		 * This number is the number of coldefs plus 1 extra col
		 * from the first col which contains the htmlrenderer when set for
		 * this row.
		 *
		 * @return int
		 */
		public int getCntCols() {
			// Needs a non-null coldefs list. With three column definitions this returns 3 + 1 = 4.
			return coldefs.size() + 1;
		}

		public boolean getReadonly() {
			return readonly;
		}

		/**
		 * Creates the list on first use. If a list was installed through setMessages, new messages
		 * are appended to that same list object, so its owner sees them too.
		 */
		public void addMessage(MessageItemDTO message) {
			if (messages == null) {
				messages = new ArrayList<MessageItemDTO>();
			}
			messages.add(message);
		}

		/**
		 * Same lazy creation as addMessage; a null msgs collection makes addAll throw a
		 * NullPointerException.
		 */
		public void addMessages(Collection<MessageItemDTO> msgs) {
			if (messages == null) {
				messages = new ArrayList<MessageItemDTO>();
			}
			messages.addAll(msgs);
		}

		/**
		 * List.remove drops only the first equal entry, so a duplicate message stays until removed
		 * again; an emptied list is replaced by null so hasErrors and hasWarnings keep seeing the
		 * no-message state.
		 */
		public void removeMessage(MessageItemDTO message) {
			if (messages != null) {
				messages.remove(message);
				if (messages.isEmpty()) {
					messages = null;
				}
			}
		}

		/**
		 * Scans in list order and returns at the first message of type 4; a null or empty message
		 * list gives false.
		 */
		public boolean hasErrors() {
			if (getMessages() == null) {
				return false;
			}
			for (Object element : getMessages()) {
				MessageItemDTO miDTO = (MessageItemDTO) element;
				// message type 4: error
				if (miDTO.getType() == 4) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Same scan as hasErrors but for type 2; errors do not count as warnings here.
		 */
		public boolean hasWarnings() {
			if (getMessages() == null) {
				return false;
			}
			for (MessageItemDTO miDTO : getMessages()) {
				// message type 2: warning
				if (miDTO.getType() == 2) {
					return true;
				}
			}
			return false;
		}

		public String getViewId() {
			return viewId;
		}

		public void setViewId(String viewId) {
			this.viewId = viewId;
		}

		public String getHeader() {
			return header;
		}

		public List<LabelAddOnDTO> getHeaderAddOns() {
			return headerAddOns;
		}

		@Override
		public String getStyleClass() {
			return styleClass;
		}

		public @Nullable String getStateLMK() {
			return stateLMK;
		}

		// </editor-fold>


		@Override
		public String toString() {
			// Needs non-null rows. Writes the section header and state, then each ItemItemDTO
			// found directly in the rows' columns on its own line with two tabs; other column
			// kinds are left out.
			StringBuilder sb = new StringBuilder();
			sb.append("\n").append("\t").append("section: name=").append(getHeader()).append("; state=")
			  .append(getState());
			for (Object element : getRows()) {
				RowItemDTO row = (RowItemDTO) element;
				if (row.getCols() == null) {
					continue;
				}
				for (AbstractItemDTO item : row.getCols()) {
					if (item instanceof ItemItemDTO) {
						sb.append("\n").append("\t").append("\t").append(item.toString());
					}
				}
			}
			return sb.toString();
		}
	}


	/**
	 * Dto for coldef wich describes if the renderer shall render a
	 * header with a filter or not.
	 *
	 */
	public static class ColDefItemDTO extends AbstractItemDTO implements Alignable, ItemWithStyle {

		private static final long serialVersionUID = 3257286941727994681L;

		/**
		 * Kept as text; the exact value "*" is what isWidthUndefined tests for.
		 */
		private final String width;
		private final String header;
		private final List<LabelAddOnDTO> headerAddOns;
		private final String align;
		private final boolean filter;
		private final String filterPlaceholder;
		private final String styleClass;


		public ColDefItemDTO(DisplayItemUniqueID uniqueItemIdentifier, int state, String width, String header,
			List<LabelAddOnDTO> headerAddOns, String align, boolean filter, String filterPlaceholder,
			@Nullable String styleClass) {
			super(uniqueItemIdentifier, state);
			this.width = width;
			this.header = header;
			this.headerAddOns = headerAddOns;
			this.align = align;
			this.filter = filter;
			this.filterPlaceholder = filterPlaceholder;
			this.styleClass = styleClass;
		}

		// <editor-fold desc="Getters">
		public String getWidth() {
			return width;
		}

		public String getHeader() {
			return header;
		}

		@Override
		public String getAlign() {
			return align;
		}

		public List<LabelAddOnDTO> getHeaderAddOns() {
			return headerAddOns;
		}

		public boolean isFilter() {
			return filter;
		}

		public boolean isWidthUndefined() {
			// Calling equals on the literal makes a null width give false instead of throwing;
			// only the exact string "*" counts, so " *" or "**" is defined.
			return "*".equals(width);
		}

		public String getFilterPlaceholder() {
			return filterPlaceholder;
		}

		@Override
		public @Nullable String getStyleClass() {
			return styleClass;
		}
		// </editor-fold>

	}

	public static class HeaderItemDTO extends AbstractItemDTO {
		private static final long serialVersionUID = 3834589889839575605L;

		private final String name;
		/**
		 * Number of columns this header spans; stored as given with no range check.
		 */
		private final int colspan;
		private final List<LabelAddOnDTO> headerAddOns;

		public HeaderItemDTO(DisplayItemUniqueID uniqueItemIdentifier, int state, String name, int colspan,
			List<LabelAddOnDTO> headerAddOns) {
			super(uniqueItemIdentifier, state);
			this.name = name;
			this.colspan = colspan;
			this.headerAddOns = headerAddOns;
		}

		// <editor-fold desc="Getters">
		public String getName() {
			return name;
		}

		public int getColspan() {
			return colspan;
		}

		public List<LabelAddOnDTO> getHeaderAddOns() {
			return headerAddOns;
		}

		/**
		 * For each add-on, the converter renders the value, the result is fitted to the add-on's
		 * length, and the texts become the arguments for translating this header's name. A
		 * converter returning null fails at requireNonNull with a NullPointerException. Example of
		 * cutting: with length 3, a rendered "12345" becomes "123", and no padding follows.
		 */
		public String getText(AbstractConverter.@NonNull ConverterContext ctx) throws FormRendererException {
			try {
				List<LabelAddOnDTO> addons = getHeaderAddOns();
				Object[] args = null;
				// With a null or empty add-on list, args stays null and the name is translated
				// without arguments.
				if (addons != null && !addons.isEmpty()) {
					args = new Object[addons.size()];
					for (int i = 0; i < args.length; i++) {
						LabelAddOnDTO element = addons.get(i);
						AbstractConverter<?> conv = element.getRendererAndInputValidator();
						StringBuilder s = new StringBuilder(
							Objects.requireNonNull(conv.getRenderedValue(element.getValue(), false,
								element.getOptionItems(), ctx)));
						// ...fill the rendered value up to length with fillpattern
						if (element.getLength() != null) {
							// Truncation runs before padding, so padding can pass the length. With
							// length 5 and pattern "0", "42" becomes "00042"; with pattern "ab" it
							// becomes "abab42", six characters. A null or empty pattern leaves a
							// short value as it is.
							if (s.length() > element.getLength()) {
								s.setLength(element.getLength());
							}
							// Each pass prepends the whole fill pattern, so the loop stops at the
							// first length reaching or passing the target.
							while (s.length() < element.getLength() && element.getFillpattern() != null
								&& element.getFillpattern().length() > 0) {
								s.insert(0, element.getFillpattern());
							}
						}
						// ...add labeladdon to args-array
						args[i] = s.toString();
					}
				}
				// The header name is the key given to the localization helper; the add-on texts
				// fill its placeholders in list order.
				return ctx.getLocalizationHelper().translate(getName(), args);
			} catch (LocalizationHelper.LocalizationHelperException e) {
				// Only localization failures are wrapped; a runtime exception from a converter or
				// from requireNonNull passes through unchanged.
				throw new FormRendererException("translation failed", e);
			}
		}

		// </editor-fold>
	}


	/**
	 * Dto which describes that a section has got 1 row.
	 *
	 */
	public static class RowItemDTO extends AbstractItemDTO {
		private static final long serialVersionUID = 3256721779782202676L;

		private final HelpItemDTO help;
		/**
		 * Not final, because addChild may create the list when the constructor received null.
		 */
		private List<AbstractItemDTO> cols;
		private final String dmkTableEntry; // The DataModelKey to get the specific row e.g. for edit operations. Used
		// e.g. in ESTV tables.
		private final boolean deletable; // True if deletable, mainly used in ESTV tables
		private final String viewId;
		/**
		 * Kept as passed; this class only stores the list and shows it in toString.
		 */
		private final List<String> stateLMKs;// State-DMKs

		public RowItemDTO(DisplayItemUniqueID uniqueItemIdentifier, int state, String dmkTableEntry,
			List<AbstractItemDTO> cols, HelpItemDTO help, boolean deletable, String viewId,
			List<String> stateLMKs) {
			super(uniqueItemIdentifier, state);
			this.dmkTableEntry = dmkTableEntry;
			this.cols = cols;
			this.help = help;
			this.deletable = deletable;
			this.viewId = viewId;
			this.stateLMKs = stateLMKs;
		}

		// <editor-fold desc="Getters">
		@Override
		public String toString() {
			// Uses the short prefix style and leaves out cols and help, so the output stays one
			// line even for wide rows.
			return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("dmkTableEntry", dmkTableEntry).append("viewId", viewId)
				.append("uniqueItemIdentifier", getUniqueItemIdentifier()).append("state", getState())
				.append("stateLMKs", stateLMKs).append("deletable", deletable).build();
		}

		public String getDmkTableEntry() {
			return dmkTableEntry;
		}

		public List<AbstractItemDTO> getCols() {
			return cols;
		}

		/**
		 * Creates a fresh list only when cols is null; otherwise it appends to the list given to
		 * the constructor, which its owner then sees as well.
		 */
		public void addChild(AbstractItemDTO child) {
			if (cols == null) {
				cols = new ArrayList<AbstractItemDTO>();
			}
			cols.add(child);
		}

		public HelpItemDTO getHelp() {
			return help;
		}

		public boolean isDeletable() {
			return deletable;
		}

		public String getViewId() {
			return viewId;
		}
		// </editor-fold>

		public List<String> getStateLMKs() {
			return stateLMKs;
		}
	}


	/**
	 * Dto which describes standard item: label, pair, input
	 *
	 */
	public static class LabelItemDTO extends AbstractItemDTO
		implements RowContent, ItemWithStyle, Alignable {

		private static final long serialVersionUID = 3977012938160747316L;

		/**
		 * Declared as Object so a plain string or other text can be held; toString calls its
		 * toString when non-null.
		 */
		private final Object name;// string or htmlText
		private final int colspan;
		private final String align;
		private final String style;
		private final String styleClass;
		private final List<LabelAddOnDTO> labelAddOns;
		private final boolean autoFormatAddOns;// autoformat the labeladdon value for the dto (last name, first name)
		/**
		 * Caches the result of the first toString call; later changes inside the add-on list do
		 * not show in the cached text.
		 */
		private String toString = null;
		private final String fgColor;// foreground color
		/**
		 * Width 0 is what the shorter constructor passes.
		 */
		private final int width;
		// the html for attribute on the label element, not actually rendered by renderers but used for navigation
		private String labelFor;
		private final @Nullable HelpItemDTO help;

		public LabelItemDTO(DisplayItemUniqueID uniqueItemIdentifier, int state, String name, int colspan, String align,
			String style, String styleClass, List<LabelAddOnDTO> labelAddOns, boolean autoFormatAddOns,
			String fgColor, String labelFor, @Nullable HelpItemDTO help) {
			// Delegates with width 0; every other value is passed on unchanged.
			this(uniqueItemIdentifier, state, name, colspan, 0, align, style, styleClass, labelAddOns, autoFormatAddOns,
				fgColor, labelFor, help);
		}

		public LabelItemDTO(DisplayItemUniqueID uniqueItemIdentifier, int state, String name, int colspan, int width,
			String align, String style, String styleClass, List<LabelAddOnDTO> labelAddOns, boolean autoFormatAddOns,
			String fgColor, String labelFor, @Nullable HelpItemDTO help) {
			// Stores every argument as given; the label add-on list is not copied.
			super(uniqueItemIdentifier, state);
			this.name = name;
			this.colspan = colspan;
			this.align = align;
			this.style = style;
			this.styleClass = styleClass;
			this.labelAddOns = labelAddOns;
			this.autoFormatAddOns = autoFormatAddOns;
			this.fgColor = fgColor;
			this.width = width;
			this.labelFor = labelFor;
			this.help = help;
		}

		// <editor-fold desc="Getters">
		public String getForegroundColor() {
			return fgColor;
		}

		public Object getName() {
			return name;
		}

		@Override
		public int getColspan() {
			return colspan;
		}

		public int getWidth() {
			return width;
		}

		@Override
		public String getAlign() {
			return align;
		}

		public String getStyle() {
			return style;
		}

		@Override
		public String getStyleClass() {
			return styleClass;
		}

		public List<LabelAddOnDTO> getLabelAddOns() {
			return labelAddOns;
		}

		public boolean isAutoFormatAddOns() {
			return autoFormatAddOns;
		}

		@Override
		public int getRowspan() {
			return 1;
		}

		public String getLabelFor() {
			return labelFor;
		}

		public void setLabelFor(String labelFor) {
			this.labelFor = labelFor;
		}

		@Override
		public String toString() {
			// Builds the text once. Example: name "Total" with two add-ons rendering as "A" and
			// "B" gives "Total {A,B,}", with a comma after each add-on.
			if (toString == null) {
				StringBuilder sb = new StringBuilder();
				// A null name gives an empty start, so a label with only add-ons yields " {...}".
				if (name != null) {
					sb.append(name.toString());
				}
				// Add-ons are listed only when the list is non-null and non-empty;
				// LabelAddOnDTO.toString needs a non-null value.
				if (labelAddOns != null && !labelAddOns.isEmpty()) {
					sb.append(" {");
					for (LabelAddOnDTO labelAddOnDTO : labelAddOns) {
						sb.append(labelAddOnDTO.toString());
						sb.append(",");
					}
					sb.append("}");
				}
				toString = sb.toString();
			}
			return toString;
		}

		public @Nullable HelpItemDTO getHelp() {
			return help;
		}
		// </editor-fold>
	}

	/**
	 * Dto which describes a state indicating item:
	 *
	 */
	public static class StateIndicatorItemDTO extends AbstractItemDTO
		implements RowContent, ItemWithStyle, Alignable {

		/**
		 * Fixed serialization version for this nested class.
		 */
		private static final long serialVersionUID = 3977012938160747316L;

		private final String key;
		private final int colspan;
		private final @Nullable String align;
		private final @Nullable String style;
		private final @Nullable String styleClass;
		/**
		 * Cache for toString, filled on the first call.
		 */
		private String toString = null;
		private final int width;
		private final String renderUniqueId;

		public StateIndicatorItemDTO(
			@NonNull DisplayItemUniqueID uniqueItemIdentifier,
			int state,
			@NonNull String name,
			@NonNull String key,
			int colspan,
			@Nullable String align,
			@Nullable String style,
			@Nullable String styleClass) {
			// Delegates with width 0; the remaining arguments are passed on in the same order.
			this(uniqueItemIdentifier, state, key, colspan, 0, align, style, styleClass);
		}

		public StateIndicatorItemDTO(
			@NonNull DisplayItemUniqueID uniqueItemIdentifier,
			int state,
			@NonNull String key,
			int colspan,
			int width,
			@Nullable String align,
			@Nullable String style,
			@Nullable String styleClass) {
			super(uniqueItemIdentifier, state);
			this.key = key;
			this.colspan = colspan;
			this.align = align;
			this.style = style;
			this.styleClass = styleClass;
			this.width = width;

			// Built once from the key and the identifier's local id. Example: key "abc" with a
			// local id printing as 5 gives "stateIndicator_abc_5".
			renderUniqueId = "stateIndicator_" + this.key + "_" + uniqueItemIdentifier.getLocalId();
		}

		// <editor-fold desc="Getters">

		@Override
		public int getColspan() {
			return colspan;
		}

		public int getWidth() {
			return width;
		}

		@Override
		public @Nullable String getAlign() {
			return align;
		}

		public @Nullable String getStyle() {
			return style;
		}

		@Override
		public @Nullable String getStyleClass() {
			return styleClass;
		}

		@Override
		public int getRowspan() {
			return 1;
		}

		public String getRenderUniqueId() {
			return renderUniqueId;
		}

		@Override
		public String toString() {
			// Cached after the first call; a null key gives an empty string.
			if (toString == null) {
				StringBuilder sb = new StringBuilder();
				if (key != null) {
					sb.append(key);
				}
				toString = sb.toString();
			}
			return toString;
		}

		// </editor-fold>
	}


	/**
	 * Describes a label add on.
	 *
	 * As the value is translated already, the associated converter has to contain every-thing he needs
	 */
	public static class LabelAddOnDTO implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Stored unconverted; HeaderItemDTO.getText and LinkItemDTO.getUriWithAddOns render it
		 * through the converter.
		 */
		private final Object value;
		private final AbstractConverter<?> rendererAndInputValidator;
		private final OptionItemsDTO optionItems;
		/**
		 * A null length leaves the rendered value as it is; otherwise it is cut to this length and
		 * then padded with fillpattern.
		 */
		private final Integer length;
		/**
		 * Prepended as a whole on each padding pass, so a pattern longer than one character can
		 * overshoot the target length.
		 */
		private final String fillpattern;

		public LabelAddOnDTO(Object value, AbstractConverter<?> rendererAndInputValidator, OptionItemsDTO optionItems,
			Integer length, String fillpattern) {
			this.value = value;
			this.rendererAndInputValidator = rendererAndInputValidator;
			this.optionItems = optionItems;
			this.length = length;
			this.fillpattern = fillpattern;
		}

		// <editor-fold desc="Getters">
		public Object getValue() {
			return value;
		}

		public AbstractConverter<?> getRendererAndInputValidator() {
			return rendererAndInputValidator;
		}

		public OptionItemsDTO getOptionItems() {
			return optionItems;
		}

		public Integer getLength() {
			return length;
		}

		public String getFillpattern() {
			return fillpattern;
		}
		// </editor-fold>

		@Override
		public String toString() {
			// Needs a non-null value, since it calls value.toString directly.
			return value.toString();
		}

	}

	/**
	 * Describes a formHeaderTemplateAddOn for a formHeaderTemplate.
	 */
	public static class FormHeaderTemplateAddOnDTO implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Kept as passed; this class only stores it.
		 */
		private final FormHeaderTemplateAddOn.ResolverMethod resolverMethod;// method to retrieve the value from the formSection
		private final Object value;
		/**
		 * Exposed through getRendererAndInputValidator, the same getter name LabelAddOnDTO uses.
		 */
		private final AbstractConverter<?> rendererValidator;
		private final OptionItemsDTO optionItems;

		public FormHeaderTemplateAddOnDTO(FormHeaderTemplateAddOn.ResolverMethod resolverMethod, Object value,
			AbstractConverter<?> rendererValidator, OptionItemsDTO optionItems) {
			this.resolverMethod = resolverMethod;
			this.value = value;
			this.rendererValidator = rendererValidator;
			this.optionItems = optionItems;
		}

		// <editor-fold desc="Getters">
		public FormHeaderTemplateAddOn.ResolverMethod getResolverMethod() {
			return resolverMethod;
		}

		public Object getValue() {
			return value;
		}

		public AbstractConverter<?> getRendererAndInputValidator() {
			return rendererValidator;
		}

		public OptionItemsDTO getOptionItems() {
			return optionItems;
		}
		// </editor-fold>
	}

	/**
	 * Describes a item which represents an entry with a description (Label) and an value. This value
	 * is retrieved from the underlying data model
	 */
	public static class ItemItemDTO extends AbstractItemDTO
		implements RowContent, ReRenderer, ItemWithStyle, StringValue, Alignable, DataModelItem {
		private static final long serialVersionUID = 3906934486578312753L;

		/**
		 * One of the integer kind codes; stored as given with no check against the outer class's
		 * TYPE constants.
		 */
		private final int type;
		private final String dataModelKey;
		/**
		 * Not final so setValue can replace it; the stored value is always the raw one, and the
		 * sign flip for negative items happens only when read.
		 */
		private Object value;
		private final int colspan;
		private final int rowspan;
		private final int width;// width in px
		private final OptionItemsDTO optionItems;
		/**
		 * Null means no messages; addMessage creates a list on demand and removeMessage turns an
		 * emptied list back into null.
		 */
		private @Nullable Collection<MessageItemDTO> messages;
		private final boolean readonly;
		private final String align;
		private final String style;
		private final String styleClass;
		private final Item.Layout layout;
		private final String id;
		/**
		 * When true, getValue returns Double and Long values with their sign flipped.
		 */
		private final boolean negative;
		private final AbstractConverter<?> rendererAndInputValidator;
		private final boolean validateIfEmpty;
		private final String shortHelpKey;
		private final String fgColor;// foreground color
		private final Render reRender;
		private final String hiddenLabel;
		private final String placeholder;
		/**
		 * Computed once in the constructor from the data model key and the identifier's local id.
		 */
		private final String renderUniqueId;
		private final @Nullable String titleKey;
		private final boolean emitFocusEvents;

		public ItemItemDTO(DisplayItemUniqueID uniqueItemIdentifier, int state, int type, String dataModelKey,
			Object value, int colspan, int rowspan, int width, OptionItemsDTO optionItems,
			Collection<MessageItemDTO> messages, boolean readonly, String align, String style, String styleClass,
			Item.Layout layout, String id, boolean negative,
			AbstractConverter<?> rendererAndInputValidator, boolean validateIfLeftEmpty,
			String shortHelpKey, String fgColor, Render reRender, String hiddenLabel, String placeholder,
			@Nullable String titleKey, boolean emitFocusEvents) {
			// The base constructor stores the identifier first, which createIdForInputField reads
			// later in this constructor.
			super(uniqueItemIdentifier, state);
			this.type = type;
			this.dataModelKey = dataModelKey;
			this.value = value;
			this.colspan = colspan;
			this.rowspan = rowspan;
			this.width = width;
			this.optionItems = optionItems;
			this.messages = messages;
			this.readonly = readonly;
			this.align = align;
			this.style = style;
			this.styleClass = styleClass;
			this.layout = layout;
			this.id = id;
			this.negative = negative;
			this.rendererAndInputValidator = rendererAndInputValidator;
			// The parameter name and field name differ; isValidateIfLeftEmpty returns this field.
			validateIfEmpty = validateIfLeftEmpty;
			this.shortHelpKey = shortHelpKey;
			this.fgColor = fgColor;
			this.reRender = reRender;
			this.hiddenLabel = hiddenLabel;
			this.placeholder = placeholder;
			// Must stay after the dataModelKey assignment: createIdForInputField reads the key
			// through the getter, and run any earlier it would write "null" into the id.
			renderUniqueId = createIdForInputField(this);
			this.titleKey = titleKey;
			this.emitFocusEvents = emitFocusEvents;
		}

		private static String createIdForInputField(ItemItemDTO item) {
			// Example: key "a.b" with a local id printing as 3 gives "input_a.b_3"; a null key
			// gives "input_null_3".
			return "input_" + item.getDataModelKey() + "_" + item.getUniqueItemIdentifier().getLocalId();
		}

		// <editor-fold desc="Getters">
		public String getForegroundColor() {
			return fgColor;
		}

		public void setState(int state) {
			// Writes the base class's private field directly, which compiles because both classes
			// are nested in the same top-level class. Among item DTOs only this class and
			// FileDetailsItemDTO offer such a setter.
			super.state = state;
		}

		public int getType() {
			return type;
		}

		@Override
		public String getDataModelKey() {
			return dataModelKey;
		}

		@Override
		public Object getValue() {
			// Only Double and Long are negated; Integer, BigDecimal or String values come back
			// unchanged. Example: a stored 12.5 reads as -12.5. The stored value is never changed,
			// so each call negates again from the raw value.
			if (negative && value instanceof Double) {
				// Subtracting from 0D turns a stored 0.0 into 0.0, not -0.0.
				return 0D - (((Number) value).doubleValue());
			} else if (negative && value instanceof Long) {
				// Plain long arithmetic, so a stored Long.MIN_VALUE wraps around and comes back as
				// Long.MIN_VALUE.
				return 0L - (((Number) value).longValue());
			} else {
				return value;
			}
		}

		/**
		 * Stores the raw value; for a negative item, a value read through getValue and written
		 * back here would be flipped twice over.
		 */
		public void setValue(Object value) {
			this.value = value;
		}

		@Override
		public int getColspan() {
			return colspan;
		}

		public int getWidth() {
			return width;
		}

		public int getMaxlength() {
			// The converter's own maximum applies when one is set; without a converter the limit
			// is 100.
			if (rendererAndInputValidator != null) {
				return rendererAndInputValidator.getMaxLength();
			}
			return 100;
		}

		public OptionItemsDTO getOptionItems() {
			return optionItems;
		}

		public @Nullable Collection<MessageItemDTO> getMessages() {
			return messages;
		}

		public boolean getReadonly() {
			return readonly;
		}

		@Override
		public String getAlign() {
			return align;
		}

		@Override
		public String getStyleClass() {
			return styleClass;
		}

		public String getStyle() {
			return style;
		}

		public Item.Layout getLayout() {
			return layout;
		}

		public String getId() {
			return id;
		}

		// </editor-fold>

		public void addMessage(MessageItemDTO message) {
			// Creates a list on first use; otherwise it adds to the collection passed to the
			// constructor, so whoever holds that collection sees the addition.
			if (messages == null) {
				messages = new ArrayList<MessageItemDTO>();
			}
			messages.add(message);
		}

		/**
		 * Removes one equal message; an emptied collection is replaced by null so null keeps
		 * meaning no messages.
		 */
		public void removeMessage(MessageItemDTO message) {
			if (messages != null) {
				messages.remove(message);
				if (messages.isEmpty()) {
					messages = null;
				}
			}
		}

		public AbstractConverter<?> getRendererAndInputValidator() {
			return rendererAndInputValidator;
		}

		public boolean isValidateIfLeftEmpty() {
			return validateIfEmpty;
		}

		@Override
		public int getRowspan() {
			return rowspan;
		}

		public String getShortHelpKey() {
			return shortHelpKey;
		}

		@Override
		public Render getReRender() {
			return reRender;
		}

		public boolean getEmitFocusEvets() {
			return emitFocusEvents;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Uses getValue, so a negative item shows its flipped value here.
			sb.append("item: name=").append(getDataModelKey()).append("; value=").append(getValue()).append("; state=")
			  .append(getState());
			return sb.toString();
		}

		public String getHiddenLabel() {
			return hiddenLabel;
		}

		@Override
		public String getStringValue() {
			// A null value gives an empty string; otherwise the possibly negated value's toString,
			// so -12.5 reads as "-12.5".
			return (getValue() == null) ?
			       "" :
				   getValue().toString();
		}

		public String getPlaceholder() {
			return placeholder;
		}

		public String getRenderUniqueId() {
			return renderUniqueId;
		}

		public @Nullable String getTitleKey() {
			return titleKey;
		}
	}


	/**
	 * An HTML help item.
	 *
	 */
	public static class HelpItemDTO extends AbstractItemDTO {

		/**
		 * Fixed serialization version for this nested class.
		 */
		private static final long serialVersionUID = 3906087858295879222L;

		/** The component the help item "belongs" to */
		public enum HelpParent {
			FORM,
			SECTION,
			TABLE,
			LABEL,
			OTHER
		}

		private final String id;
		private final String helpMessageKey;
		/**
		 * Never null: the constructor rejects null through requireNonNull.
		 */
		private final HelpParent helpParent;

		public HelpItemDTO(DisplayItemUniqueID uniqueItemIdentifier, int state, String id, String helpMessageKey,
			@NonNull HelpParent helpParent) {
			super(uniqueItemIdentifier, state);
			this.id = id;
			this.helpMessageKey = helpMessageKey;
			// Throws a NullPointerException at construction if no parent kind is given.
			this.helpParent = Objects.requireNonNull(helpParent);
		}

		// <editor-fold desc="Getters">
		public String getId() {
			return id;
		}

		public String getHelpMessageKey() {
			return helpMessageKey;
		}

		public @NonNull HelpParent getHelpParent() {
			return helpParent;
		}
		// </editor-fold>

		@Override
		public boolean equals(@Nullable Object obj) {
			// Equality rests on id alone: two help items with the same id are equal even when
			// their message key, parent kind, state or identifier differ. hashCode also uses only
			// id, keeping the two consistent.
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			HelpItemDTO other = (HelpItemDTO) obj;
			// Two help items with null ids are equal here, since EqualsBuilder treats two nulls as
			// equal.
			return new EqualsBuilder()
				.append(this.id, other.id)
				.isEquals();
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder(17, 37)
				.append(id)
				.toHashCode();
		}
	}


	/**
	 * Dto which describes a table.
	 *
	 */
	public static class TableItemDTO extends AbstractItemDTO implements RowContent, ReRenderer, Alignable, ItemWithStyle {
		private static final long serialVersionUID = 3256721796996019254L;

		/**
		 * Declared non-null; the constructor stores it without checking.
		 */
		private final @NonNull String deleteMessage;
		private List<ColDefItemDTO> coldefs;
		/**
		 * Final reference, but removeRow changes the list's contents, which is the same list the
		 * constructor received.
		 */
		private final List<RowItemDTO> rows;
		private final HelpItemDTO help;
		private final String dataModelKey;
		private final String header;
		private final List<LabelAddOnDTO> labelAddOns;
		private final boolean isSubnavigation;
		private final boolean editable;
		private final RowItemDTO emptyRow;
		private final boolean deleteRowEnabled;
		private final boolean addRowEnabled;
		private final String align;
		private final int colspan;
		private final int rowspan;
		private final String logicModelKey;
		private final boolean readOnly;
		/**
		 * Not final; setViewId may change it after construction.
		 */
		private String viewId;
		private final int rowsPerPage;
		private final boolean filter;// checks if a search filter shall appear at the top of
		// TableItemDTO, if TRUE it must be manually activated from the controller
		private final boolean statusFilter;
		private final boolean showPrintRow;// shall the print row be shown or not
		private final String buttonPlusText;
		private final String noEntryText;
		private final Render reRender;
		private final String stateLMK;
		private final String styleClass;
		private final boolean onlyShowVisualizeButton;

		private final @NonNull String deleteStateMissingRowsMessage;

		public TableItemDTO(DisplayItemUniqueID uniqueItemIdentifier, int state, String dataModelKey, String header,
			@Nullable List<LabelAddOnDTO> labelAddOns, List<ColDefItemDTO> coldefs, List<RowItemDTO> rows,
			@Nullable HelpItemDTO help, boolean isSubnavigation, boolean editable, @Nullable RowItemDTO emptyRow,
			boolean deleteRowEnabled, boolean addRowEnabled, String align, int colspan,
			int rowspan, boolean readOnly, @Nullable String viewId, int rowsPerPage, boolean filter,
			boolean statusFilter, boolean showPrintRow, String buttonPlusText, String noEntryText,
			@Nullable Render reRender, @Nullable String stateLMK, @Nullable String styleClass,
			boolean onlyShowVisualizeButton, @NonNull String deleteMessage, @NonNull String deleteStateMissingRowsMessage) {
			super(uniqueItemIdentifier, state);
			this.coldefs = coldefs;
			this.rows = rows;
			this.dataModelKey = dataModelKey;
			this.header = header;
			this.labelAddOns = labelAddOns;
			this.help = help;
			this.isSubnavigation = isSubnavigation;
			this.editable = editable;
			this.emptyRow = emptyRow;
			this.deleteRowEnabled = deleteRowEnabled;
			this.addRowEnabled = addRowEnabled;
			this.align = align;
			this.rowspan = rowspan;
			this.colspan = colspan;
			this.noEntryText = noEntryText;
			// Computed once here from the data model key through EngineUtil.removeTableIndices and
			// stored; the getter returns this stored result.
			logicModelKey = EngineUtil.removeTableIndices(dataModelKey);
			this.readOnly = readOnly;
			this.viewId = viewId;
			this.rowsPerPage = rowsPerPage;
			this.filter = filter;
			this.statusFilter = statusFilter;
			this.showPrintRow = showPrintRow;
			this.buttonPlusText = buttonPlusText;
			this.reRender = reRender;
			this.stateLMK = stateLMK;
			this.styleClass = styleClass;
			this.onlyShowVisualizeButton = onlyShowVisualizeButton;
			this.deleteMessage = deleteMessage;
			this.deleteStateMissingRowsMessage = deleteStateMissingRowsMessage;
		}

		// <editor-fold desc="Getters">
		public List<ColDefItemDTO> getColdefs() {
			return coldefs;
		}

		public void setColdefs(List<ColDefItemDTO> coldefs) {
			this.coldefs = coldefs;
		}

		public List<RowItemDTO> getRows() {
			return rows;
		}

		public String getHeader() {
			return header;
		}

		public String getDataModelKey() {
			return dataModelKey;
		}

		public String getLogicModelKey() {
			return logicModelKey;
		}

		public @Nullable String getStateLMK() {
			return stateLMK;
		}

		public HelpItemDTO getHelp() {
			return help;
		}

		/**
		 * Returns number of columns of this table.
		 * This number is the number of coldefs plus 2 extra cols,
		 * plus one more if the print row is shown.
		 *
		 * @return int
		 */
		public int getCntCols() {
			if (showPrintRow) {
				// Example: four column definitions give 4 + 3 = 7 when the print row is shown,
				// otherwise 4 + 2 = 6. Needs non-null coldefs.
				return getColdefs().size() + 3;
			} else {
				return getColdefs().size() + 2;
			}
		}

		public boolean getIsSubnavigation() {
			return isSubnavigation;
		}

		public boolean isEditable() {
			return editable;
		}

		public RowItemDTO getEmptyRow() {
			return emptyRow;
		}

		public boolean isDeleteRowEnabled() {
			return deleteRowEnabled;
		}

		public boolean isAddRowenabled() {
			return addRowEnabled;
		}

		@Override
		public String getAlign() {
			return align;
		}

		@Override
		public int getColspan() {
			return colspan;
		}

		@Override
		public int getRowspan() {
			return rowspan;
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		public boolean getOnlyShowVisualizeButton() {
			return onlyShowVisualizeButton;
		}

		public String getViewId() {
			return viewId;
		}

		public void setViewId(String viewId) {
			this.viewId = viewId;
		}

		public List<LabelAddOnDTO> getLabelAddOns() {
			return labelAddOns;
		}

		public int getRowsPerPage() {
			return rowsPerPage;
		}

		public boolean removeRow(RowItemDTO rowItemDTO) {
			// List.remove drops the first matching row; RowItemDTO does not override equals, so a
			// row matches only itself. Returns false when the row is not in the list.
			return rows.remove(rowItemDTO);
		}

		public boolean isFilter() {
			return this.filter;
		}

		public boolean isStatusFilter() {
			return this.statusFilter;
		}

		public boolean isShowPrintRow() {
			return showPrintRow;
		}

		public String getButtonPlusText() {
			return buttonPlusText;
		}

		public @NonNull String getDeleteStateMissingRowsMessage() {
			return deleteStateMissingRowsMessage;
		}

		public String getNoEntryText() {
			return noEntryText;
		}

		@Override
		public Render getReRender() {
			return reRender;
		}

		@Override
		public @Nullable String getStyleClass() {
			return styleClass;
		}

		public @NonNull String getDeleteMessage() {
			return deleteMessage;
		}
		// </editor-fold>
	}

	public static class ColItemDTO extends AbstractItemDTO {

		private static final long serialVersionUID = 3616447899530310195L;
		/**
		 * Kept as passed; getItems returns this same list.
		 */
		private final List<ItemItemDTO> itemDTOs;

		public ColItemDTO(DisplayItemUniqueID uniqueItemIdentifier, int state, List<ItemItemDTO> itemDTOs) {
			super(uniqueItemIdentifier, state);
			this.itemDTOs = itemDTOs;
		}

		// <editor-fold desc="Getters">
		public List<ItemItemDTO> getItems() {
			return itemDTOs;
		}
		// </editor-fold>
	}

	public static class StateItemDTO extends AbstractItemDTO {

		private static final long serialVersionUID = 4121699876493865012L;

		/**
		 * Carries only the identifier and state inherited from AbstractItemDTO.
		 */
		public StateItemDTO(DisplayItemUniqueID uniqueItemIdentifier, int state) {
			super(uniqueItemIdentifier, state);
		}

	}

	public static class BRItemDTO extends AbstractItemDTO {

		private static final long serialVersionUID = 3256442516780692274L;

		public BRItemDTO(DisplayItemUniqueID uniqueItemIdentifier) {
			// The state is fixed at 1; callers cannot pass another.
			super(uniqueItemIdentifier, 1);
		}

	}

	/**
	 * Dto which describes a link item.
	 *
	 */
	public static class LinkItemDTO extends AbstractItemDTO implements RowContent, ItemWithStyle {

		private static final long serialVersionUID = 3257569494791434296L;

		private final int colspan;
		private final String uri;
		private final String name;
		private final String target;
		private final String styleClass;
		private final boolean transparentIfView;
		/**
		 * The add-ons whose rendered texts fill the placeholders of the uri in getUriWithAddOns.
		 */
		private final List<LabelAddOnDTO> labelAddOnDTOs;


		public LinkItemDTO(DisplayItemUniqueID uniqueItemIdentifier, String uri, String name, String target, int colspan,
			boolean transparentIfView, String styleClass, List<LabelAddOnDTO> labelAddOnDTOs) {
			// Links always start in state 1; the constructor takes no state argument.
			super(uniqueItemIdentifier, 1);
			this.uri = uri;
			this.name = name;
			this.target = target;
			this.colspan = colspan;
			this.transparentIfView = transparentIfView;
			this.styleClass = styleClass;
			this.labelAddOnDTOs = labelAddOnDTOs;
		}

		// <editor-fold desc="Getters">
		public String getUri() {
			return uri;
		}

		public String getName() {
			return name;
		}

		public String getTarget() {
			return target;
		}

		public boolean isTransparentIfView() {
			return transparentIfView;
		}

		@Override
		public String getStyleClass() {
			return styleClass;
		}

		@Override
		public int getColspan() {
			return colspan;
		}

		@Override
		public int getRowspan() {
			return 1;
		}

		public List<LabelAddOnDTO> getLabelAddOnDTOs() {
			return labelAddOnDTOs;
		}

		/**
		 * Renders and fits each add-on the same way as HeaderItemDTO.getText, then uses the uri as
		 * the translation key. Example: length 4 with pattern "0" turns "7" into "0007"; length 2
		 * turns "123" into "12". A null list gives null arguments.
		 */
		public String getUriWithAddOns(AbstractConverter.@NonNull ConverterContext ctx) throws FormRendererException {
			try {
				List<LabelAddOnDTO> addons = getLabelAddOnDTOs();
				Object[] args = null;
				if (addons != null && !addons.isEmpty()) {
					args = new Object[addons.size()];
					for (int i = 0; i < args.length; i++) {
						LabelAddOnDTO element = addons.get(i);
						AbstractConverter<?> conv = element.getRendererAndInputValidator();
						// A converter returning null makes requireNonNull throw a
						// NullPointerException, which is not wrapped like a localization failure.
						StringBuilder s = new StringBuilder(
							Objects.requireNonNull(conv.getRenderedValue(element.getValue(), false,
								element.getOptionItems(), ctx)));
						// ...fill the rendered value up to length with fillpattern
						if (element.getLength() != null) {
							if (s.length() > element.getLength()) {
								s.setLength(element.getLength());
							}
							while (s.length() < element.getLength() && element.getFillpattern() != null
								&& element.getFillpattern().length() > 0) {
								s.insert(0, element.getFillpattern());
							}
						}
						// ...add labeladdon to args-array
						args[i] = s.toString();
					}
				}
				// The uri goes through the localization helper, so the link target is whatever
				// that key translates to with the add-on arguments.
				return ctx.getLocalizationHelper().translate(getUri(), args);
			} catch (LocalizationHelper.LocalizationHelperException e) {
				throw new FormRendererException("translation failed", e);
			}
		}
		// </editor-fold>
	}


	/**
	 * Dto which describes a button item.
	 *
	 */
	public static class ButtonDTO extends AbstractItemDTO implements RowContent, ReRenderer, ItemWithStyle {

		private static final long serialVersionUID = 3257569494791434296L;

		private final int colspan;
		private final String uri;
		private final String name;
		private final String dmk;
		private final String icon;
		private final String target;
		private final String dmkValue;
		private final String viewId;
		private final String tooltip;
		private final Integer width;
		private final Integer height;
		private final boolean transparentIfView;
		/**
		 * Not final; setReRender can replace it after construction, unlike the other fields here.
		 */
		private Render reRender;
		private final boolean ajax;
		private final String statusId;
		private final String styleClass;
		private final FontDTO fontDTO;
		private final String renderUniqueId;

		public ButtonDTO(DisplayItemUniqueID uniqueItemIdentifier, String uri, String name, String dmk, String dmkValue,
			String icon, String target, int colspan, boolean transparentIfView, Integer width, Integer height,
			Render reRender, boolean ajax, String viewId, String statusId, String styleClass,
			FontDTO fontDTO, String tooltip) {
			// Delegates with state 1, so buttons built this way start in the same state as links.
			this(uniqueItemIdentifier, uri, name, dmk, dmkValue, icon, target, colspan, transparentIfView, width, height,
				reRender, ajax, viewId, statusId, styleClass, fontDTO, 1, tooltip);
		}

		public ButtonDTO(DisplayItemUniqueID uniqueItemIdentifier, String uri, String name, String dmk, String dmkValue,
			String icon, String target, int colspan, boolean transparentIfView, Integer width, Integer height,
			Render reRender, boolean ajax, String viewId, String statusId, String styleClass,
			FontDTO fontDTO, int state, String tooltip) {
			super(uniqueItemIdentifier, state);
			this.uri = uri;
			this.name = name;
			this.dmk = dmk;
			this.dmkValue = dmkValue;
			this.icon = icon;
			this.target = target;
			this.colspan = colspan;
			this.transparentIfView = transparentIfView;
			this.width = width;
			this.height = height;
			this.reRender = reRender;
			this.ajax = ajax;
			this.viewId = viewId;
			this.statusId = statusId;
			this.styleClass = styleClass;
			this.fontDTO = fontDTO;

			// Example: dmk "save" with a local id printing as 2 gives "button_save_2"; a null dmk
			// gives "button_null_2".
			this.renderUniqueId = "button_" + dmk + "_" + uniqueItemIdentifier.getLocalId();
			this.tooltip = tooltip;
		}

		// <editor-fold desc="Getters">
		public String getName() {
			return name;
		}

		public String getTooltip() {
			return tooltip;
		}

		public String getUri() {
			return uri;
		}

		public String getDmk() {
			return dmk;
		}

		public String getIcon() {
			return icon;
		}

		public String getTarget() {
			return target;
		}

		@Override
		public int getColspan() {
			return colspan;
		}

		public String getStyle() {
			// Always an empty string; there is no style field behind it.
			return "";
		}

		public boolean isTransparentIfView() {
			return transparentIfView;
		}

		public Integer getWidth() {
			return width;
		}

		public Integer getHeight() {
			return height;
		}

		public String getDmkValue() {
			return dmkValue;
		}

		@Override
		public int getRowspan() {
			return 1;
		}

		@Override
		public Render getReRender() {
			return reRender;
		}

		public void setReRender(Render reRender) {
			this.reRender = reRender;
		}

		public boolean isAjax() {
			return ajax;
		}

		public String getViewId() {
			return viewId;
		}

		public String getStatusId() {
			return statusId;
		}

		@Override
		public String getStyleClass() {
			return styleClass;
		}

		public @Nullable FontDTO getFontDTO() {
			return fontDTO;
		}

		public String getRenderUniqueId() {
			return renderUniqueId;
		}
		// </editor-fold>
	}


	public static class NavigationsItemDTO implements Serializable, StateFul {

		private static final long serialVersionUID = 3256442495255982129L;

		/**
		 * Not final; setKey can change it. key and title take part in equals and hashCode, so
		 * changing key or state while the item sits in a hashed collection changes its hash there.
		 */
		private String key;
		private final String title;
		private int  state;
		private final boolean selected;
		private final List<NavigationsItemDTO> children;
		/**
		 * Set by the parent's constructor, which links each child to itself; a root stays null
		 * unless setParent is called.
		 */
		private @Nullable NavigationsItemDTO parent;

		public NavigationsItemDTO(String key, String title, int  state, boolean selected, List<NavigationsItemDTO> children) {
			this.key = key;
			this.title = title;
			this.state = state;
			this.selected = selected;
			this.children = children;
			this.parent = null;

			// Children must be built before their parent. A child handed to two parents keeps the
			// later one as parent, and a null child list leaves nothing to link.
			if (children != null) {
				for (NavigationsItemDTO element : children) {
					element.setParent(this);
				}
			}
		}

		@Override
		public boolean equals(Object object) {
			// Uses instanceof rather than a class check, so a subclass instance can compare equal.
			// Children are compared element by element when both sides have a list; a null list
			// equals only a null list. The parent is left out, which keeps the comparison
			// from climbing back up through the parent's own children.
			if (!(object instanceof NavigationsItemDTO)) {
				return false;
			}
			NavigationsItemDTO navigationsItemDTO = (NavigationsItemDTO)object;

			// Needs a non-null key and title on this object; a null on the other side simply
			// compares unequal.
			if (!key.equals(navigationsItemDTO.getKey())) {
				return false;
			}
			if (!title.equals(navigationsItemDTO.getTitle())) {
				return false;
			}
			if (state != navigationsItemDTO.getState()) {
				return false;
			}
			if (selected != navigationsItemDTO.isSelected()) {
				return false;
			}
			if ((children == null) != (navigationsItemDTO.getChildren() == null)) {
				return false;
			}
			if (children != null && navigationsItemDTO.getChildren() != null) {
				if (children.size() != navigationsItemDTO.getChildren().size()) {
					return false;
				}
				for (int i = 0; i < getChildren().size(); i++) {
					if (!getChildren().get(i).equals(navigationsItemDTO.getChildren().get(i))) {
						return false;
					}
				}
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Uses the same fields as equals and leaves out the parent, so equal items hash alike;
			// the children list hash recurses down through every descendant.
			return new HashCodeBuilder(17, 37).
				append(key).
				append(title).
				append(state).
				append(selected).
				append(children).
				toHashCode();
		}

		@Override
		public String toString() {
			// Returns only the key, so two different items with the same key print alike.
			return key;
		}

		// <editor-fold desc="Getters/Setters">
		public List<NavigationsItemDTO> getChildren() {
			return children;
		}

		public @Nullable NavigationsItemDTO getParent() {
			return parent;
		}

		/**
		 * Accepts null, which detaches the item from its parent reference without changing the
		 * parent's child list.
		 */
		public void setParent(NavigationsItemDTO parent) {
			this.parent = parent;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		@Override
		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}

		public String getTitle() {
			return title;
		}

		public boolean isSelected() {
			return selected;
		}
		// </editor-fold>

		public void printNavigation(String indent) {
			// Logs key, state and selected flag, then recurses with two more spaces. Example:
			// called with "", the root logs unindented, its children with two spaces and
			// grandchildren with four.
			LOG.info(indent + key + " " + state + " " + selected);
			if (children == null) {
				return;
			}
			for (NavigationsItemDTO element : children) {
				element.printNavigation(indent + "  ");
			}
		}
	}

	/**
	 * A template rendered directly without it's content being parsed in any way.
	 *
	 */
	public static class IncludeItemDTO extends AbstractItemDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Not final; setUri can replace the template path after construction.
		 */
		private String uri;

		public IncludeItemDTO(DisplayItemUniqueID uniqueItemIdentifier, int state, String uri) {
			super(uniqueItemIdentifier, state);
			this.uri = uri;
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}
	}


	public static void collectMessagesOnWizardDisplayForm(FormItemDTO formDTO) {
		// Passes an empty set, so no data model key is skipped.
		collectMessagesOnWizardDisplayForm(formDTO, Collections.emptySet());
	}

	/**
	 * This method collects all messages on an entire {@link WizardDisplayInfoDTO} and writes them on
	 * each section to which the messages belong.
	 */
	@SuppressWarnings("unchecked")
	public static void collectMessagesOnWizardDisplayForm(FormItemDTO formDTO, Set<String> dmksToIgnore) {
		// Only sections that are direct children of the form are processed; other child kinds,
		// such as tables, are left as they are. A null form or child list does nothing.
		if (formDTO != null && formDTO.getChildren() != null) {
			for (Object o : formDTO.getChildren()) {
				if (o instanceof SectionItemDTO) {
					SectionItemDTO siDTO = (SectionItemDTO) o;
					// A fresh list per section, later stored on it, replaces any earlier messages;
					// calling this method twice therefore does not duplicate them.
					List<MessageItemDTO> messages = new ArrayList<>();
					// A section in state 11 or 12 returns nothing here, so it ends up with an
					// empty list rather than null.
					collectItemMessages(siDTO, messages, dmksToIgnore);

					// Remove all Messages without key (for these, we can't be sure which item they
					// are related to)
					Iterator<MessageItemDTO> j = messages.iterator();
					while (j.hasNext()) {
						MessageItemDTO miDTO = j.next();
						// A message whose key is null fails this check and stays in the list.
						if ("".equals(miDTO.getKey())) {
							j.remove();
						}
					}
					// The section keeps this list object, so its addMessage and removeMessage
					// calls then work on it directly.
					siDTO.setMessages(messages);
				}
			}
		}
	}

	/**
	 * This method collects all messages from an item and puts them into the given list.
	 *
	 * @param o the item to collect the messages
	 * @param messages the list in which all messages of o are collected
	 */
	@SuppressWarnings("unchecked")
	public static void collectItemMessages(Object o, List<MessageItemDTO> messages) {
		// Passes an empty set, so messages of every data model key are collected.
		collectItemMessages(o, messages, Collections.emptySet());
	}

	/**
	 * This method collects all messages from an item and puts them into the given list.
	 *
	 * @param o the item to collect the messages
	 * @param messages the list in which all messages of o are collected
	 * @param dmksToIgnore Since not always all messages should be rendered, this set defines DMKs
	 *                     whose messages are not to be moved to section level.
	 */
	@SuppressWarnings("unchecked")
	public static void collectItemMessages(Object o, List<MessageItemDTO> messages, Set<String> dmksToIgnore) {
		// Skip items which aren't set to a visible state for LMK messages.
		if (o instanceof AbstractItemDTO
			&& !((AbstractItemDTO) o).hasStateForVisibleMessages()) {
			return;
		}

		// The walk goes section to rows to columns to items; a table placed in a row's columns is
		// reached through that row and walked the same way, without the editable check
		// FormItemDTO.getMessages applies.
		if (o instanceof SectionItemDTO && ((SectionItemDTO) o).getRows() != null) {
			// every row contains cols with messages
			for (RowItemDTO rowItemDTO : ((SectionItemDTO) o).getRows()) {
				collectItemMessages(rowItemDTO, messages, dmksToIgnore);
			}
		} else if (o instanceof TableItemDTO && ((TableItemDTO) o).getRows() != null) {
			// every row contains cols with messages
			for (RowItemDTO rowItemDTO : ((TableItemDTO) o).getRows()) {
				collectItemMessages(rowItemDTO, messages, dmksToIgnore);
			}
		} else if (o instanceof RowItemDTO && ((RowItemDTO) o).getCols() != null) {
			// every row has cols which contain messages
			for (AbstractItemDTO abstractItemDTO : ((RowItemDTO) o).getCols()) {
				collectItemMessages(abstractItemDTO, messages, dmksToIgnore);
			}
		} else if (o instanceof ItemItemDTO
			&& ((ItemItemDTO) o).getMessages() != null
			&& !dmksToIgnore.contains(((ItemItemDTO) o).getDataModelKey())) { // never add the given
			// dmks to the section messages
			messages.addAll(Objects.requireNonNull(((ItemItemDTO) o).getMessages()));
		}
	}

	public static class BreadcrumbsItemDTO implements Serializable {
		private static final long serialVersionUID = -7481855354502076972L;

		private final String title;// Title of the item
		private final String navItemDmk;// Key of the corresponding Navigation item
		/**
		 * Makes the breadcrumbs a singly linked chain from the outermost entry down to the current
		 * one.
		 */
		private final BreadcrumbsItemDTO child;// Only one child is possible.

		public BreadcrumbsItemDTO(String title, String navItemDmk, BreadcrumbsItemDTO child) {
			// Rejects a null title or navigation key with an explicit NullPointerException; the
			// child may be null, which ends the chain.
			if (title == null || navItemDmk == null) {
				throw new NullPointerException("invalid null argument");
			}
			this.title = title;
			this.navItemDmk = navItemDmk;
			this.child = child;
		}

		// <editor-fold desc="Getters">
		public String getTitle() {
			return title;
		}

		public String getNavItemDmk() {
			return navItemDmk;
		}

		public BreadcrumbsItemDTO getChild() {
			return child;
		}
		// </editor-fold>
	}

	/**
	 * Item to display the details of a file, without the file name as text
	 */
	public static class FileDetailsItemDTO extends AbstractItemDTO implements RowContent, ReRenderer, ItemWithStyle,
		DataModelItem {
		private static final long serialVersionUID = -6342852339493920233L;

		private final @Nullable String fileName;
		/**
		 * Never null, since render id and data model key are both built from it.
		 */
		private final @NonNull DMK dmk;
		private final @Nullable FileData value;
		private final @Nullable String titleKey;
		private final @Nullable String otherParams;

		private final int colspan;
		private final int width;
		private final String styleClass;

		private final @Nullable List<LabelAddOnDTO> labelAddOns;
		private final Render reRender;
		private final String renderUniqueId;

		public FileDetailsItemDTO(@NonNull DisplayItemUniqueID uniqueItemIdentifier,
			@Nullable FileData value, int state, @Nullable String fileName, @NonNull DMK dmk,
			@Nullable String titleKey, @Nullable String otherParams,
			int colspan, int width, @Nullable String styleClass,
			@Nullable List<LabelAddOnDTO> labelAddOns, @Nullable Render reRender) {
			super(uniqueItemIdentifier, state);
			this.fileName = fileName;
			this.value = value;
			this.dmk = dmk;
			this.titleKey = titleKey;
			this.otherParams = otherParams;
			this.colspan = colspan;
			this.width = width;
			this.styleClass = styleClass;
			this.labelAddOns = labelAddOns;
			this.reRender = reRender;

			// Built from the DMK's external form and the local id; a null dmk throws a
			// NullPointerException here at construction.
			renderUniqueId = "fileDetails_" + dmk.toExternalForm() + "_" + uniqueItemIdentifier.getLocalId();
		}

		public @Nullable String getFileName() {
			return fileName;
		}

		public @NonNull DMK getDmk() {
			return dmk;
		}

		@Override
		public @NonNull String getDataModelKey() {
			// Recomputed from the DMK on each call rather than stored, so it always matches the
			// key used in the render id.
			return dmk.toExternalForm();
		}

		@Override
		public @Nullable FileData getValue() {
			return value;
		}

		public @Nullable String getTitleKey() {
			return titleKey;
		}

		public @Nullable String getOtherParams() {
			return otherParams;
		}

		@Override
		public int getColspan() {
			return colspan;
		}

		@Override
		public int getRowspan() {
			return 1;
		}

		@Override
		public @Nullable String getStyleClass() {
			return styleClass;
		}

		public @Nullable List<LabelAddOnDTO> getLabelAddOns() {
			return labelAddOns;
		}

		@Override
		public Render getReRender() {
			return reRender;
		}

		public String getRenderUniqueId() {
			return renderUniqueId;
		}

		public int getWidth() {
			return width;
		}

		public void setState(int state) {
			// Writes the base class's private state directly, as ItemItemDTO.setState does; the
			// render id, built at construction, does not change.
			super.state = state;
		}
	}
}
