/*
 * Declares storage access for the model item values of a tax session. It covers checking
 * persistence keys, reading stored values into a model map keyed by String, and writing grouped
 * changes. It also supplies initialization values for a real or a demo session and looks up a
 * document number.
 */
package ch.fendenix.tax.common.integration;

import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ImportType;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceWriteDTO;
import ch.fendenix.tax.common.transfer.failure.ImportCaseNotReleasedException;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

public interface ItemValueDAO {

	void verifyPersistenceKeys(List<PersistenceReadDTO> persistenceKeys) throws InvalidPersistenceKey;

	Map<String, ModelItemDTO> read(DvbTaxIdentification sessionKey, List<PersistenceReadDTO> persistenceKeys,
		Map<String, LogicModelItemInfoDTO> logicModelItemInfos, ImportType importType)
		throws InvalidPersistenceKey, ImportCaseNotReleasedException;

	/**
	 * Writes are grouped by String key, each key holding a list of PersistenceWriteDTO.
	 */
	void write(DvbTaxIdentification sessionKey, Map<String, List<PersistenceWriteDTO>> persistenceWrites);

	Map<String, ModelItemDTO> getInitializationValues(DvbTaxIdentification sessionKey);

	/**
	 * Unlike getInitializationValues, it takes no session key, so the result cannot depend on a
	 * particular session.
	 */
	Map<String, ModelItemDTO> getDemoInitializationValues();

	/**
	 * @return DokumentnummerLN (int)
	 */
	@Nullable
	Integer findFirstWorkDokumentLN(int steuerjahr, int zpvNumber, int fiscalId, int workDokumentLNNumber);

	/**
	 * A nested class in an interface is implicitly public and static, so callers name it as
	 * ItemValueDAO.InvalidPersistenceKey.
	 */
	class InvalidPersistenceKey extends Exception {

		private static final long serialVersionUID = 1L;

		public InvalidPersistenceKey(String persistenceKeyError) {
			super(persistenceKeyError);
		}

		public InvalidPersistenceKey(String persistenceKeyError, Throwable throwable) {
			super(persistenceKeyError, throwable);
		}
	}

}
