// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz), which no registry here serves: the members
// MuPdfRenderer calls, handing the PDF work on to Apache PDFBox.
package com.artifex.mupdf.fitz;

/** Lets a caller follow or abort a run; this stand-in runs each page whole. */
public class Cookie {
}
