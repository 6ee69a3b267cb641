package ch.fendenix.tax.common.engine.wizarddisplay;

/**
 * A wizard display item that shows the value of a logic model item.
 */
public interface WItemValueHolder {
	/**
	 * @return the key of the logic model item whose value is shown
	 */
	String getValueKey();
}
