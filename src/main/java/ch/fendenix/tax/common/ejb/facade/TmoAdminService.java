package ch.fendenix.tax.common.ejb.facade;

import ch.fendenix.tax.common.transfer.dto.SystemStateDTO;
import ch.fendenix.tax.common.transfer.dto.ValorDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidTmoModelException;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Manage Interface of the facade.
 */

public interface TmoAdminService {

    /**
     * Rejection of the uploaded model surfaces as the checked InvalidTmoModelException, so callers
     * must handle it.
     */
    void uploadTmoModel(String content, String publicationPageProperties) throws InvalidTmoModelException;

    String getConfigurationFilename(String filename);

    String getConfiguration(String filename);

    Properties getResources(Locale locale, String area);

    Properties getAdminResources(Locale locale, String type);

    void setResources(Properties properties, String locale);

    /**
     * This overload takes raw content plus a Properties object and a type, unlike the
     * Properties-plus-locale variant above.
     */
    void setResources(String content, Properties measurements, String type);

    void setValoren(Integer edId, List<ValorDTO> content);

    void setFile(Locale locale, String type, String filename, String content);

    SystemStateDTO getSystemState();

    void setSystemState(SystemStateDTO systemState);

    void clearLoadTestData();

    void initLoadTestData();

    boolean isLoadtestDataAvailable();

    void resetForLoadTestUser(int userId);

    void resetForLoadTestRange(int minUserId, int maxUserId);

    void updateFilterConfiguration(Properties properties);

    /**
     * Returns a whole map for the key. The overload below narrows to one subKey and returns a
     * single String.
     */
    Map<String,String> getProperty(Integer key);

    String getProperty(Integer key, String subKey);

    void setProperty(Integer key, String subKey, String propValue);
}
