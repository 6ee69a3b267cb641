/*
 * Stand-in for the maker's PDF form filling library (ch.fendenix.lib.pdfforms), which cannot be had.
 * Working replacement on OpenPDF with the members the project calls.
 */
package ch.fendenix.lib.pdfforms.processing;

/**
 * A post-processing step of a filled form. The project only collects and hands on instances (and
 * prints them with toString), so this stand-in defines no operation of its own.
 */
public interface ProcessorOperation {
}
