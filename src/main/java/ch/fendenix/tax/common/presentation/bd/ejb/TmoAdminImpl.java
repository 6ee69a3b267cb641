/*
 * Implements the TmoAdmin operations by passing each call, with its arguments unchanged, to a
 * shared TmoAdminService and returning that service's result. No method adds caching, checks or
 * conversion. Null arguments, return values and thrown exceptions such as InvalidTmoModelException
 * therefore reach the caller exactly as the service produces them. An instance must be built
 * through its constructor before use, because that is where the injection utility processes the
 * annotated service field.
 */
package ch.fendenix.tax.common.presentation.bd.ejb;

import ch.fendenix.tax.common.ejb.facade.TmoAdminService;
import ch.fendenix.tax.common.ejb.util.DVEJB;
import ch.fendenix.tax.common.ejb.util.EJBeanInjection;
import ch.fendenix.tax.common.presentation.bd.TmoAdmin;
import ch.fendenix.tax.common.transfer.dto.SystemStateDTO;
import ch.fendenix.tax.common.transfer.dto.ValorDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidTmoModelException;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Administration related services.
 */
public class TmoAdminImpl implements TmoAdmin {

	/**
	 * Static, so one service reference is shared by every TmoAdminImpl. If it is still null when a
	 * method runs, that method fails with a NullPointerException rather than an error of its own.
	 */
	@DVEJB
	private static TmoAdminService tmoAdminService;

	public TmoAdminImpl() {
		// Hands this instance to EJBeanInjection, which processes the @DVEJB field, before any
		// delegating method can be called.
		EJBeanInjection.instrumentEJBRelations(this);
	}

	/**
	 * @see TmoAdmin#getConfigurationFilename(String)
	 */
	@Override
	public String getConfigurationFilename(String filename) {
		return tmoAdminService.getConfigurationFilename(filename);
	}

	/**
	 * @see TmoAdmin#uploadTmoModel(String, String)
	 */
	@Override
	public void uploadTmoModel(String xmlModel, String filename) throws InvalidTmoModelException {
		// Model validation happens in the service, and an InvalidTmoModelException it throws
		// reaches the caller unwrapped.
		tmoAdminService.uploadTmoModel(xmlModel, filename);
	}

	/**
	 * @see TmoAdmin#getResources(Locale, String)
	 */
	@Override
	public Properties getResources(Locale locale, final String variant) {
		// Unlike TmoImpl, nothing here caches the result, so each call reaches the service and
		// sees the latest stored values.
		return tmoAdminService.getResources(locale, variant);
	}

	/**
	 * @see TmoAdmin#getAdminResources(Locale, String)
	 */
	@Override
	public Properties getAdminResources(Locale locale, final String variant) {
		return tmoAdminService.getAdminResources(locale, variant);
	}

	/**
	 * @see TmoAdmin#setResources(Properties, String)
	 */
	@Override
	public void setResources(Properties resources, final String filename) {
		tmoAdminService.setResources(resources, filename);
	}

	/**
	 * @see TmoAdmin#setResources(String, Properties, String)
	 */
	@Override
	public void setResources(String key, Properties resources, final String filename) {
		tmoAdminService.setResources(key, resources, filename);
	}

	/**
	 * @see TmoAdmin#setValoren(Integer, List)
	 */
	@Override
	@SuppressWarnings("squid:S3776")
	public void setValoren(Integer steuerjahr, List<ValorDTO> valorenDTOs) {
		tmoAdminService.setValoren(steuerjahr, valorenDTOs);
	}

	/**
	 * @see TmoAdmin#setFile(Locale, String, String, String)
	 */
	@Override
	public void setFile(Locale locale, final String id, final String fileContent, final String filename) {
		tmoAdminService.setFile(locale, id, fileContent, filename);
	}

	@Override
	public SystemStateDTO getSystemState() {
		// Each call fetches a fresh state from the service, whereas TmoImpl keeps a cached copy
		// until a system event refreshes it.
		return tmoAdminService.getSystemState();
	}

	/**
	 * @see TmoAdmin#setSystemState(SystemStateDTO)
	 */
	@Override
	public void setSystemState(SystemStateDTO state) {
		tmoAdminService.setSystemState(state);
	}

	/**
	 * @see TmoAdmin#getProperty(Integer)
	 */
	@Override
	public Map<String, String> getProperty(Integer jahr) {
		return tmoAdminService.getProperty(jahr);
	}

	/**
	 * @see TmoAdmin#getProperty(Integer, String)
	 */
	@Override
	public String getProperty(Integer jahr, String key) {
		return tmoAdminService.getProperty(jahr, key);
	}

	/**
	 * @see TmoAdmin#setProperty(Integer, String, String)
	 */
	@Override
	public void setProperty(final Integer jahr, final String key, final String value) {
		tmoAdminService.setProperty(jahr, key, value);
	}

	@Override
	public void initLoadTestData() {
		tmoAdminService.initLoadTestData();
	}

	@Override
	public void clearLoadTestData() {
		tmoAdminService.clearLoadTestData();
	}

	@Override
	public boolean isLoadtestDataAvailable() {
		return tmoAdminService.isLoadtestDataAvailable();
	}

	@Override
	public void resetForLoadTestUser(final int zpvNummer) {
		tmoAdminService.resetForLoadTestUser(zpvNummer);
	}

	@Override
	public void resetForLoadTestRange(int startRange, int endRange) {
		// Both bounds are passed through as given; no ordering check such as startRange <=
		// endRange is made at this level.
		tmoAdminService.resetForLoadTestRange(startRange, endRange);
	}

	/**
	 * @see TmoAdmin#updateFilterConfiguration(Properties)
	 */
	@Override
	public void updateFilterConfiguration(Properties resource) {
		tmoAdminService.updateFilterConfiguration(resource);
	}
}
