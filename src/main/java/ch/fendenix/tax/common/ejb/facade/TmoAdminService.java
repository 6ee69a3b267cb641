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
    void uploadTmoModel(String xmlModel, String filename) throws InvalidTmoModelException;

    String getConfigurationFilename(String filename);

    String getConfiguration(String filename);

    Properties getResources(Locale locale, String area);

    Properties getAdminResources(Locale locale, String variant);

    void setResources(Properties resources, String filename);

    /**
     * This overload takes a key plus a Properties object and a file name, unlike the
     * Properties-plus-file-name variant above.
     */
    void setResources(String key, Properties resources, String filename);

    void setValoren(Integer steuerjahr, List<ValorDTO> valorenDTOs);

    void setFile(Locale locale, String id, String fileContent, String filename);

    SystemStateDTO getSystemState();

    void setSystemState(SystemStateDTO systemState);

    void clearLoadTestData();

    void initLoadTestData();

    boolean isLoadtestDataAvailable();

    void resetForLoadTestUser(int userId);

    void resetForLoadTestRange(int minUserId, int maxUserId);

    void updateFilterConfiguration(Properties properties);

    /**
     * Returns a whole map for the year. The overload below narrows to one key and returns a
     * single String.
     */
    Map<String,String> getProperty(Integer jahr);

    String getProperty(Integer jahr, String key);

    void setProperty(Integer jahr, String key, String value);
}
