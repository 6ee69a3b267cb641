/*
 * Stand-in for the maker's PDF form filling library (ch.fendenix.lib.pdfforms), which cannot be had.
 * Working replacement on OpenPDF with the members the project calls.
 */
package ch.fendenix.lib.pdfforms.pagenumbering;

/**
 * How the pages of a filled form are numbered. The project only hands an instance on through
 * FormattingParams and asks it nothing, so this stand-in defines no numbering of its own.
 */
public interface PageNumberingAlgo {
}
