// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz), which no registry here serves: the members
// MuPdfRenderer calls, handing the PDF work on to Apache PDFBox.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Page {
    final Document document;
    final int number;

    Page(Document document, int number) {
        this.document = document;
        this.number = number;
    }

    /** The page in points, turned by the page's rotation. */
    public Rect getBounds() {
        PDPage page = document.pdf.getPage(number);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return new Rect(0, 0, turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
    }

    /**
     * No drawing is recorded, unlike MuPDF: the list only points back at this page, so each run
     * renders it afresh.
     */
    public DisplayList toDisplayList() {
        return new DisplayList(this);
    }

    public void destroy() {
    }
}
