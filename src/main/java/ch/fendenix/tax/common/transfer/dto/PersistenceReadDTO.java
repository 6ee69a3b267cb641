/*
 * Carries the read settings of one model item: a data model key template, a persistence key
 * template and an import profile, all fixed at construction. The persistence key can be read as
 * stored or with leading zeros stripped from each number group.
 */
package ch.fendenix.tax.common.transfer.dto;

import ch.fendenix.tax.common.engine.LogicModelItem;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Read meta information for model item from persistence
 */
@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class PersistenceReadDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String dataModelKeyTemplate;

	private final String persistenceKeyTemplate;

	private final LogicModelItem.ImportProfile importProfile;



	public PersistenceReadDTO(String dataModelKeyTemplate, String persistenceKeyTemplate, LogicModelItem.ImportProfile importProfile) {
		this.dataModelKeyTemplate = dataModelKeyTemplate;
		this.persistenceKeyTemplate = persistenceKeyTemplate;
		this.importProfile = importProfile;
	}

	public String getDataModelKeyTemplate() {
		return dataModelKeyTemplate;
	}

	public String getPersistenceKeyTemplate() {
		return persistenceKeyTemplate;
	}

	/**
	 * Derived again on each call, nothing is cached; a null template makes replaceAll throw
	 * NullPointerException.
	 */
	public String getPersistenceKeyTemplateWithoutLeadingZeros() {
		String entry = persistenceKeyTemplate;
		return trimLeadingZeros(entry);
	}

	/**
	 * Drops each run of zeros at the start or after a non-digit, keeping that non-digit through
	 * $1, while zeros after a digit stay: "0012/005" becomes "12/5" and "100" stays "100".
	 */
	@NotNull
	private String trimLeadingZeros(final String entry) {
		// Remove 0s at the beginning of string
		// (^|(\D)) Find only 0 at the beginning of the string or after a non digit char
		return entry.replaceAll("(^|(\\D))0+", "$1");
	}

	public LogicModelItem.ImportProfile getImportProfile() {
		return importProfile;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("dmkTemplate", dataModelKeyTemplate)
			.append("pKeyTemplate", persistenceKeyTemplate)
			.append("importProfile", importProfile)
			.build();
	}
}
