/*
 * Declares reloading all engines, replacing one by application name and path, and lookup by name.
 */
package ch.fendenix.tax.common.ejb.service;

import ch.fendenix.tax.common.engine.Engine;

public interface EngineManagerService{

	void reloadEngines();

	void updateEngine(String taxApplicationName, String path);

	Engine getEngine(String taxApplicationName);
}
