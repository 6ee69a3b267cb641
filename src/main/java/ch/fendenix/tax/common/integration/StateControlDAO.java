package ch.fendenix.tax.common.integration;

import ch.fendenix.tax.common.transfer.dto.SessionStateDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Data Access Object fuer Workflow und Statusmanagement.
 */
public interface StateControlDAO {
	/**
	 * Only reads the state. The methods below change flags on it.
	 */
	SessionStateDTO getTmoSessionState(DvbTaxIdentification sessionKey);

	/**
	 * Wird aufgerufen nachdem ein Anwender die Nutzungsbedingungen erfolgreich akzeptiert hat. Muss das Flag 'Nutzungsbedingungen akzeptiert'
	 * anpassen.
	 */
	void setUsageConditionsAccepted(DvbTaxIdentification sessionKey);

	/**
	 * Wird aufgerufen wenn der Anwender in der Eigenjustierung die Daten erfolgreich zwischengespeichert hat. Muss das Flag
	 * 'tmoStateUptodate' anpassen.
	 */
	void setTmoStateUptodate(DvbTaxIdentification sessionKey);

	/** Setzt die Tmo-Daten als erfasst frei. Muss das Flag 'tmoStateReleased' anpassen */
	void setTmoStateReleased(DvbTaxIdentification sessionKey);

	/**
	 * Setzt den Status der Session vollstaendig zurueck
	 */
	void completeReset(DvbTaxIdentification sessionKey);

	/**
	 * Takes only a zpv number, without a session key, so the question covers all sessions.
	 */
	boolean hasMultipleCasesForZpv(int zpvNumber);

	/**
	 * Gibt kundenspezifische Daten an das einsprechende System
	 */
	@Nullable
	Object getAnyData(@NonNull String what, @Nullable Object... options);
}
