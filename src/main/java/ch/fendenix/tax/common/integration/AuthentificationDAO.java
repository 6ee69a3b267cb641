package ch.fendenix.tax.common.integration;

/**
 * Data Access Object fuer die Authentifizierung; handed to the CustomModelValueImporter hooks
 * through {@link CustomModelValueImportParams}.
 */
public interface AuthentificationDAO {
}
