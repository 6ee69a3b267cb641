package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diese Klasse dient dem Transport eines Modellwertes sowie dessen Status (
 * {@link #STATE_OK}, {@link #STATE_MISSINGVALUE}, {@link #STATE_ERROR}) und eines Nachrichtentextes.
 */
public class ModelItemDTO implements Serializable {

	private static final long serialVersionUID = -1013017344496997291L;

	private static final Logger  LOG = LoggerFactory.getLogger(ModelItemDTO.class);

	/** Wert OK. */
	public static final int STATE_OK = 1; 

	/** Wert mit Warnung. */
	public static final int STATE_WARNING = 2;

	/** Pflichtfeld, Wert fehlt. */
	public static final int STATE_MISSINGVALUE = 3;

	/** Wert mit Fehler. */
	public static final int STATE_ERROR = 4; 

	/** Anfangsstatus: Wert wurde noch nicht gesetzt (Initialisierung des Modells, keine Anzeige). */
	private static final int STATE_INIT = 9;

	/**  Feld versteckt (Darstellung ggf. transparent). */
	public static final int STATE_TRANSPARENT = 11;

	/** Feld deaktiviert (nicht editierbar, Darstellung grau). */
	public static final int STATE_DISABLED = 12;

	/**
	 * Wert des Datenfeldes, welches über dieses ModelItem bereitgestellt wird Null Value wird im
	 * Allgemeinen nur zur Initialisierung verwendet.
	 */
	private @Nullable Object value = null;

	/**
	 * Fehlerstatus. Bestimmt, ob fehlende Werte oder Fehler vorliegen sowie ihre Art (siehe mögliche
	 * Fehlerstati).
	 */
	private int state;

	/** Fehler-, Info und Warnnachrichten. */
	private @Nullable Collection<MessageItemDTO> messages = null;

	/**
	 * Markiert ein Datenobjekt als modifiziert.
	 */
	private boolean touched = false;

	/**
	 * Konstruktor. Erzeugt ein ModelItem ohne Wert mit Status {@link #STATE_INIT} und ohne Nachricht.
	 */
	public ModelItemDTO() {
		// STATE_INIT is private, so only this constructor produces it. The clone methods call it
		// and then overwrite the state.
		this.state = STATE_INIT;
	}

	/**
	 * Konstruktor. Erzeugt ein ModelItem mit dem übergebenen Wert und Status {@link #STATE_OK} und
	 * ohne Nachricht.
	 *
	 * @param aValue
	 *            Übernahmewert
	 */
	public ModelItemDTO(@Nullable Object aValue) {
		this(aValue, STATE_OK);
	}

	/**
	 * Konstruktor Übernimmt Wert und Status, ohne Nachricht.
	 *
	 * @param aValue
	 *            Übernahmewert
	 * @param aState
	 *            Fehlerstatus
	 */
	public ModelItemDTO(@Nullable Object aValue, int aState) {
		this(aValue, aState, null);
	}

	/**
	 * Konstruktor Übernimmt Wert, Status und Nachricht.
	 *
	 * @param aValue
	 *            Übernahmewert
	 * @param aState
	 *            Fehlerstatus
	 * @param aMessage
	 *            Nachricht
	 */
	public ModelItemDTO(@Nullable Object aValue, int aState, @Nullable Collection<MessageItemDTO> aMessage) {
		this.value = aValue;
		this.state = aState;
		this.messages = aMessage;
	}

	/**
	 * Clones that take no message key share the messages collection with this item instead of
	 * copying it, so changes to it show in both. Touched is carried over, except in cloneUntouched
	 * and cloneTouched.
	 */
	public ModelItemDTO clone(@Nullable Object value) {
		ModelItemDTO result = new ModelItemDTO();
		result.value = value;
		result.state = this.state;
		result.messages = this.messages;
		result.touched = this.touched;
		
		return result;
	}
	
	public ModelItemDTO clone(int state) {
		ModelItemDTO result = new ModelItemDTO();
		result.value = this.value;
		result.state = state;
		result.messages = this.messages;
		result.touched = this.touched;
		
		return result;
	}
	
	public ModelItemDTO clone(@Nullable Object value, int state, @Nullable Collection<MessageItemDTO> msg ) {
		ModelItemDTO result = new ModelItemDTO();
		result.value = value;
		result.state = state;
		result.messages = msg;
		result.touched = this.touched;
		
		return result;
	}
	
	public ModelItemDTO clone(int state, @Nullable Collection<MessageItemDTO> msg) {
		ModelItemDTO result = new ModelItemDTO();
		// Keeps this item's value; only state and messages are replaced.
		result.value = value;
		result.state = state;
		result.messages = msg;
		result.touched = this.touched;
		
		return result;
	}
	
	
	public ModelItemDTO clone(int newState, @NonNull String messageKey, @Nullable Object messageValue, int messageType) {
		// A null key is only logged. The message is still added with that key.
		if (messageKey == null) {
			LOG.warn("Invalid API usage: {}/{}/{}/{}", newState, messageKey, messageValue, messageType);
		}
		ModelItemDTO result = new ModelItemDTO();
		result.value = this.value;
		result.state = newState;
		// Builds a new list of the old messages plus one, so the source item's messages stay
		// unchanged; e.g. two messages in, three out.
		result.messages = new ArrayList<MessageItemDTO>();
		if (messages != null) { result.messages.addAll(this.messages); }
		result.messages.add(new MessageItemDTO(messageKey,messageValue,messageType));
		result.touched = this.touched;
		return result;
	}


	/**
	 * Keeps value and state and appends one message to a new list.
	 */
	public ModelItemDTO clone(String messageKey, Object messageValue, int messageType) {
		
		return clone(this.value, this.state, messageKey, messageValue, messageType);
	}
	
	public ModelItemDTO clone( Object aValue, int aState, String messageKey, Object messageValue, int messageType) {
		ModelItemDTO result = new ModelItemDTO();
		result.value = aValue;
		result.state = aState;
		result.messages = new ArrayList<MessageItemDTO>();
		if (messages != null) { result.messages.addAll(this.messages); }
		result.messages.add(new MessageItemDTO(messageKey,messageValue,messageType));
		result.touched = this.touched;
		return result;
	}
	
	public ModelItemDTO cloneUntouched() {
		ModelItemDTO result = new ModelItemDTO();
		result.value = this.value;
		result.state = this.state;
		result.messages = this.messages;
		result.touched = false;
		
		return result;
	}
	
	public ModelItemDTO cloneTouched() {
		ModelItemDTO result = new ModelItemDTO();
		result.value = this.value;
		result.state = this.state;
		result.messages = this.messages;
		result.touched = true;
		
		return result;
	}

	/**
	 * Wert des Datenfeldes, welches über dieses ModelItem bereitgestellt wird Null Value wird im
	 * Allgemeinen nur zur Initialisierung verwendet.
	 *
	 * @return Value Value
	 */
	public @Nullable Object getValue() {
		return this.value;
	}

	/**
	 * Fehlerstatus. Bestimmt, ob fehlende Werte oder Fehler vorliegen sowie ihre Art (siehe mögliche
	 * Fehlerstati).
	 *
	 * @return State Fehlerstatus
	 */
	public int getState() {
		return this.state;
	}

	/** Fehler-, Info und Warnnachrichten.
	 * @return the messages
	 */
	public @Nullable Collection<MessageItemDTO> getMessages() {
		return messages;
	}

	/**
	 * Markiert ein Datenobjekt als modifiziert.
	 *
	 * @return true, wenn das Datenobjekt als modifiziert markiert ist, sonst false.
	 */
	public boolean isTouched() {
		return this.touched;
	}

	/**
	 * Markiert den modifizierten Wert
	 * 
	 */
	public void setTouched() {
		this.touched = true;
	}

	
	/**
	 *   Hat der Status dieses {@link ModelItemDTO} einen wichtigeren Status {@link #getState()} als der uebergebene
	 * @param otherState
	 */
	public boolean hasMoreImportantState(int otherState) {
		// Ranks by raw number: STATE_ERROR (4) outranks STATE_WARNING (2) and STATE_OK (1), and
		// STATE_TRANSPARENT (11) and STATE_DISABLED (12) outrank all of them.
		return isMoreImportantState(this.state, otherState);
	}
	
	
	  
	/** Ordinal comparison of the 2 int values.
	 * STATE_INIT  = unimportant, initial value
	 * STATE_OK ... ERROR
	 * STATE_TRANSPARENT 
	 *
	 */
	public static boolean isMoreImportantState(int state, int otherState) {
		// Zur Zeit ist jeder Zahlenwert "wichtiger" als der Vorgänger
		return state > otherState;
	}
	
	/** Het this State allows propagation (bottom up)
	 * Diabling is not propagatable
	 */
	public boolean hasPropagatableState() {
		return isPropagatableState(this.state);
	}
	
	public static boolean isPropagatableState(int state) {
		// Only transparent and disabled stay local. Every other state may be passed upward.
		return state != STATE_TRANSPARENT && state != STATE_DISABLED;
	}

    @Override
    public boolean equals(@Nullable Object obj) {
    	// valueIsEqual already returns false for null and for objects that are not a ModelItemDTO,
    	// which the assert relies on. Equality also needs the same class, state, touched flag and
    	// messages.
    	if (!this.valueIsEqual(obj)) return false;
    	assert obj != null : "obj == null sollte schon durch valueIsEqual abgehandelt sein"; 
        if (!this.getClass().equals(obj.getClass())) return false;

        ModelItemDTO miDTO = (ModelItemDTO) obj;

        if (this.getState() != miDTO.getState()) return false;
        if (this.isTouched() != miDTO.isTouched()) return false;
        if (this.messages == null) {
        	return miDTO.getMessages() == null;
        }
        return this.messages.equals(miDTO.getMessages());
    }


  @Override
  public int hashCode() {
    // Uses only value and messages, a subset of what equals compares, so equal items always share
    // a hash code.
    return new HashCodeBuilder(17, 37)
        .append(this.value)
        .append(this.messages)
        .toHashCode();
  }

  /** liefert true, wenn value gleich ist: Vergleich nur des value mit anderen ModelItemDTO.value oder obj
   * @param obj
   */
  public boolean valueIsEqual(@Nullable Object obj) {
  	// Compares values only. State, messages and touched are ignored.
  	if (!(obj instanceof ModelItemDTO)) return false;
  	if (this.value == null) {
  		return ((ModelItemDTO)obj).getValue() == null;
  	} else {
    	return this.value.equals( ((ModelItemDTO)obj).getValue());
  	}
  }


	 @Override
    public String toString() {
	 // A null value prints as empty text, and messages are never shown; toDebugString gives the
	 // full state.
	 if (this.value == null) return "";
	 return this.value.toString(); // Messages nicht mit anzeigen !
    }

    /**
     * Die vollstaendigen Debugging-Informationen des Objektes
     */
    public String toDebugString() {
    	return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
    	.append(this.state)
        .append(this.value)
        .append(this.touched)
        .append(this.messages)
        .build();

    }


}
