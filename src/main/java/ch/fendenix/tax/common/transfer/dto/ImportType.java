package ch.fendenix.tax.common.transfer.dto;

/**
 * What is imported when the user accepts the usage conditions.
 */
public enum ImportType {
}
