// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz), which no registry here serves: the members
// MuPdfRenderer calls, handing the PDF work on to Apache PDFBox.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;

public class Document {
    final PDDocument pdf;
    final PDFRenderer renderer;

    private Document(PDDocument pdf) {
        this.pdf = pdf;
        this.renderer = new PDFRenderer(pdf);
    }

    /**
     * Reads PDFs only, through PDFBox, where MuPDF also opens EPUB, XPS and images; layout below
     * does nothing, so nothing is ever reflowed.
     */
    public static Document openDocument(String filename) {
        try {
            return new Document(Loader.loadPDF(new File(filename)));
        } catch (Exception e) {
            throw new RuntimeException("cannot open document " + filename, e);
        }
    }

    /** Reflows reflowable documents; a PDF keeps its own page layout. */
    public void layout(float width, float height, float em) {
    }

    public int countPages() {
        return pdf.getNumberOfPages();
    }

    public Page loadPage(int number) {
        return new Page(this, number);
    }

    public void destroy() {
        try {
            pdf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
